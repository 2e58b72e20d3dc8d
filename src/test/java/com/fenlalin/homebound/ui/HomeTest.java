/*
 * Tests MainVPNActivity, the home screen after setup. pair() registers a client at API_SERVER_URL
 * and stores the returned token, the router id and the phone MAC, as setup would. The tests check
 * that opening home starts CheckInService and NetworkChangeService and reports the VPN's virtual
 * IP from charon.log to the server and the state label. They also check that network broadcasts
 * set the state text, that an unknown token sends the user back to MainActivity, and that the
 * support and uninstall labels open MainActivity with the matching fragment. The controller is
 * torn down after each test.
 */
package com.fenlalin.homebound.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.fenlalin.homebound.AppTestBase;
import com.fenlalin.homebound.R;
import com.fenlalin.homebound.StoredVpn;
import com.fenlalin.homebound.logic.CheckInService;
import com.fenlalin.homebound.logic.VpnProfileControl;
import com.fenlalin.homebound.ui.activities.MainActivity;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.homebound.utils.NetworkChangeService;
import com.fenlalin.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** J6: the home screen after setup. */
public class HomeTest extends AppTestBase {
    /**
     * The phone's MAC, sent at pairing and later used to look up this client's record in
     * StandInServer.
     */
    static final String MAC = "02:1a:2b:3c:4d:5e";
    ActivityController<MainVPNActivity> home;

    @After
    public void closeHome() {
        // home is null when a test never opened the screen; otherwise pause, stop and destroy run
        // in lifecycle order.
        if (home != null) home.pause().stop().destroy();
    }

    /** The phone as setup leaves it: registered at the server, its token and the router's id stored. */
    void pair() throws Exception {
        // The body carries the scanned code, the router's device id and the phone's MAC.
        String body = new JSONObject().put("qr_code", "A1B2C3D4E5F6;hb7Qx2Lm9Pz4").put("device_id", "FNL-RTR-000187")
                .put("client_mac_id", MAC).toString();
        // appendEncodedPath adds the segment without encoding it again, below any path the
        // configured URL already has.
        String url = Uri.parse(app.getString(R.string.API_SERVER_URL)).buildUpon().appendEncodedPath("homebound-clients").toString();
        // The call runs synchronously on the test thread; a reply that is not a JSON object with a
        // token field makes the test fail here.
        String reply = new OkHttpClient().newCall(new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build()).execute().body().string();
        ApplicationPreferences.setToken(app, new JSONObject(reply).getString("token"));
        ApplicationPreferences.setDeviceID(app, "FNL-RTR-000187");
        ApplicationPreferences.setMobileMAC(app, MAC);
    }

    MainVPNActivity open() {
        home = Robolectric.buildActivity(MainVPNActivity.class).setup();
        return home.get();
    }

    String state() {
        return ((TextView) home.get().findViewById(R.id.lblWiFiState)).getText().toString();
    }

    void network(String type) throws Exception {
        // The type extra is Same, Other or No; the short settle lets the receiver update the label
        // before it is read.
        app.sendBroadcast(new Intent("LocalIP.DataReceiver").putExtra("notification", "showmac").putExtra("type", type));
        settle(100);
    }

    /** The home screen opens before charon.log exists; the VPN started later writes it. */
    @Test
    public void homeStartsItsWorkAndReportsTheVpnIpOfALaterLog() throws Exception {
        pair();
        StoredVpn vpn = new StoredVpn(app);
        open();
        assertEquals("HomeActivity", ApplicationPreferences.getCurrentActivity(app));
        Set<String> services = new HashSet<>();
        // Drains every started service intent into a set, so the order in which the services were
        // started does not matter.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) services.add(i.getComponent().getClassName());
        assertTrue(services.contains(CheckInService.class.getName()));
        assertTrue(services.contains(NetworkChangeService.class.getName()));
        // The profile is started only after home is open, so the IP has to come from a log that
        // appears later.
        new VpnProfileControl().execute(app, VpnProfileControl.START_PROFILE, vpn.profile.getUUID().toString());
        // The server's client record, looked up by MAC, must carry the IP before the label is
        // checked.
        await("VPN IP reported", () -> "127.0.0.1".equals(StandInServer.client(MAC).optString("client_ip")));
        assertEquals(app.getString(R.string.home_vpn_local_ip, "127.0.0.1"), state());

        // a log that is deleted and written again is read again
        File log = new File(app.getFilesDir(), "charon.log");
        // delete returns true only if the log existed, which shows the VPN wrote it; the settle
        // leaves time before the file is created again.
        assertTrue(log.delete());
        settle(200);
        try (FileWriter writer = new FileWriter(log)) {
            writer.write("installing new virtual IP 10.8.0.7\n");
        }
        await("new VPN IP reported", () -> "10.8.0.7".equals(StandInServer.client(MAC).optString("client_ip")));
        assertEquals(app.getString(R.string.home_vpn_local_ip, "10.8.0.7"), state());
    }

    @Test
    public void networkStateText() throws Exception {
        pair();
        // The stored VPN IP is what the Other state shows under its text.
        ApplicationPreferences.setVPNLocalIp(app, "10.8.0.7");
        open();
        network("Same");
        assertEquals(app.getString(R.string.home_state_same), state());
        network("Other");
        // Other is the only state shown with the VPN IP, joined to the state text by a newline.
        assertEquals(app.getString(R.string.home_state_other) + "\n" + app.getString(R.string.home_vpn_local_ip, "10.8.0.7"), state());
        network("No");
        assertEquals(app.getString(R.string.home_state_no), state());
    }

    @Test
    public void deviceRemovedAtServerReturnsToSetup() throws Exception {
        // the server no longer knows this phone's token
        ApplicationPreferences.setToken(app, "revoked-token");
        ApplicationPreferences.setDeviceID(app, "FNL-RTR-000187");
        ApplicationPreferences.setMobileMAC(app, MAC);
        ApplicationPreferences.setVPNLocalIp(app, "10.8.0.7");
        // No pairing call is made here, so the server does not know this token; after the Other
        // broadcast, home is expected to finish and open MainActivity.
        MainVPNActivity activity = open();
        network("Other");
        await("back to setup", activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leadsToSupportAndUninstall() {
        // No pairing is needed for the two navigation labels; each click starts MainActivity with
        // the fragment extra naming the screen to show.
        MainVPNActivity activity = open();
        activity.findViewById(R.id.lblCustomerSupport).performClick();
        assertEquals(MainActivity.FRAGMENT_SUPPORT, shadowOf(activity).getNextStartedActivity().getStringExtra(MainActivity.EXTRA_FRAGMENT));
        activity.findViewById(R.id.lblUninstall).performClick();
        assertEquals(MainActivity.FRAGMENT_UNINSTALL, shadowOf(activity).getNextStartedActivity().getStringExtra(MainActivity.EXTRA_FRAGMENT));
    }
}
