/*
 * Calls the static helpers of ApplicationPreferences and Utilities with the app context and checks
 * their results. After the preference file is cleared, the getters should give empty strings,
 * false and 0. The other tests cover SSID matching, email and back-press timing checks, the
 * mapping of token errors to one user message, and whether log lines reach the log file.
 */
package com.fenlalin.homebound.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.fenlalin.homebound.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Issue 3: the rules of ApplicationPreferences and Utilities that the jobs rest on. */
public class PreferencesAndChecksTest extends AppTestBase {

    @Test
    public void preferencesDefaultAndWipe() {
        ApplicationPreferences.setFCMDeviceToken(app, null);
        // A null token is expected to read back as the empty string.
        assertEquals("", ApplicationPreferences.getFCMDeviceToken(app));
        ApplicationPreferences.setToken(app, "t");
        ApplicationPreferences.setAccessStatus(app, true);
        ApplicationPreferences.setServerDetailsFetchLastTime(app, 5L);
        // Clearing the file named "key" is expected to reset all three setters, so the test relies
        // on ApplicationPreferences storing them there. commit writes synchronously, so the
        // getters see the cleared file.
        app.getSharedPreferences("key", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals("", ApplicationPreferences.getToken(app));
        assertFalse(ApplicationPreferences.getAccessStatus(app));
        assertEquals(0L, ApplicationPreferences.getServerDetailsFetchLastTime(app));
    }

    @Test
    public void connectedToFenlalinWifiOnlyOnHomeSsids() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home-5G");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The connected SSID Home-5G is in the list and Cafe is not; the list type is ArrayList
        // because that is what the helper takes.
        ArrayList<String> home = new ArrayList<>(Arrays.asList("Home", "Home-5G"));
        assertTrue(Utilities.connectedToFenlalinWifi(app, home));
        shadowOf(info).setSSID("Cafe");
        assertFalse(Utilities.connectedToFenlalinWifi(app, home));
    }

    @Test
    public void inputAndMessageChecks() {
        assertTrue(Utilities.ValidEmail("ann@example.com"));
        assertFalse(Utilities.ValidEmail("ann@example"));

        long now = System.currentTimeMillis();
        // A last press time of 0 is long past, so back is expected to be allowed. A press 300 ms
        // ago is expected to be too recent.
        assertTrue(Utilities.canEnableBackPress(0, now));
        assertFalse(Utilities.canEnableBackPress(now - 300, now));

        // Two different token errors are expected to map to the same user message, which differs
        // from the raw text. An unrelated message must pass through unchanged.
        String user = Utilities.checkForTokenInvalidMsg("Token is invalid");
        assertNotEquals("Token is invalid", user);
        assertEquals(user, Utilities.checkForTokenInvalidMsg("token expired"));
        assertEquals("request timeout", Utilities.checkForTokenInvalidMsg("request timeout"));
    }

    @Test
    public void logFileGetsLinesOnlyWhileLoggingIsOn() throws Exception {
        // logI takes no context, and the file is looked up in the app's files directory under
        // Utilities.logFileName. The first line is expected to be written, so logging must already
        // be on when the test starts.
        File log = new File(app.getFilesDir(), Utilities.logFileName);
        Utilities.logI("line while on");
        ApplicationPreferences.setLog(app, false);
        Utilities.logI("line while off");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("line while on"));
        assertFalse(text.contains("line while off"));
    }
}
