package com.fenlalin.homebound.ui.activities;

import android.app.Fragment;
import android.os.Bundle;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.ui.fragments.CustomerSupportFragment;
import com.fenlalin.homebound.ui.fragments.LandingScreenFragment;
import com.fenlalin.homebound.ui.fragments.UninstallHomeboundFragment;

/**
 * Host of the fragment screens (container R.id.frmRoot). The intent extra "fragment" picks the
 * first screen: "uninstall" or "support", anything else the setup landing screen. All intent
 * extras become that first fragment's arguments.
 */
public class MainActivity extends ParentActivity {

    public static final String EXTRA_FRAGMENT = "fragment";
    public static final String FRAGMENT_UNINSTALL = "uninstall";
    public static final String FRAGMENT_SUPPORT = "support";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A recreated activity gets its fragments back from the fragment manager.
        if (savedInstanceState != null) {
            return;
        }
        String first = getIntent().getStringExtra(EXTRA_FRAGMENT);
        Fragment fragment;
        String tag;
        if (FRAGMENT_UNINSTALL.equals(first)) {
            fragment = new UninstallHomeboundFragment();
            tag = "UninstallHomeboundFragment";
        } else if (FRAGMENT_SUPPORT.equals(first)) {
            fragment = new CustomerSupportFragment();
            tag = "CustomerSupportFragment";
        } else {
            fragment = new LandingScreenFragment();
            tag = "LandingScreenFragment";
        }
        fragment.setArguments(getIntent().getExtras());
        // Not on the back stack: back on the first screen leaves the activity.
        getFragmentManager().beginTransaction().replace(R.id.frmRoot, fragment, tag).commit();
    }
}
