/*
 * Feeds push messages to MyFirebaseMessagingService and checks the stored preferences, the VPN
 * profile store, the broadcasts and, through StoredVpn, the tunnel state. push wraps a type in the
 * notification JSON with optional customData and creates a fresh service for each message. The
 * router is set unreachable before each test. Types are grouped by effect: enable, disable, the
 * admin access flag, removal of local state, router status and approval, and server changes that
 * refetch the VPN credentials.
 */
package com.fenlalin.homebound.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenlalin.homebound.AppTestBase;
import com.fenlalin.homebound.R;
import com.fenlalin.homebound.StoredVpn;
import com.fenlalin.homebound.data.VpnProfile;
import com.fenlalin.homebound.data.VpnProfileDataSource;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.standin.StandInServer;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/** J16: each push type acts on the stored flags and, through VpnProfileControl, on the tunnel. */
public class PushMessageTest extends AppTestBase {
    private StoredVpn vpn;

    @Before
    public void paired() {
        vpn = new StoredVpn(app).withAccess(app);
        StandInServer.setRouter("reachable", false);   // away from home
    }

    private void push(String type, String customData) {
        String notification = "{\"type\":\"" + type + "\"}";
        // The notification value is a JSON string holding only the type; customData is added only
        // when given.
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@fcm").addData("notification", notification);
        if (customData != null) message.addData("customData", customData);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
    }

    /**
     * Scans from the newest broadcast, so the most recent one with that action wins; null if there
     * is none.
     */
    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    private List<VpnProfile> profiles() {
        // Each call opens a new data source, so it reads the profiles as currently stored.
        return new VpnProfileDataSource(app).open().getAllVpnProfiles();
    }

    @Test
    public void enablingTypesStoreTheFlagAndConnectAwayFromHome() throws Exception {
        for (String type : new String[]{"homebound_feature_enabled", "homebound_subscription_enabled"}) {
            // Flag and tunnel are reset every round, so the second type must itself set the flag
            // and reconnect.
            ApplicationPreferences.setSubscriptionStatus(app, false);
            vpn.service.disconnect();
            push(type, null);
            assertTrue(ApplicationPreferences.getSubscriptionStatus(app));
            await(type + " connects", vpn::isConnected);
        }
    }

    @Test
    public void disablingTypesStoreTheFlagAndDisconnect() throws Exception {
        for (String type : new String[]{"homebound_feature_disabled", "homebound_subscription_expired"}) {
            ApplicationPreferences.setSubscriptionStatus(app, true);
            vpn.connected();
            push(type, null);
            assertFalse(ApplicationPreferences.getSubscriptionStatus(app));
            await(type + " disconnects", vpn::isDown);
        }
    }

    @Test
    public void adminAccessFlagIsStoredAndTheVpnFollows() throws Exception {
        vpn.connected();
        push("homebound_status_change_by_admin", "{\"homebound_status_set_by_admin\":false}");
        assertFalse(ApplicationPreferences.getAccessStatus(app));
        await("access off disconnects", vpn::isDown);

        // the customData flag is read with any type
        push("router_vpn_server_connected", "{\"homebound_status_set_by_admin\":true}");
        assertTrue(ApplicationPreferences.getAccessStatus(app));
        await("access on connects", vpn::isConnected);
    }

    @Test
    public void removalTypesWipeLocalState() throws Exception {
        for (String type : new String[]{"homebound_client_removed", "homebound_router_unpaired", "homebound_router_first_booted"}) {
            // Once a removal push has wiped the profiles, a new StoredVpn gives the next type a
            // profile to remove.
            if (profiles().isEmpty()) vpn = new StoredVpn(app);
            vpn.connected();
            ApplicationPreferences.setToken(app, "token");
            push(type, null);
            await(type + " disconnects", vpn::isDown);
            assertTrue(profiles().isEmpty());
            assertEquals("", ApplicationPreferences.getToken(app));
            assertTrue(ApplicationPreferences.getLog(app));
            // Every removal type also sends the MainVPNActivity receiver an empty notification
            // extra.
            assertEquals("", lastBroadcast("MainVPNActivity.DataReceiver").getStringExtra("notification"));
            // Clearing the broadcasts keeps lastBroadcast from finding the previous round's
            // intent.
            shadowOf(app).clearBroadcastIntents();
        }
    }

    @Test
    public void routerAndApprovalTypesOnlySetAFlagOrPassTheMessageOn() throws Exception {
        vpn.connected();
        push("router_vpn_server_disconnected", null);
        assertFalse(ApplicationPreferences.getRouterOnlineStatus(app));
        push("router_vpn_server_connected", null);
        assertTrue(ApplicationPreferences.getRouterOnlineStatus(app));
        // Router status pushes only change the flag: after settling the tunnel is still connected.
        settle(300);
        assertTrue(vpn.isConnected());

        push("homebound_client_approval_response", null);
        assertEquals("{\"type\":\"homebound_client_approval_response\"}",
                lastBroadcast("AccountActivateFragment.DataReceiver").getStringExtra("notification"));
    }

    @Test
    public void serverChangeTypesFetchNewServerDetailsDespiteTheHourlyThrottle() throws Exception {
        // Registers through a raw POST to get a token for the server-details fetch that the pushes
        // trigger.
        HttpURLConnection register = (HttpURLConnection) new URL(app.getString(R.string.API_SERVER_URL) + "homebound-clients").openConnection();
        register.setDoOutput(true);
        try (OutputStream out = register.getOutputStream()) {
            out.write(("{\"qr_code\":\"A1B2C3D4E5F6;hb7Qx2Lm9Pz4\",\"device_id\":\"FNL-RTR-000187\","
                    + "\"client_mac_id\":\"02:00:00:00:00:01\"}").getBytes("UTF-8"));
        }
        ApplicationPreferences.setToken(app, new JSONObject(new String(register.getInputStream().readAllBytes(), "UTF-8")).getString("token"));
        ApplicationPreferences.setDeviceID(app, "FNL-RTR-000187");
        for (String type : new String[]{"homebound_server_changed", "server_url_update"}) {
            ApplicationPreferences.setUserName(app, "old-user");
            // The last fetch time is set to now before each push, so the fetch must happen despite
            // the throttle.
            ApplicationPreferences.setServerDetailsFetchLastTime(app, System.currentTimeMillis());
            VpnProfile before = profiles().get(0);
            push(type, null);
            await(type + " recreates the profile", () -> {
                List<VpnProfile> now = profiles();
                // A new profile must replace the old one: exactly one, not equal to before, with
                // the username from the server.
                return now.size() == 1 && !now.contains(before) && "hb-client-000187".equals(now.get(0).getUsername());
            });
            // The stored username is replaced too, not left as "old-user".
            assertEquals("hb-client-000187", ApplicationPreferences.getUserName(app));
        }
    }
}
