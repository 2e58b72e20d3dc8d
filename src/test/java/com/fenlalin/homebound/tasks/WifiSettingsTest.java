/*
 * Tests GetWifiSettingsTask on a paired phone. It stores the router's things, primary, guest and 5
 * GHz SSIDs from StandInServer. A primary-2.4 band entry takes the place of the primary SSID. A
 * missing primary-5.0 entry clears any stored 5 GHz SSID to an empty string.
 */
package com.fenlalin.homebound.tasks;

import static org.junit.Assert.assertEquals;

import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Executors;

/** J21: GetWifiSettingsTask stores the router's things, primary, guest and 5 GHz SSIDs. */
public class WifiSettingsTest extends PairedTestBase {

    @Test
    public void storesTheRoutersSsids() throws Exception {
        pair();
        Executors.newSingleThreadExecutor().submit(new GetWifiSettingsTask(app));
        // The 5 GHz SSID is the value polled for; once it appears, the other three are checked as
        // well.
        await("5 GHz SSID stored", () -> ApplicationPreferences.getPrimary5GHzSsid(app).equals("Fenlalin-Home-5G"));
        assertEquals("Fenlalin-Things", ApplicationPreferences.getThingsSsid(app));
        assertEquals("Fenlalin-Home", ApplicationPreferences.getPrimarySsid(app));
        assertEquals("Fenlalin-Guest", ApplicationPreferences.getGuestSsid(app));
    }

    @Test
    public void bandSettingsOverridePrimaryAndMissing5GhzClearsIt() throws Exception {
        pair();
        ApplicationPreferences.setPrimary5GHzSsid(app, "Old-5G");
        StandInServer.setRouter("wifi_settings/primary-5.0", null);
        StandInServer.setRouter("wifi_settings/primary-2.4",
                new JSONObject().put("ssid", "Fenlalin-Home-24").put("password", "p").put("broad_cast", true));
        Executors.newSingleThreadExecutor().submit(new GetWifiSettingsTask(app)).get();
        assertEquals("Fenlalin-Home-24", ApplicationPreferences.getPrimarySsid(app));
        assertEquals("", ApplicationPreferences.getPrimary5GHzSsid(app));
    }
}
