/*
 * Fetches this device's Wi-Fi settings with an authorized GET and stores the SSIDs of the networks
 * returned in preferences. Nothing is stored unless the response has status "ok" in any case and a
 * wifi_settings object. The things, primary and guest sections are read first, then the
 * band-specific primary sections, whose failures are swallowed on their own. Request, parsing and
 * preference errors are caught and logged rather than passed to the caller.
 */
package com.fenlalin.homebound.tasks;

import android.content.Context;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.homebound.utils.Utilities;
import com.fenlalin.homebound.utils.apihelp.FormDataModel;
import com.fenlalin.homebound.utils.apihelp.OkHttpHelperContext;

import java.util.ArrayList;

import org.json.JSONObject;

public class GetWifiSettingsTask implements Runnable {

    Context thisActivity;
    String strResponse = "";
    String status = "";
    String message = "";
    boolean cancelTask=false;

    private void setCancel(boolean cancel){
        cancelTask=cancel;
    }

    public GetWifiSettingsTask(Context activity) {
        thisActivity = activity;
    }



    @Override
    public void run()
    {
        try {
            // URL is the API base, the Wi-Fi settings path, a slash and the stored device ID.
            String requestURL = thisActivity.getResources().getString(R.string.API_SERVER_URL)
                    + thisActivity.getResources().getString(R.string.wifi_settings_api) + "/"
                    + ApplicationPreferences.getDeviceID(thisActivity);
            ArrayList<FormDataModel> parameters = new ArrayList<>();
            ArrayList<FormDataModel> header = new ArrayList<>();
            header.add(new FormDataModel("Content-Type", "application/x-www-form-urlencoded"));
            header.add(new FormDataModel("Authorization", ApplicationPreferences.getToken(thisActivity)));
            header.add(new FormDataModel("unique_request_code", ApplicationPreferences.getUniqueRequestCode(thisActivity)));
            Utilities.logI("unique_request_code : " + ApplicationPreferences.getUniqueRequestCode(thisActivity));
            OkHttpHelperContext okHttpHelperContext = new OkHttpHelperContext(thisActivity);
            okHttpHelperContext.setConnectionTimeout(15);
            okHttpHelperContext.setWriteTimeout(15);
            okHttpHelperContext.setReadTimeout(15);
            okHttpHelperContext.setApiUrl(requestURL);
            okHttpHelperContext.setHeaders(header);
            okHttpHelperContext.setParameters(parameters);
            okHttpHelperContext.setMethod("get");
            strResponse = okHttpHelperContext.execute();
            try {
                JSONObject jobject = new JSONObject(strResponse);
                // Each early return leaves all stored SSIDs as they were.
                if (!jobject.has("status"))
                    return;
                status = jobject.getString("status");
                if (!status.equalsIgnoreCase("ok"))
                    return;
                if (!jobject.has("wifi_settings")) {
                    return;
                }

                JSONObject wifiObject = jobject.getJSONObject("wifi_settings");
                {
                    // Each section needs ssid, password and broad_cast; only the ssid is stored,
                    // but a missing or mistyped field throws to the catch below and skips every
                    // later section.
                    if (wifiObject.has("things-network")) {
                        JSONObject wifi_detail = wifiObject.getJSONObject("things-network");
                        WifiObjects wifiNetwork = new WifiObjects();
                        wifiNetwork.ssid = wifi_detail.getString("ssid");
                        wifiNetwork.password = wifi_detail.getString("password");
                        wifiNetwork.broad_cast = wifi_detail.getBoolean("broad_cast");
                        ApplicationPreferences.setThingsSsid(thisActivity, wifiNetwork.ssid);
                    }
                    if (wifiObject.has("primary-network")) {
                        JSONObject wifi_detail = wifiObject.getJSONObject("primary-network");
                        WifiObjects wifiNetwork = new WifiObjects();
                        wifiNetwork.ssid = wifi_detail.getString("ssid");
                        wifiNetwork.password = wifi_detail.getString("password");
                        wifiNetwork.broad_cast = wifi_detail.getBoolean("broad_cast");

                        ApplicationPreferences.setPrimarySsid(thisActivity,wifiNetwork.ssid);
                    }
                    if (wifiObject.has("guest-network")) {
                        JSONObject wifi_detail = wifiObject.getJSONObject("guest-network");
                        WifiObjects wifiNetwork = new WifiObjects();
                        wifiNetwork.ssid = wifi_detail.getString("ssid");
                        wifiNetwork.password = wifi_detail.getString("password");
                        wifiNetwork.broad_cast = wifi_detail.getBoolean("broad_cast");

                        ApplicationPreferences.setGuestSsid(thisActivity,wifiNetwork.ssid);
                    }
                }


                // failures in the band specific settings are ignored
                try {
                    // When present, this overwrites the primary SSID just stored from
                    // primary-network.
                    if (wifiObject.has("primary-2.4")) {
                        JSONObject wifi_detail = wifiObject.getJSONObject("primary-2.4");
                        WifiObjects wifiNetwork = new WifiObjects();
                        wifiNetwork.ssid = wifi_detail.getString("ssid");
                        wifiNetwork.password = wifi_detail.getString("password");
                        wifiNetwork.broad_cast = wifi_detail.getBoolean("broad_cast");
                        ApplicationPreferences.setPrimarySsid(thisActivity,wifiNetwork.ssid);
                    }

                    if (wifiObject.has("primary-5.0")) {
                        JSONObject wifi_detail = wifiObject.getJSONObject("primary-5.0");
                        WifiObjects wifiNetwork = new WifiObjects();
                        wifiNetwork.ssid = wifi_detail.getString("ssid");
                        wifiNetwork.password = wifi_detail.getString("password");
                        wifiNetwork.broad_cast = wifi_detail.getBoolean("broad_cast");
                        ApplicationPreferences.setPrimary5GHzSsid(thisActivity,wifiNetwork.ssid);
                    }
                    else {
                        // No 5 GHz section clears any stored 5 GHz SSID to an empty string.
                        ApplicationPreferences.setPrimary5GHzSsid(thisActivity,"");
                    }
                } catch (Exception ignored) {
                }

            } catch (Exception e) {
                // Covers malformed JSON or a bad network section; whatever was stored before the
                // failure stays.
                Utilities.logErrors("GetWifiSettingsTask 1 : " + e.getLocalizedMessage());
            }
        } catch (Exception e) {
            // Covers the request itself, such as resource lookup or the HTTP call.
            e.printStackTrace();
            Utilities.logErrors("GetWifiSettingsTask 2 : " + e.getLocalizedMessage());
        }


    }

    /**
     * Holds one network's fields while they are read; only ssid leaves this class.
     */
    class WifiObjects {
        public String ssid = "", password = "";
        public boolean broad_cast = false;

    }

}
