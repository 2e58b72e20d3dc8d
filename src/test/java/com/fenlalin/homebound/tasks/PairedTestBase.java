/*
 * Base for task tests that need a phone already paired with the router through StandInServer.
 * Before each test a VpnStateService instance is bound as the app's engine. pair() registers the
 * client, sends an approval request over HTTP and approves the MAC directly in StandInServer. It
 * then writes the same preferences activation writes and stores the profile that
 * Utilities.updateProfileData builds. call is the single HTTP helper behind pair(), and profiles()
 * reads back whatever profiles are stored.
 */
package com.fenlalin.homebound.tasks;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.fenlalin.homebound.AppTestBase;
import com.fenlalin.homebound.data.VpnProfile;
import com.fenlalin.homebound.data.VpnProfileDataSource;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.homebound.utils.Utilities;
import com.fenlalin.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.strongswan.android.logic.VpnStateService;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

/**
 * Leaves the app as activation (J4) does: the phone registered at the stand-in as a client of the
 * router, its request approved, the preferences stored and the VPN profile saved. Robolectric runs
 * no services, so binding VpnStateService hands out the stand-in engine's binder.
 */
public abstract class PairedTestBase extends AppTestBase {
    /**
     * Sent as client_mac_id at registration; subclasses also use it to look up this client's
     * record in StandInServer.
     */
    protected static final String MAC = "02:1a:2b:3c:4d:5e";
    /**
     * Sent at registration, used in the approval-request path, and stored as the device ID; tests
     * compare against it to see whether local state was wiped.
     */
    protected static final String DEVICE_ID = "FNL-RTR-000187";
    static final String QR_CODE = "A1B2C3D4E5F6;hb7Qx2Lm9Pz4";
    /**
     * Subclasses connect this engine and read its state.
     */
    protected VpnStateService engine;

    @Before
    public void bindVpnEngine() {
        engine = Robolectric.setupService(VpnStateService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VpnStateService.class), engine.onBind(null));
    }

    protected void pair() throws Exception {
        JSONObject client = call("POST", "homebound-clients", null, new JSONObject().put("qr_code", QR_CODE)
                .put("device_id", DEVICE_ID).put("client_mac_id", MAC).put("device_type", "android"));
        // The token from registration authorises the approval request and is stored for the tasks
        // under test.
        String token = client.getString("token");
        JSONObject request = call("POST", "homebound-clients/approval-request/" + DEVICE_ID, token, new JSONObject());
        // Approval is granted on the server directly, with no push message involved.
        StandInServer.approve(MAC);
        ApplicationPreferences.setQrCode(app, QR_CODE);
        ApplicationPreferences.setDeviceID(app, DEVICE_ID);
        ApplicationPreferences.setMobileMAC(app, MAC);
        ApplicationPreferences.setToken(app, token);
        ApplicationPreferences.setUserName(app, client.getString("user_name"));
        // The request code sits inside the response's data object; a missing key makes getString
        // throw and the pairing fail.
        ApplicationPreferences.setUniqueRequestCode(app, request.getJSONObject("data").getString("unique_request_code"));
        ApplicationPreferences.setRouterOnlineStatus(app, true);
        ApplicationPreferences.setAccessStatus(app, true);
        // The profile is built only after the preferences above are stored.
        new VpnProfileDataSource(app).open().insertProfile(Utilities.updateProfileData(app));
    }

    protected List<VpnProfile> profiles() {
        // Opens a new data source on each call, so every read sees the database as it is at that
        // moment.
        return new VpnProfileDataSource(app).open().getAllVpnProfiles();
    }

    /** One request to the stand-in's API, as the app's helpers send it (JSON body). */
    protected JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
        // The paths passed in have no leading slash, so API_SERVER_URL has to supply the
        // separator.
        HttpURLConnection connection = (HttpURLConnection) new URL(app.getString(com.fenlalin.homebound.R.string.API_SERVER_URL) + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // A null token sends no Authorization header, as for the first registration call.
        if (token != null) connection.setRequestProperty("Authorization", token);
        // Output is enabled for every method, so even an empty object is sent as the body "{}".
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // For status 400 and above HttpURLConnection's getInputStream throws, so the error stream
        // is read instead and the server's error JSON is returned to the caller.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            // The "\\A" delimiter makes next() return the whole body. An empty body throws
            // NoSuchElementException, and a body that is not a JSON object throws JSONException.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }
}
