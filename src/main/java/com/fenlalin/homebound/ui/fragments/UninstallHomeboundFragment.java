/*
 * Shows an uninstall confirmation screen with back, cancel and OK actions. onCreateView inflates
 * and binds the layout, recolors the activity's status and navigation bars on API 23 and up, and
 * init attaches a click handler to each of the three views. Back pops the fragment back stack,
 * cancel finishes the whole activity, and OK replaces the root container with SignInFragment.
 */
package com.fenlalin.homebound.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.fenlalin.homebound.R;

public class UninstallHomeboundFragment extends Fragment {

    Activity thisActivity;
    Resources res;
    View rootView;
    Unbinder unbinder;

    @BindView(R.id.lblOk)
    TextView lblOk;

    @BindView(R.id.lblCancel)
    TextView lblCancel;

    @BindView(R.id.frmBackArrow)
    FrameLayout frmBackArrow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        thisActivity = getActivity();
        res = thisActivity.getResources();
        // The view is inflated only on first creation and reused afterwards, but it is bound again
        // on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_uninstall, container, false);
        }
        unbinder = ButterKnife.bind(this, rootView);

        // These settings belong to the activity's window, so they stay in effect after this
        // fragment is removed unless other code changes them. The flag lets the window draw the
        // bar backgrounds in the colors set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = thisActivity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(thisActivity, R.color.white));
            window.setNavigationBarColor(ContextCompat.getColor(thisActivity, R.color.black_trans1));
        }

        init(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    void init(View view) {

        frmBackArrow.setOnClickListener(new OnClick());
        lblOk.setOnClickListener(new OnClick());
        lblCancel.setOnClickListener(new OnClick());

    }

    class OnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.frmBackArrow:
                    thisActivity.getFragmentManager().popBackStack();
                    break;
                case R.id.lblCancel:
                    // Ends the hosting activity, not only this fragment.
                    thisActivity.finish();
                    break;
                case R.id.lblOk:
                    FragmentTransaction fragmentTransaction = thisActivity.getFragmentManager().beginTransaction();
                    SignInFragment signInFragment = new SignInFragment();
                    fragmentTransaction.setCustomAnimations(R.animator.fragment_enter, R.animator.fragment_exit, R.animator.fragment_reverse_enter, R.animator.fragment_reverse_exit);
                    // The same tag names both the fragment and the back-stack entry; because the
                    // replace is added to the back stack, popping it shows this screen again.
                    fragmentTransaction.replace(R.id.frmRoot, signInFragment, "QrCodeSetupFragment");
                    fragmentTransaction.addToBackStack("QrCodeSetupFragment");
                    fragmentTransaction.commit();
                    break;
            }
        }
    }

}
