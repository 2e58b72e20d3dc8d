/*
 * Shows a screen that asks the user to open the system accessibility settings or to skip on to
 * MainVPNActivity. When the view is created, it binds the layout with ButterKnife, tints the
 * system bars on Android 6.0 and later, wires both buttons to the listener, and starts the first
 * stored VPN profile through VpnProfileControl. Each time the fragment resumes and Utilities
 * reports the accessibility service as enabled, it clicks skip itself, so returning from settings
 * with the service on moves straight to the main activity.
 */
package com.fenlalin.homebound.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.data.VpnProfile;
import com.fenlalin.homebound.data.VpnProfileDataSource;
import com.fenlalin.homebound.logic.VpnProfileControl;
import com.fenlalin.homebound.ui.MainVPNActivity;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.homebound.utils.Utilities;

import java.util.List;

import org.strongswan.android.logic.StrongSwanApplication;

public class AppDeletionPreventionFragment extends Fragment {
    Activity thisActivity;
    View rootView;
    Unbinder unbinder;
    Resources res;

    @BindView(R.id.rlAppDeletePrevention)
    RelativeLayout rlAppDeletePrevention;

    @BindView(R.id.rlAppDeletePreventionAccessibility)
    RelativeLayout rlAppDeletePreventionAccessibility;

    @BindView(R.id.lblOpenAccess)
    TextView lblOpenAccess;

    @BindView(R.id.lblSkip)
    TextView lblSkip;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        thisActivity = getActivity();
        res = thisActivity.getResources();

        // The inflated view is kept in rootView and reused if onCreateView runs again on the same
        // instance. Binding still runs each time so the field references point at that view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_app_deletion_prevention, container, false);
        }

        unbinder = ButterKnife.bind(this, rootView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //At least android 6.0
            Window window = thisActivity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(thisActivity, R.color.white));
            window.setNavigationBarColor(ContextCompat.getColor(thisActivity, R.color.black_trans1));
        }

        init(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // performClick runs the same OnClick path as a user tap, so the skip behaviour lives in
        // one place.
        if(Utilities.checkAccessibilityService())
            lblSkip.performClick();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    void init(View view) {
        lblSkip.setOnClickListener(new OnClick());
        lblOpenAccess.setOnClickListener(new OnClick());
        try
        {
            // The data source is opened only for the read and closed before the profile starts. An
            // empty profile list makes get(0) throw, and that, like any other failure here, is
            // logged and leaves the screen usable.
            VpnProfileDataSource vpnProfileDataSource = new VpnProfileDataSource(StrongSwanApplication.getContext());
            vpnProfileDataSource.open();
            List<VpnProfile> items = vpnProfileDataSource.getAllVpnProfiles();
            vpnProfileDataSource.close();
            VpnProfileControl vpnProfileControl = new VpnProfileControl();
            vpnProfileControl.execute(StrongSwanApplication.getContext(),VpnProfileControl.START_PROFILE, items.get(0).getUUID().toString());
        }
        catch (Exception ex)
        {
            Utilities.logErrors("AppDeletionPreventionFragment start profile : " + ex.getLocalizedMessage());
        }
    }

    class OnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Dispatches on the id of the clicked view, and ids other than the two buttons do
            // nothing.
            switch (v.getId()) {
                case R.id.lblOpenAccess:
                    // The preference is recorded before leaving for settings, so it is set even if
                    // the user backs out without enabling anything.
                    ApplicationPreferences.setAppDeletePrevention(thisActivity, true);
                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS); //Open a screen that lists all the accessibility features installed on your device
                    startActivity(intent);
                    break;
                case R.id.lblSkip:
                    Utilities.showActivity(thisActivity, MainVPNActivity.class);
                    break;
            }
        }
    }
}
