/*
 * Creates NetworkChangeService under Robolectric and fakes network changes by broadcasting
 * CONNECTIVITY_ACTION. It checks the VPN state through StoredVpn and the "type" extra of the last
 * LocalIP.DataReceiver broadcast. The shadows set the Wi-Fi SSID and the active network, and
 * ApplicationPreferences holds the guest SSID, device id and access status.
 * StandInServer.setRouter sets what the router web interface answers.
 */
package com.fenlalin.homebound.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.fenlalin.homebound.AppTestBase;
import com.fenlalin.homebound.StoredVpn;
import com.fenlalin.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

/** J17: NetworkChangeService's receiver reports the network and keeps the VPN up only away from home. */
public class NetworkChangeTest extends AppTestBase {
    private StoredVpn vpn;

    @Before
    public void paired() {
        // Every test starts paired: the guest SSID and device id FNL-RTR-000187 are stored before
        // any service is created.
        vpn = new StoredVpn(app).withAccess(app);
        ApplicationPreferences.setGuestSsid(app, "Fenlalin-Guest");
        ApplicationPreferences.setDeviceID(app, "FNL-RTR-000187");
    }

    private void change() {
        // The service's receiver must already be registered, so each test creates the service
        // before its first change().
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The "type" of the last LocalIP.DataReceiver broadcast. */
    private String lastType() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searches from the newest broadcast backwards, so earlier changes in the same test do not
        // mask the latest type. Returns null when no such broadcast was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("LocalIP.DataReceiver".equals(sent.get(i).getAction())) return sent.get(i).getStringExtra("type");
        }
        return null;
    }

    private void onWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    @Test
    public void awayFromHomeTheRouterCheckStartsTheVpn() throws Exception {
        // With reachable false, StandInServer answers every /cgi-bin/luci/ request with HTTP 504
        // and no body, so the router cannot be asked. The phone is then expected to count as away:
        // type Other and the VPN connected.
        StandInServer.setRouter("reachable", false);
        ServiceController<NetworkChangeService> service = Robolectric.buildService(NetworkChangeService.class).create();
        change();
        await("VPN connected", vpn::isConnected);
        assertEquals("Other", lastType());
        // Besides the LocalIP broadcast, the service is expected to send a NetworkChange
        // broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "NetworkChange".equals(i.getAction())));

        service.destroy();
        // Destroying the service must unregister its receiver, so no receiver is left for
        // CONNECTIVITY_ACTION.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void theRouterDecidesWhetherAnUnlistedNetworkIsHome() throws Exception {
        Robolectric.buildService(NetworkChangeService.class).create();
        onWifi("Fenlalin-Things");   // the router answers: this phone is at home
        vpn.connected();
        change();
        await("VPN down", vpn::isDown);
        assertEquals("Same", lastType());

        // get-device-status now reports a router_id other than the FNL-RTR-000187 stored in
        // paired(). On the same Wi-Fi, the test therefore expects the phone to count as away and
        // the VPN to come up.
        StandInServer.setRouter("device_id", "FNL-RTR-000999");   // another Fenlalin's network
        change();
        await("VPN connected", vpn::isConnected);
        assertEquals("Other", lastType());
    }

    @Test
    public void homeWifiNoInternetOrAccessOffDisconnect() throws Exception {
        Robolectric.buildService(NetworkChangeService.class).create();
        // An SSID equal to the stored guest SSID is expected to count as home without the router's
        // answer. Marking the VPN connected before each change means isDown can only pass because
        // of that change.
        onWifi("Fenlalin-Guest");
        vpn.connected();
        change();
        await("VPN down on home Wi-Fi", vpn::isDown);
        assertEquals("Same", lastType());

        onWifi("Cafe");
        // Away from home with access switched off, the VPN is still expected to go down, while the
        // type stays Other.
        ApplicationPreferences.setAccessStatus(app, false);
        vpn.connected();
        change();
        await("VPN down with access off", vpn::isDown);
        assertEquals("Other", lastType());

        ApplicationPreferences.setAccessStatus(app, true);
        // With no active network, the expected type is No and the VPN must go down.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        vpn.connected();
        change();
        await("VPN down without internet", vpn::isDown);
        assertEquals("No", lastType());
    }
}
