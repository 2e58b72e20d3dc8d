/*
 * Asks the get_admin_mac endpoint for the admin MAC with a GET that carries only a form
 * content-type header and 15-second timeouts. The reply is parsed as JSON and its status logged,
 * and an "ok" status with a mac key reads that value. Any network or parsing failure is printed as
 * a stack trace and ends the task.
 */
package com.fenlalin.homebound.tasks;

import android.app.Activity;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.utils.Utilities;
import com.fenlalin.homebound.utils.apihelp.FormDataModel;
import com.fenlalin.homebound.utils.apihelp.OkHttpHelper;

import java.util.ArrayList;

import okhttp3.MultipartBody;

import org.json.JSONObject;

public class GetAdminMACTask implements Runnable{

    Activity thisActivity;
    String strResponse = "";
    String status = "";
    String message = "";
    boolean cancelTask = false;

    private void setCancel( boolean cancelTask ) {
        this.cancelTask = cancelTask;
    }

    public GetAdminMACTask( Activity activity ) {
        thisActivity = activity;
    }

    @Override
    public void run() {
        try {
            Utilities.logI("calling getMAC API ");
            String url = thisActivity.getResources().getString(R.string.get_admin_mac);
            ArrayList<FormDataModel> parameters = new ArrayList<>();
            ArrayList<FormDataModel> headers = new ArrayList<>();
            //Adding headers
            headers.add(new FormDataModel("Content-Type", "application/x-www-form-urlencoded"));
            // This helper is built from an Activity, unlike the Context-based OkHttpHelperContext
            // used by the other tasks.
            OkHttpHelper okHttpHelper = new OkHttpHelper( thisActivity );
            okHttpHelper.setConnectionTimeout( 15 );
            okHttpHelper.setWriteTimeout( 15 );
            okHttpHelper.setReadTimeout( 15 );
            okHttpHelper.setApiUrl( url );
            okHttpHelper.setHeaders(headers);
            okHttpHelper.setParameters(parameters);
            okHttpHelper.setMediaType( MultipartBody.FORM );
            okHttpHelper.setMethod( "get" );
            strResponse = okHttpHelper.execute();

            // A reply that is not a JSON object throws here into the catch; a reply without a
            // status key is passed over with no log line.
            JSONObject jobj = new JSONObject(strResponse);
            if (jobj.has("status")) {
                status = jobj.getString("status");
                Utilities.logI("Dashboard getMAC API response status : " + status);
                if (status.equals("ok")) {
                    if (jobj.has("mac")) {
                        jobj.getString("mac");
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain holder for a network name, password and broadcast flag, defaulting to empty strings
     * and false.
     */
    class WifiObjects{
        public String ssid = "";
        public String password = "";
        public boolean broad_cast = false;
    }
}
