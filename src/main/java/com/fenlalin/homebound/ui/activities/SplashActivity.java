package com.fenlalin.homebound.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenlalin.homebound.data.VpnProfile;
import com.fenlalin.homebound.data.VpnProfileDataSource;
import com.fenlalin.homebound.ui.MainVPNActivity;
import com.fenlalin.homebound.utils.Utilities;

import java.util.List;

/**
 * Launcher. A stored VPN profile means the app is paired, so the home screen opens; without one
 * the setup flow opens. It then finishes, leaving only the opened screen.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VpnProfileDataSource dataSource = new VpnProfileDataSource(this);
        dataSource.open();
        List<VpnProfile> profiles = dataSource.getAllVpnProfiles();
        dataSource.close();
        Utilities.logI("SplashActivity stored VPN profiles : " + profiles.size());
        Intent intent;
        if (profiles.size() > 0) {
            intent = new Intent(this, MainVPNActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
