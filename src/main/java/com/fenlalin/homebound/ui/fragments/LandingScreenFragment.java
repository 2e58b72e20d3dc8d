package com.fenlalin.homebound.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.homebound.utils.DialogHandler;

import org.strongswan.android.logic.StrongSwanApplication;

/**
 * Entry screen of the setup flow. Its arguments can ask it to open the Play Store page
 * ("playstore" set to "yes") or to show a one-button dialog ("silent_logout_request",
 * "silent_unpair_request"). Any other value, or an empty message, does nothing.
 */
public class LandingScreenFragment extends Fragment {

    @BindView(R.id.lblSetup)
    TextView lblSetup;

    @BindView(R.id.lblHowTo)
    TextView lblHowTo;

    @BindView(R.id.lblAppVersion)
    TextView lblAppVersion;

    @BindView(R.id.lblPrivacy)
    TextView lblPrivacy;

    Activity thisActivity;
    Fragment thisFragment;
    Unbinder unbinder;
    View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both fields are refreshed on every onCreateView. The listeners and the key handler read
        // thisActivity later, after the view is on screen.
        thisActivity = getActivity();
        thisFragment = this;

        // Inflates the layout into the root View only once
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_landing_screen, container, false);

        // Binds this fragment with ButterKnife
        unbinder = ButterKnife.bind(this, rootView);

        // Sets the background color of the status bar for newer version of Android
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = thisActivity.getWindow();
            // setStatusBarColor and setNavigationBarColor only take effect while the window draws
            // the system bar backgrounds, so this flag is set before them.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(thisActivity, R.color.white));
            window.setNavigationBarColor(ContextCompat.getColor(thisActivity, R.color.black_trans1));
        }

        // Manually initializes the views in the root view by accessing and modifying their XML attributes
        init(rootView);

        // The same rootView is returned each time the view is recreated, for example when this
        // fragment comes back from the back stack. Binding and init() still run again on it.
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on every onCreateView. The arguments are cleared after use, so a recreated view does not
     * repeat the Play Store launch and the dialogs.
     */
    void init(View rootView) {
        // Adds listeners for click events
        lblSetup.setOnClickListener(new OnClick());
        lblHowTo.setOnClickListener(new OnClick());

        // Handles the back button press
        rootView.setFocusableInTouchMode(true);
        // The key listener only receives events while the root view has focus. Making it focusable
        // in touch mode lets it keep that focus.
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-down half is handled; the matching key-up falls through and returns
                // false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    switch (keyCode) {

                        // When back button is pressed
                        case KeyEvent.KEYCODE_BACK:
                            // Clears the saved custom error code
                            ApplicationPreferences.setcustom_error_code(thisActivity, "");
                            // Closes the activity
                            thisActivity.finish();
                            // Returning true consumes Back, so the activity does not handle it
                            // again after finish().
                            return true;

                        default:
                            return false;
                    }
                }

                return false;
            }
        });

        // Gets the current version of the app to display on screen
        try {
            // Flags 0 fetch only the basic package fields, and versionName is the only one read.
            PackageInfo pInfo = thisActivity.getPackageManager().getPackageInfo(thisActivity.getPackageName(), 0);
            String version = pInfo.versionName;

            // Sets the fetched app version to this fragment's respective TextView
            lblAppVersion.setText(thisActivity.getResources().getString(R.string.app_version) + " " + version);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the label keeps its text from the layout.
            e.printStackTrace();
        }

        // Checks if the SD card storage access permission is granted for newer versions of Android
        if (ContextCompat.checkSelfPermission(StrongSwanApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // requestPermissions on this Fragment class exists only from API 23, and earlier
            // versions grant the permission at install. Request code 1000 identifies the result in
            // the permission callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Requests SD card storage access if the permission isn't granted
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
            }
        }

        // Reads the saved custom error code; the result is not used
        ApplicationPreferences.getcustom_error_code(thisActivity).length();

        // Checks to see if there are any arguments passed to this fragment
        if (getArguments() != null) {

            // Checks if the Play Store is supposed to be opened
            if (getArguments().containsKey("playstore")) {
                // The value must be a String, and only exactly "yes" opens the store. Any failure
                // to start the view activity, such as no app handling the link, is swallowed
                // below.
                if (getArguments().getString("playstore").equals("yes")) {
                    // Tries to open up the Play Store
                    try {
                        // Gets the URL to open the Play Store with the App's details ready in the
                        // String resources
                        String url = thisActivity.getResources().getString(R.string.play_store_link);

                        // lmplicit Intent that's supposed to open up the URL for the Play Store
                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        // SetS the URL in the Intent Data
                        intent.setData(Uri.parse(url));

                        // Opens up the Play Store using the Intent that has been prepared
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }

            }

            // Checks if any message is supposed to be displayed
            if (getArguments().containsKey("silent_logout_request")) {
                // Gets the stored argument
                String message = getArguments().getString("silent_logout_request");

                // Checks the length of the message
                if (message.length() > 0) {
                    // Creates a new Alert Dialog to display the singular message
                    DialogHandler dialogHandler = new DialogHandler();
                    // The title and negative label are empty, and both callbacks come from
                    // aproc(), so closing the dialog triggers nothing else.
                    dialogHandler.Confirm(thisActivity, "", message, thisActivity.getResources().getString(R.string.ok),
                            "", aproc(), aproc());
                }
            }

            // Checks if any message is supposed to be displayed
            if (getArguments().containsKey("silent_unpair_request")) {
                // Gets the stored argument
                String message = getArguments().getString("silent_unpair_request");

                // Checks the length of the message
                if (message.length() > 0) {
                    // Creates a new Alert Dialog to display the singular message
                    DialogHandler dialogHandler = new DialogHandler();
                    // Here the argument only decides whether the dialog appears; the text shown is
                    // fixed.
                    dialogHandler.Confirm(thisActivity, "", "App not paired with Fenlalin",
                            thisActivity.getResources().getString(R.string.ok), "", aproc(), aproc());
                }
            }
            getArguments().clear();
        }

        // Creates the Underlined String for the Privacy Policy TextView
        SpannableString spannableString = new SpannableString(lblPrivacy.getText());
        // Flags 0 over the full length underline the whole label text as loaded from the layout.
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        lblPrivacy.setText(spannableString);

        // Adds listener for the Privacy Policy TextView
        lblPrivacy.setOnClickListener(new OnClick());
    }

    /**
     * Returns a new Runnable that does nothing. It is passed wherever DialogHandler needs a
     * callback.
     */
    public Runnable aproc() {
        return new Runnable() {
            @Override
            public void run() {

            }
        };
    }

    /**
     * Each click begins its own FragmentTransaction, since a transaction can be committed only
     * once.
     */
    class OnClick implements View.OnClickListener {

        FragmentTransaction fragmentTransaction;

        @Override
        public void onClick(View v) {
            fragmentTransaction = thisActivity.getFragmentManager().beginTransaction();
            // Matching on view ids lets one listener class serve all three labels. The lblPrivacy
            // case never uses the transaction.
            switch (v.getId()) {

                // Moves to the privacy notice fragment that starts the setup process
                case R.id.lblSetup:

                    // Resets the Custom Error Code
                    ApplicationPreferences.setcustom_error_code(thisActivity, "");

                    // Creates a new Fragment to launch the Setup process
                    Fragment privacyDataFragment = new PrivacyDataFragment();

                    // Makes the transaction of fragments
                    fragmentTransaction.setCustomAnimations(R.animator.fragment_enter, R.animator.fragment_exit,
                            R.animator.fragment_reverse_enter, R.animator.fragment_reverse_exit);
                    // Replacing inside frmRoot with addToBackStack lets popBackStack from the next
                    // screen restore this fragment and its kept rootView.
                    fragmentTransaction.replace(R.id.frmRoot, privacyDataFragment, "PrivacyDataFragment");
                    fragmentTransaction.addToBackStack("PrivacyDataFragment");
                    fragmentTransaction.commit();

                    break;

                // Moves to the next fragment that shows step-by-step illustrated guide for the setup process
                case R.id.lblHowTo:

                    // Creates a new Fragment to show the guide
                    Fragment howToSetupFragment = new HowToSetupFragment();

                    // Makes the transaction of fragments
                    fragmentTransaction.setCustomAnimations(R.animator.fragment_enter, R.animator.fragment_exit,
                            R.animator.fragment_reverse_enter, R.animator.fragment_reverse_exit);
                    fragmentTransaction.replace(R.id.frmRoot, howToSetupFragment, "HowToSetupFragment");
                    fragmentTransaction.addToBackStack("HowToSetupFragment");
                    fragmentTransaction.commit();

                    break;


                // Opens the Privacy Policy in an external browser
                case R.id.lblPrivacy:
                    // lmplicit Intent that wil open up the Privacy Policy URL in an external browser
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    // SetS the URL in the Intent Data
                    intent.setData(Uri.parse(thisActivity.getResources().getString(R.string.privacy_url)));

                    // Opens up the PP URL using the Intent that has been prepared
                    startActivity(intent);

                    break;
            }
        }
    }
}
