/*
 * Reports this device's uninstall to the API with a form POST that carries the client MAC address.
 * If no MAC is stored, one is read from the device and saved first. The send-details preference
 * flag is set to true after the request returns and again in each catch, so the request's outcome
 * does not change its final value. Errors are caught and logged, and nothing is returned to the
 * caller.
 */
package com.fenlalin.homebound.tasks;

import android.content.Context;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.homebound.utils.Utilities;
import com.fenlalin.homebound.utils.apihelp.FormDataModel;
import com.fenlalin.homebound.utils.apihelp.OkHttpHelperContext;

import java.util.ArrayList;

import okhttp3.MultipartBody;

import org.json.JSONObject;
import org.strongswan.android.logic.StrongSwanApplication;

public class SendUninstallationEventTask implements Runnable {

    Context thisActivity;
    String strResponse = "";
    String status = "";
    String message = "";
    int retryAPI = 0;

    public SendUninstallationEventTask(Context activity) {
        thisActivity = activity;
    }

    @Override
    public void run() {
        try
        {
            Utilities.logI("SendUninstallationEventTask :  MAC id:  " +
                    ApplicationPreferences.getMobileMAC(StrongSwanApplication.getContext()));
            // An empty stored MAC is filled from the device so the client_mac_id parameter below
            // is not blank.
            if (ApplicationPreferences.getMobileMAC(thisActivity).length() == 0) {
                ApplicationPreferences.setMobileMAC(thisActivity, Utilities.getMacAddr());
            }
            String requestURL = thisActivity.getResources().getString(R.string.API_SERVER_URL)
                    + thisActivity.getResources().getString(R.string.homebound_clients_uninstalling);
            ArrayList<FormDataModel> parameters = new ArrayList<>();
            parameters.add(new FormDataModel("client_mac_id",ApplicationPreferences.getMobileMAC(thisActivity)));
            ArrayList<FormDataModel> header = new ArrayList<>();
            header.add(new FormDataModel("Content-Type", "application/x-www-form-urlencoded"));
            header.add(new FormDataModel("Authorization", ApplicationPreferences.getToken(thisActivity)));
            header.add(new FormDataModel("unique_request_code", ApplicationPreferences.getUniqueRequestCode(thisActivity)));
            OkHttpHelperContext okHttpHelperContext=new OkHttpHelperContext(thisActivity);
            okHttpHelperContext.setConnectionTimeout(15);
            okHttpHelperContext.setWriteTimeout(15);
            okHttpHelperContext.setReadTimeout(15);
            okHttpHelperContext.setApiUrl(requestURL);
            okHttpHelperContext.setHeaders(header);
            okHttpHelperContext.setParameters(parameters);
            // Sent as multipart form data, although the Content-Type header names URL-encoded form
            // data.
            okHttpHelperContext.setMediaType(MultipartBody.FORM);
            okHttpHelperContext.setMethod("post");
            strResponse = okHttpHelperContext.execute();
            ApplicationPreferences.setSendVPNServerDetailsTask(thisActivity, true);
            try
            {
                // The status and message are recorded, but an "ok" reply triggers nothing further.
                JSONObject jobject = new JSONObject(strResponse);
                if (jobject.has("status")) {
                    status = jobject.getString("status");
                    if (jobject.has("message")) {
                        message = jobject.getString("message");
                    }
                    if(status.equalsIgnoreCase("ok")){
                        //Successfully send the changed status to server
                    }
                }

            }
            catch (Exception E) {
                // A reply that is not valid JSON sets the same flag that a successful reply sets.
                ApplicationPreferences.setSendVPNServerDetailsTask(thisActivity,true);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Reached when building or sending the request fails; the flag is still set to true
            // before the error is logged.
            ApplicationPreferences.setSendVPNServerDetailsTask(thisActivity,true);
            Utilities.logErrors("SendUninstallationEventTask : catch : " + e.getLocalizedMessage());
        }
    }
}
