package com.fenlalin.homebound.ui.activities;

import android.app.Activity;
import android.os.Bundle;

import com.fenlalin.homebound.data.VpnProfileDataSource;

/**
 * Base of the screens that hold the VPN profile store. Fragments reach it through their activity
 * (AccountActivatedFragment opens it and inserts the new profile). It is made here and opened by
 * whoever uses it.
 */
public class ParentActivity extends Activity {

    public VpnProfileDataSource mDataSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDataSource = new VpnProfileDataSource(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDataSource.close();
    }
}
