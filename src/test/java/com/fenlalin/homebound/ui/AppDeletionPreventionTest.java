/*
 * Drives AppDeletionPreventionFragment inside MainActivity. Before each test a VPN profile is
 * stored, the fragment is opened in the root frame, and the test checks which activity each of its
 * two labels leads to. The skip path expects the VPN to connect and the home screen,
 * MainVPNActivity, to open. The accessibility path expects a stored preference flag and the system
 * accessibility settings, then home once this app's service is listed as enabled and the activity
 * resumes.
 */
package com.fenlalin.homebound.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import com.fenlalin.homebound.AppTestBase;
import com.fenlalin.homebound.R;
import com.fenlalin.homebound.StoredVpn;
import com.fenlalin.homebound.logic.AppDeletionPreventionService;
import com.fenlalin.homebound.ui.activities.MainActivity;
import com.fenlalin.homebound.ui.fragments.AppDeletionPreventionFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J5: the screen after activation starts the stored VPN profile and leads to accessibility or home. */
public class AppDeletionPreventionTest extends AppTestBase {
    /**
     * Created fresh before each test, so every test starts with a stored profile; the skip test
     * also reads its connection state from it.
     */
    StoredVpn vpn;
    ActivityController<MainActivity> controller;

    @Before
    public void storeProfileAndOpen() {
        vpn = new StoredVpn(app);   // VPN permission granted, VpnStateService bound
    }

    MainActivity open() {
        // setup() takes the activity through create, start and resume before the fragment replaces
        // whatever MainActivity first showed in frmRoot; executePendingTransactions makes the
        // fragment's views findable at once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.getFragmentManager().beginTransaction().replace(R.id.frmRoot, new AppDeletionPreventionFragment()).commit();
        activity.getFragmentManager().executePendingTransactions();
        return activity;
    }

    String nextStarted(MainActivity activity) {
        // Consumes the next started intent, so two calls in one test read two different starts; if
        // nothing was started, getNextStartedActivity returns null and the chained getComponent
        // throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startsStoredProfileAndSkipOpensHome() throws Exception {
        MainActivity activity = open();
        // The click comes only after the connection, so the test shows the profile was started by
        // the fragment itself and not by the click.
        await("VPN connected", vpn::isConnected);

        activity.findViewById(R.id.lblSkip).performClick();
        assertEquals(MainVPNActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void openAccessRecordsSettingAndEnabledServiceOpensHome() throws Exception {
        MainActivity activity = open();
        activity.findViewById(R.id.lblOpenAccess).performClick();
        assertTrue(app.getSharedPreferences("key", Context.MODE_PRIVATE).getBoolean("AppDeletePrevention", false));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // back from the settings with this app's accessibility service enabled
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, AppDeletionPreventionService.class).flattenToShortString());
        // The pause and resume cycle plays the return from the settings screen; the settings
        // intent was already consumed above, so the next start read is the one made on resume.
        controller.pause().resume();
        assertEquals(MainVPNActivity.class.getName(), nextStarted(activity));
    }
}
