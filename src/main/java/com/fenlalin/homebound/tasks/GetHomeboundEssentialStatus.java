/*
 * Refreshes the stored router-online, admin access and subscription flags from the essential-info
 * endpoint, then asks the messaging service to reconcile the VPN with them. With callAPIMandatory
 * false, run first reads the time of the last request from preferences and returns if it was under
 * five minutes ago. The timestamp is written before each request and reset to zero on failure, so
 * a failed run does not block the next one. The no-argument constructor uses the application
 * context and always calls the API.
 */
package com.fenlalin.homebound.tasks;

import android.content.Context;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.fcm.MyFirebaseMessagingService;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.homebound.utils.Utilities;
import com.fenlalin.homebound.utils.apihelp.FormDataModel;
import com.fenlalin.homebound.utils.apihelp.OkHttpHelperContext;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;

import org.json.JSONObject;
import org.strongswan.android.logic.StrongSwanApplication;

public class GetHomeboundEssentialStatus implements Runnable{

    Context thisActivity;
    String strResponse = "";
    String status = "";
    String message = "";
    boolean cancelTask = false;
    boolean approval_status = false;
    boolean isRepeat = false;
    /**
     * When false, run honours the five-minute throttle; when true, the request is always made.
     */
    boolean callAPIMandatory = true;

    private void setCancel( boolean cancelTask ) {
        this.cancelTask = cancelTask;
    }

    public GetHomeboundEssentialStatus() {
        thisActivity = StrongSwanApplication.getContext();
        callAPIMandatory = true;
    }

    public GetHomeboundEssentialStatus(Context activity, boolean callAPIMandatory) {
        thisActivity = activity;
        this.callAPIMandatory = callAPIMandatory;
    }

    @Override
    public void run() {
        if (!callAPIMandatory) {
            try {
                long taskTime = ApplicationPreferences.getHomeboundEssentialsTaskTime(thisActivity);
                long currentTime = System.currentTimeMillis();
                String strLog = "GetHomeboundEssentialStatus currentTime: " + currentTime + "    ";
                // Zero means no request is recorded or the last one failed, so the throttle is
                // skipped.
                if (taskTime > 0) {
                    long diff = currentTime - taskTime;
                    long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
                    // Each unit is the whole difference, not a clock part. For example, 125000 ms
                    // logs as 0:2:125, and since minutes is 2, which is under 5, run returns.
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                    long hours = TimeUnit.MILLISECONDS.toHours(diff);
                    strLog += "diffIn: " + hours + ":" + minutes + ":" + seconds ;
                    // Minutes are truncated: a request 4 min 59 s ago gives 4 and skips, while
                    // exactly 5 min gives 5 and calls.
                    if (minutes < 5) {
                        Utilities.logI(strLog);
                        return;
                    }
                }
                Utilities.logI(strLog);
            } catch (Exception e) {
                Utilities.logErrors("GetHomeboundEssentialStatus currentTime: checkingCondition : " + e.getLocalizedMessage());
            }
        }
        try {
            Utilities.logI("Calling GetHomeboundEssentialStatus");
            // The device ID is appended directly after the endpoint path taken from resources.
            String endPointUrl = StrongSwanApplication.getContext().getResources().getString(R.string.API_SERVER_URL) + StrongSwanApplication.getContext().getResources().getString(R.string.homebound_client_get_essential_info) +
                    ApplicationPreferences.getDeviceID( StrongSwanApplication.getContext() );
            // The timestamp is written before the request, so another non-mandatory run within
            // five minutes skips even while this one is still waiting on the network.
            ApplicationPreferences.setHomeboundEssentialsTaskTime(thisActivity, System.currentTimeMillis());
            ArrayList<FormDataModel> parameters = new ArrayList<>();
            ArrayList<FormDataModel> headers = new ArrayList<>();
            //Adding headers
            headers.add(new FormDataModel("Content-Type", "application/x-www-form-urlencoded"));

            headers.add(new FormDataModel("Authorization", ApplicationPreferences.getToken( StrongSwanApplication.getContext() )));

            headers.add(new FormDataModel("unique_request_code", ApplicationPreferences.getUniqueRequestCode( StrongSwanApplication.getContext()) ));

            OkHttpHelperContext okHttpHelperContext = new OkHttpHelperContext( StrongSwanApplication.getContext() );
            okHttpHelperContext.setConnectionTimeout( 15 );
            okHttpHelperContext.setWriteTimeout( 15 );
            okHttpHelperContext.setReadTimeout( 15 );
            okHttpHelperContext.setApiUrl( endPointUrl );
            okHttpHelperContext.setHeaders(headers);
            okHttpHelperContext.setParameters(parameters);
            okHttpHelperContext.setMediaType( MultipartBody.FORM );
            okHttpHelperContext.setMethod( "get" );

            // Checked once, just before the network call; a cancel set after this point does not
            // stop the request.
            if (cancelTask) return;

            strResponse = okHttpHelperContext.execute();
            JSONObject jobj = new JSONObject( strResponse );
            if (jobj.has("status")) {
                status = jobj.getString("status");
                if (jobj.has("message")) {
                    message = jobj.getString("message");
                }
                Utilities.logI("MainVPNActivity screen GetHomeboundEssentialStatus status : " + status + "   isRepeat  :   " + isRepeat);
                if (status.equals("ok")) {
                    // getBoolean throws if a key is missing or not a boolean, which lands in the
                    // outer catch and resets the timestamp. Flags already saved before the throw
                    // stay saved.
                    boolean connection_status = jobj.getBoolean("connection_status");
                    ApplicationPreferences.setRouterOnlineStatus( StrongSwanApplication.getContext(),  connection_status );
                    //Fetching Homebound access status as per admin
                    boolean homebound_status_set_by_admin = jobj.getBoolean("homebound_status_set_by_admin");
                    ApplicationPreferences.setAccessStatus( StrongSwanApplication.getContext(), homebound_status_set_by_admin );
                    //Fetching Subscription Status
                    boolean subscription_status = jobj.getBoolean("homebound_subscription_status");
                    ApplicationPreferences.setSubscriptionStatus( StrongSwanApplication.getContext(), subscription_status );
                    try
                    {
                        // Called only after all three flags are stored; its failure is caught
                        // here, so it does not reset the timestamp.
                        MyFirebaseMessagingService.checkAndConnectToVPN("GetHomeboundEssentialStatus");
                    }catch (Exception e){
                        Utilities.logErrors("GetHomeboundEssentialStatus checkAndConnectToVPN : " + e.getLocalizedMessage());
                    }
                }
            }
        } catch(Exception e) {
            // Clearing the timestamp lets the next non-mandatory run call at once instead of
            // waiting five minutes.
            ApplicationPreferences.setHomeboundEssentialsTaskTime(thisActivity, 0l);
            Utilities.logErrors("MainVPNActivity screen GetHomeboundEssentialStatus : " + e.getLocalizedMessage());
        }
    }
}
