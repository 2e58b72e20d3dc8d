/*
 * Tests the two halves of reporting the VPN's virtual IP. Opening MainVPNActivity reads the
 * virtual IP from charon.log, stores it, and gets it reported to StandInServer as client_ip.
 * SendVPNServerDetailsTask keeps local state on an ordinary server failure. An unauthorized answer
 * must clear the device ID and the profiles and send the MainVPNActivity.DataReceiver broadcast.
 */
package com.fenlalin.homebound.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenlalin.homebound.ui.MainVPNActivity;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** J22: the charon.log reader stores the VPN's virtual IP, and SendVPNServerDetailsTask reports it. */
public class VpnLocalIpTest extends PairedTestBase {

    @Test
    public void virtualIpFromCharonLogIsStoredAndReported() throws Exception {
        pair();
        // The log is written before the activity opens, so the reader finds the "installing new
        // virtual IP" line.
        try (FileWriter log = new FileWriter(new File(app.getFilesDir(), "charon.log"))) {
            log.write("00[DMN] Starting IKE charon daemon\n14[IKE] installing new virtual IP 10.10.0.7\n");
        }
        ActivityController<MainVPNActivity> home = Robolectric.buildActivity(MainVPNActivity.class).setup();
        await("IP reported", () -> "10.10.0.7".equals(StandInServer.client(MAC).optString("client_ip")));
        assertEquals("10.10.0.7", ApplicationPreferences.getVPNLocalIp(app));
        // Takes the activity through pause, stop and destroy once the report has been seen.
        home.pause().stop().destroy();
    }

    @Test
    public void onlyAnUnauthorizedAnswerWipesLocalState() throws Exception {
        pair();
        ApplicationPreferences.setVPNLocalIp(app, "10.10.0.7");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        StandInServer.failNext("homebound-clients/app-ip-map/", null, "server busy");
        executor.submit(new SendVPNServerDetailsTask(app)).get();
        assertEquals(DEVICE_ID, ApplicationPreferences.getDeviceID(app));
        assertEquals(1, profiles().size());
        // A token the server does not accept produces the unauthorized answer that wipes local
        // state.
        ApplicationPreferences.setToken(app, "revoked-token");
        executor.submit(new SendVPNServerDetailsTask(app)).get();
        assertEquals("", ApplicationPreferences.getDeviceID(app));
        assertEquals(0, profiles().size());
        boolean removed = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            removed |= "MainVPNActivity.DataReceiver".equals(intent.getAction());
        }
        assertTrue(removed);
    }
}
