package com.fenlalin.homebound.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.fenlalin.homebound.R;

/**
 * Privacy notice step of setup, reached from the landing screen's Setup label. OK continues to the
 * QR code screen, and Back returns to the landing screen.
 */
public class PrivacyDataFragment extends Fragment {

    @BindView(R.id.frmBackArrow)
    FrameLayout frmBackArrow;

    @BindView(R.id.lblOk)
    TextView lblOk;

    Resources res;
    Activity thisActivity;
    Unbinder unbinder;
    View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        thisActivity = getActivity();
        res = thisActivity.getResources();

        // Inflates the layout into the root View only once
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_privacy, container, false);
        // Binding runs again on each onCreateView, while rootView is inflated only once and
        // reused.
        unbinder = ButterKnife.bind(this, rootView);

        // Sets the background color of the status bar for newer version of Android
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

    void init(View rootView) {
        // Adds listeners for click events
        frmBackArrow.setOnClickListener(new OnClick());
        lblOk.setOnClickListener(new OnClick());

        // Handles the back button press
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    switch (keyCode) {

                        // When back button is pressed
                        case KeyEvent.KEYCODE_BACK:
                            // Makes an implicit click on the frmBackArrow
                            frmBackArrow.performClick();
                            // Back is routed through the arrow's click so both paths share the
                            // same popBackStack.
                            return true;

                        default:
                            return false;
                    }
                }

                return false;
            }
        });

    }

    class OnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                // Backs to the previous fragment
                case R.id.frmBackArrow:
                    // Goes back to the previous fragment
                    thisActivity.getFragmentManager().popBackStack();

                    break;

                // Moves to the next fragment that continues the setup process
                case R.id.lblOk:

                    // Gets the fragment manager for activity
                    FragmentManager fragmentManager = thisActivity.getFragmentManager();
                    // A new transaction is begun on every click, so repeated taps each commit
                    // their own.
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    // Creates a new Fragment to bring up the QR code scanner
                    Fragment qrCodeSetupFragment = new QrCodeSetupFragment();

                    // Makes the transaction of fragments
                    fragmentTransaction.setCustomAnimations(R.animator.fragment_enter, R.animator.fragment_exit,
                            R.animator.fragment_reverse_enter, R.animator.fragment_reverse_exit);
                    fragmentTransaction.replace(R.id.frmRoot, qrCodeSetupFragment, "QrCodeSetupFragment");
                    // Back from the QR code screen pops this entry and shows this fragment again.
                    fragmentTransaction.addToBackStack("QrCodeSetupFragment");
                    fragmentTransaction.commit();

                    break;
            }
        }
    }
}
