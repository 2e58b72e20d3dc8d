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
            ArrayList<FormDataModel> pTotal = new ArrayList<>();
            ArrayList<FormDataModel> hTotal = new ArrayList<>();
            //Adding headers
            hTotal.add(new FormDataModel("Content-Type", "application/x-www-form-urlencoded"));
            OkHttpHelper postServices = new OkHttpHelper( thisActivity );
            postServices.setConnectionTimeout( 15 );
            postServices.setWriteTimeout( 15 );
            postServices.setReadTimeout( 15 );
            postServices.setApiUrl( url );
            postServices.setHeaders(hTotal);
            postServices.setParameters(pTotal);
            postServices.setMediaType( MultipartBody.FORM );
            postServices.setMethod( "get" );
            strResponse = postServices.execute();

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

    class WifiObjects{
        public String ssid = "";
        public String password = "";
        public boolean broad_cast = false;
    }
}
