/*
 * Tests that VpnProfileControl's start and disconnect actions reach a VpnStateService instance
 * that the test creates and registers for binding. Before each test one IKEv2 EAP profile is
 * stored under a fresh random UUID. Each action goes through control(), which runs the action and
 * then waits 100 ms. ShadowVpnService.setPrepareResult sets whether the VPN permission counts as
 * held. A non-null intent makes the control open VpnProfileControlActivity, which launches that
 * intent for a result. A null result makes it connect at once.
 */
package com.fenlalin.homebound.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.fenlalin.homebound.AppTestBase;
import com.fenlalin.homebound.R;
import com.fenlalin.homebound.data.VpnProfile;
import com.fenlalin.homebound.data.VpnProfileDataSource;
import com.fenlalin.homebound.data.VpnType;
import com.fenlalin.homebound.ui.VpnProfileControlActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.VpnStateService;

import java.util.UUID;

/** J15: VpnProfileControl asks for the VPN permission when needed, then connects or disconnects. */
public class VpnConnectTest extends AppTestBase {
    /**
     * The same object the app gets when it binds, so its state and profile can be read directly
     * after each action.
     */
    VpnStateService vpn;
    VpnProfile profile;

    @Before
    public void storeProfileAndVpnService() {
        profile = new VpnProfile();
        profile.setName("Home");
        profile.setGateway("127.0.0.1");
        profile.setUsername("hb-client-000187");
        profile.setPassword("vpn-pass-000187");
        profile.setVpnType(VpnType.IKEV2_EAP);
        // A random UUID per run; the tests address the profile by its string form, which is what
        // the control receives.
        profile.setUUID(UUID.randomUUID());
        // The profile is written to the database before any action runs, because the control finds
        // it there by its UUID.
        VpnProfileDataSource store = new VpnProfileDataSource(app).open();
        store.insertProfile(profile);
        store.close();
        // the system would create the bound service; Robolectric hands out the one made here
        vpn = Robolectric.setupService(VpnStateService.class);
        // Registering this binder under the service's component name routes the app's bindService
        // to this instance, so later asserts see the object the control connected.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnStateService.class), vpn.onBind(null));
    }

    /**
     * Runs one action as the app would, then allows 100 ms through the base class's settle so
     * binding and connecting can finish before a test asserts.
     */
    void control(String action, String profileId) throws Exception {
        new VpnProfileControl().execute(app, action, profileId);
        settle(100);
    }

    /** Starts the profile without the permission; the consent screen then answers with resultCode. */
    VpnProfileControlActivity startAskingConsent(int resultCode) throws Exception {
        // Any non-null prepare result means the permission is missing; the "consent" action only
        // marks the intent so it can be recognised at 65.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        control(VpnProfileControl.START_PROFILE, profile.getUUID().toString());
        // Without the permission the control opens VpnProfileControlActivity instead of
        // connecting, and this picks up that started intent.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VpnProfileControlActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, and during these it
        // launches the consent intent for a result.
        VpnProfileControlActivity activity = Robolectric.buildActivity(VpnProfileControlActivity.class, started).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("consent", consent.intent.getAction());
        // On RESULT_OK the prepare result is cleared before the answer is delivered, so any
        // prepare check made after the result finds the permission held; on cancel it stays set.
        if (resultCode == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent.intent, resultCode, null);
        settle(100);
        // Both answers must finish the activity.
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void consentGrantedConnectsTheProfile() throws Exception {
        startAskingConsent(Activity.RESULT_OK);
        assertEquals(VpnStateService.State.CONNECTED, vpn.getState());
        assertEquals(profile, vpn.getProfile());
    }

    @Test
    public void consentRefusedConnectsNothing() throws Exception {
        startAskingConsent(Activity.RESULT_CANCELED);
        assertEquals(VpnStateService.State.DISABLED, vpn.getState());
    }

    @Test
    public void withPermissionConnectsDirectlyAndDisconnects() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        control(VpnProfileControl.START_PROFILE, profile.getUUID().toString());
        // With the permission already held, no activity may be started at all.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(VpnStateService.State.CONNECTED, vpn.getState());
        control(VpnProfileControl.DISCONNECT, profile.getUUID().toString());
        assertEquals(VpnStateService.State.DISABLED, vpn.getState());
    }

    @Test
    public void unknownProfileIsReported() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // A UUID that was never stored must produce the profile_not_found toast and leave the
        // service DISABLED.
        control(VpnProfileControl.START_PROFILE, UUID.randomUUID().toString());
        assertEquals(app.getString(R.string.profile_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(VpnStateService.State.DISABLED, vpn.getState());
        // Clears the recorded toast so the next assertion cannot pass on the toast from the
        // previous call.
        ShadowToast.reset();
        // A null profile id is reported the same way.
        control(VpnProfileControl.START_PROFILE, null);
        assertEquals(app.getString(R.string.profile_not_found), ShadowToast.getTextOfLatestToast());
    }
}
