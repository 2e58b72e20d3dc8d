/*
 * Launches SplashActivity and reads the activity it starts first. With no VPN profile stored that
 * should be MainActivity for setup, and once a profile is inserted into the profile database it
 * should be the home screen, MainVPNActivity.
 */
package com.fenlalin.homebound.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenlalin.homebound.AppTestBase;
import com.fenlalin.homebound.data.VpnProfile;
import com.fenlalin.homebound.data.VpnProfileDataSource;
import com.fenlalin.homebound.data.VpnType;
import com.fenlalin.homebound.ui.activities.MainActivity;
import com.fenlalin.homebound.ui.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.UUID;

/** J1: the launcher opens setup when not paired and the home screen once a profile is stored. */
public class LaunchTest extends AppTestBase {
    private Intent launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Only the first started activity is read; the splash is not driven any further.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void notPairedOpensSetup() {
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void pairedOpensHome() {
        // A profile with name, gateway, type and a fresh UUID set is enough to count as paired
        // here.
        VpnProfile profile = new VpnProfile();
        profile.setName("Home");
        profile.setGateway("127.0.0.1");
        profile.setVpnType(VpnType.IKEV2_EAP);
        profile.setUUID(UUID.randomUUID());
        // open() returns the data source, so the insert runs on the database it just opened.
        new VpnProfileDataSource(app).open().insertProfile(profile);
        assertEquals(MainVPNActivity.class.getName(), launch().getComponent().getClassName());
    }
}
