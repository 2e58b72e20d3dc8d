/*
 * Start screen that offers create-account and log-in actions; each clears the stored custom error
 * code and pushes SignUpFragment or SignInFragment onto the back stack. init also shows the
 * installed version name, requests storage write permission on API 23 and later, and acts once on
 * the arguments: opening the store link, or showing a logout or unpair message. The hardware back
 * key clears the stored error code and finishes the activity instead of popping a fragment.
 */
package com.fenlalin.homebound.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.homebound.utils.DialogHandler;

import org.strongswan.android.logic.StrongSwanApplication;

public class LandingPageFragment extends Fragment {

    View v;
    Activity thisActivity;
    Fragment thisFragment;
    Unbinder unbinder;

    @BindView(R.id.lblCreateAccount)
    TextView lblCreateAccount;

    @BindView(R.id.lblLogIn)
    TextView lblLogIn;

    @BindView(R.id.lblFacebook)
    ImageView lblFacebook;

    @BindView(R.id.lblAppVersion)
    TextView  lblAppVersion;

    @BindView(R.id.lblNeedHelp)
    TextView lblNeedHelp;

    @Override
    public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState)
    {
        thisActivity  = getActivity();
        thisFragment  = this;

        // v survives across onCreateView calls, such as a return from SignUpFragment through the
        // back stack, so the layout is inflated once and bound again each time.
        if(v== null){
            v = inflater.inflate(R.layout.fragment_landing , container ,false);
        }
            unbinder = ButterKnife.bind(this , v);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = thisActivity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(thisActivity, R.color.white));
            window.setNavigationBarColor(ContextCompat.getColor(thisActivity, R.color.black_trans1));
        }

        init(v);

        return v;
    }




    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }



    void init(View vw)
    {

        lblCreateAccount    .setOnClickListener(new OnClick());
        lblLogIn            .setOnClickListener(new OnClick());
        lblFacebook         .setOnClickListener(new OnClick());

        // The root view must hold focus for its key listener to see the hardware back key.
        vw.setFocusableInTouchMode(true);
        vw.requestFocus();
        vw.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v , int keyCode , KeyEvent event)
            {
                if(event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    switch(keyCode)
                    {
                        case KeyEvent.KEYCODE_BACK:
                        {

                            // On back key-down, the stored custom error code is reset to an empty
                            // string before the activity finishes, so a later read gets an empty
                            // code.
                            ApplicationPreferences.setcustom_error_code(thisActivity,"");
                            thisActivity.finish();
                            
                            return true;
                        }


                    }
                }

                return false;
            }
        });

        try
        {
            // Flags value 0 requests only basic package info. The label becomes the app_version
            // text, a space and versionName; if the lookup fails, the label keeps its layout text.
            PackageInfo pInfo = thisActivity.getPackageManager().getPackageInfo(thisActivity.getPackageName(), 0);
            String version = pInfo.versionName;
            lblAppVersion.setText(thisActivity.getResources().getString(R.string.app_version) + " " + version);
        }
        catch(PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }


        // Checks the permission against StrongSwanApplication's context and only asks at runtime
        // on API 23 and later, where Fragment.requestPermissions exists; 1000 is the request code
        // returned with the result.
        if (ContextCompat.checkSelfPermission(StrongSwanApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
            }
        }

        String strCustomErrorCode= ApplicationPreferences.getcustom_error_code(thisActivity);
        int len = strCustomErrorCode.length();

        // Each argument key is checked separately, so one bundle can trigger several actions.
        if(getArguments()!=null)
        {
            if(getArguments().containsKey("playstore"))
            {
                // Only the exact value "yes" opens the play_store_link resource; any failure to
                // start the viewer is ignored.
                String value= getArguments().getString("playstore");
                if(value.equals("yes"))
                {
                    try
                    {
                        String link = thisActivity.getResources().getString(R.string.play_store_link);

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(link));
                        startActivity(intent);




                    }catch(Exception ex){



                    }

                }
            }
            if(getArguments().containsKey("silent_logout_request"))
            {
                String message= getArguments().getString("silent_logout_request");
                // An empty message shows nothing; otherwise the message is shown with an OK label
                // and the no-op aproc for both callbacks.
                if(message.length()>0) {
                    new DialogHandler().Confirm(thisActivity, "", message,
                            thisActivity.getResources().getString(R.string.ok),
                            "", aproc(), aproc());
                }
            }

            if(getArguments().containsKey("silent_unpair_request"))
            {
                String message = getArguments().getString("silent_unpair_request");
                // The argument's text only decides whether the dialog appears; the dialog shows a
                // fixed string, not the argument.
                if(message.length()>0) {

                    new DialogHandler().Confirm(thisActivity, "", "App not paired with Hearthlink",
                            thisActivity.getResources().getString(R.string.ok),
                            "", aproc(), aproc());
                }
            }
            // Used once, so a view recreated from the back stack does not repeat them.
            getArguments().clear();
        }


        // The help listener is attached after the argument handling, and its click case performs
        // no action.
        lblNeedHelp.setOnClickListener(new OnClick());

    }

    /**
     * Returns a no-op runnable that is passed as both dialog callbacks, so neither dialog action
     * does anything further here.
     */
    public Runnable aproc()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {

            }
        };
    }
    


    /**
     * Create-account and log-in follow the same steps with different targets. Each clears the
     * stored error code, replaces the content of frmRoot with a new fragment under a tag, and adds
     * the transaction to the back stack under the same name, so back returns here.
     */
    class OnClick implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.lblCreateAccount:
                {
                    ApplicationPreferences.setcustom_error_code(thisActivity,"");
                    final FragmentManager fm = thisActivity.getFragmentManager();
                    final FragmentTransaction frt = fm.beginTransaction();
                    final Fragment fragment = new SignUpFragment();
                    // setCustomAnimations must come before replace to apply to it; the first pair
                    // animates the forward change and the reverse pair animates the pop.
                    frt.setCustomAnimations(R.animator.fragment_enter ,
                            R.animator.fragment_exit ,
                            R.animator.fragment_reverse_enter ,
                            R.animator.fragment_reverse_exit);
                    frt.replace(R.id.frmRoot , fragment, "SignupFragment");
                    frt.addToBackStack("SignupFragment");
                    frt.commit();

                    break;

                }
                case R.id.lblLogIn:
                {
                    ApplicationPreferences.setcustom_error_code(thisActivity,"");
                    final FragmentManager fm = thisActivity.getFragmentManager();
                    final FragmentTransaction frt = fm.beginTransaction();
                    final Fragment fragment = new SignInFragment();
                    frt.setCustomAnimations(R.animator.fragment_enter ,
                            R.animator.fragment_exit ,
                            R.animator.fragment_reverse_enter ,
                            R.animator.fragment_reverse_exit);
                    frt.replace(R.id.frmRoot , fragment,"SigninFragment");
                    frt.addToBackStack("SigninFragment");
                    frt.commit();


                    break;

                }
                // The Facebook and help cases take the click without doing anything.
                case R.id.lblFacebook:
                {

                    break;
                }

                case R.id.lblNeedHelp:
                {

                    break;
                }

            }

        }
    }
}
