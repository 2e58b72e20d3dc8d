package com.fenlalin.homebound.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.fenlalin.homebound.logic.VpnProfileControl;
import com.fenlalin.homebound.utils.Utilities;

/**
 * Started by VpnProfileControl (action START_PROFILE, extra EXTRA_VPN_PROFILE_ID) when
 * VpnService.prepare asks for the user's consent. It shows the system consent screen and, once
 * granted, starts the profile through VpnProfileControl on the application context. It always
 * finishes; a refusal connects nothing.
 */
public class VpnProfileControlActivity extends Activity {

    private static final int PREPARE_VPN_SERVICE = 0;
    String profileID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profileID = getIntent().getStringExtra(VpnProfileControl.EXTRA_VPN_PROFILE_ID);
        // A recreated activity is still waiting for the consent screen's result.
        if (savedInstanceState != null) {
            return;
        }
        Intent prepareIntent = VpnService.prepare(this);
        if (prepareIntent == null) {
            startProfile();
            finish();
        } else {
            startActivityForResult(prepareIntent, PREPARE_VPN_SERVICE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PREPARE_VPN_SERVICE) {
            Utilities.logI("VpnProfileControlActivity VPN permission result : " + resultCode);
            if (resultCode == RESULT_OK) {
                startProfile();
            }
            finish();
        }
    }

    /**
     * With the permission granted, VpnProfileControl's own prepare check passes and it connects.
     */
    void startProfile() {
        new VpnProfileControl().execute(getApplicationContext(), VpnProfileControl.START_PROFILE, profileID);
    }
}
