/*
 * Checks whether the device is on the managed router's network and starts or stops the VPN from
 * the answer. run first hands an essential-status refresh and a server-details fetch to their own
 * single-thread executors, so both run alongside the check_device_managed request, not before it.
 * The reply's router_id is compared with the stored device ID: a match broadcasts "Same" and
 * disconnects, while a mismatch or any failure goes through startDisconnectVPN. That method picks
 * start or disconnect from the stored subscription, access and router-online flags, and every VPN
 * action passes the UUID given at construction.
 */
package com.fenlalin.homebound.tasks;

import android.content.Context;
import android.content.Intent;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.logic.VpnProfileControl;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.homebound.utils.Utilities;
import com.fenlalin.homebound.utils.apihelp.FormDataModel;
import com.fenlalin.homebound.utils.apihelp.OkHttpHelperContext;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MultipartBody;

import org.json.JSONObject;
import org.strongswan.android.logic.StrongSwanApplication;

public class CheckFenlalinNetworkTask implements Runnable{

    Context thisActivity;
    String strResponse = "";
    String status = "";
    String UUID = "";

    public CheckFenlalinNetworkTask(Context thisActivity, String UUID) {
        this.thisActivity = thisActivity;
        this.UUID = UUID;
    }

    @Override
    public void run() {
        //Getting Essential status
        ExecutorService esTask = Executors.newSingleThreadExecutor();
        // false lets the essential-status task skip its request when it already ran less than five
        // minutes ago.
        esTask.submit(new GetHomeboundEssentialStatus(thisActivity, false));
        // shutdown does not wait, and the queued task still runs, so the flags it writes may land
        // before or after startDisconnectVPN reads them below.
        esTask.shutdown();

        //Getting new server details
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.submit( new GetNewServerDetailsTask(StrongSwanApplication.getContext()) );
        service.shutdown();

        try {
            Utilities.logI("CheckFenlalinNetworkTask calling check_device_managed API ");
            String url = thisActivity.getResources().getString(R.string.check_device_managed);
            ArrayList<FormDataModel> parameters = new ArrayList<>();
            ArrayList<FormDataModel> headers = new ArrayList<>();
            //Adding headers
            headers.add(new FormDataModel("Content-Type", "application/x-www-form-urlencoded"));

            OkHttpHelperContext okHttpHelperContext = new OkHttpHelperContext( thisActivity );
            // Ten-second limits keep the check short; a timeout throws into the catch below, which
            // then uses the flag-based decision.
            okHttpHelperContext.setConnectionTimeout( 10 );
            okHttpHelperContext.setWriteTimeout( 10 );
            okHttpHelperContext.setReadTimeout( 10 );
            okHttpHelperContext.setApiUrl( url );
            okHttpHelperContext.setHeaders(headers);
            okHttpHelperContext.setParameters(parameters);
            okHttpHelperContext.setMediaType( MultipartBody.FORM );
            okHttpHelperContext.setMethod( "get" );
            strResponse = okHttpHelperContext.execute();
            JSONObject jobj = new JSONObject( strResponse );
            // A missing status, or any value other than "ok", leaves the VPN untouched and sends
            // no broadcast.
            if (jobj.has("status")) {
                status = jobj.getString("status");
                Utilities.logI("CheckFenlalinNetworkTask API response status : " + status);
                if (status.equals("ok")) {

                    // A reply without router_id is compared as the empty default.
                    String router_id = "";
                    if (jobj.has("router_id")){router_id = jobj.getString("router_id"); }

                    // Mismatch: the receiver is sent type "Other" and the stored flags decide
                    // whether the profile starts.
                    if (! router_id.equals(ApplicationPreferences.getDeviceID(thisActivity))) {
                        Utilities.logI("CheckFenlalinNetworkTask API response status ELSE : " + router_id + " Pref :   " +ApplicationPreferences.getDeviceID(thisActivity));
                        try {
                            Intent intent = new Intent("LocalIP.DataReceiver");
                            intent.putExtra("notification", "showmac");
                            intent.putExtra("type", "Other");
                            StrongSwanApplication.getContext().sendBroadcast(intent);
                        } catch (Exception e) {
                        }
                        startDisconnectVPN();
                    }else {
                        Utilities.logI("CheckFenlalinNetworkTask API response status IF : " + router_id + " Pref :   " +ApplicationPreferences.getDeviceID(thisActivity));
                        try {
                            Intent intent = new Intent("LocalIP.DataReceiver");
                            intent.putExtra("notification", "showmac");
                            intent.putExtra("type", "Same");
                            StrongSwanApplication.getContext().sendBroadcast(intent);
                        } catch (Exception e) {
                        }
                        // Same router: the VPN is disconnected whatever the stored flags say.
                        startVPN(VpnProfileControl.DISCONNECT, UUID);
                    }
                }
            }
        } catch(Exception e) {
            Utilities.logErrors("CheckFenlalinNetworkTask calling check_device_managed API :  " + e.getLocalizedMessage());
            // Network, parsing or resource errors fall back to the flag-based decision, so an
            // unreachable server can still lead to the profile starting.
            startDisconnectVPN();
        }
    }

    /**
     * Starts the profile only when the subscription, access and router-online flags are all true,
     * and disconnects if any one is false. For example, subscription true, access true and router
     * offline gives DISCONNECT. An exception is only logged, and no action is taken.
     */
    void startDisconnectVPN()
    {
        try {
            if ( ApplicationPreferences.getSubscriptionStatus( StrongSwanApplication.getContext() ) ) {
                if ( ApplicationPreferences.getAccessStatus(StrongSwanApplication.getContext() )) {
                    if ( ApplicationPreferences.getRouterOnlineStatus(StrongSwanApplication.getContext() )) {
                        startVPN(VpnProfileControl.START_PROFILE, UUID);
                    }else
                    {
                        startVPN(VpnProfileControl.DISCONNECT, UUID);
                    }
                }else
                {
                    startVPN(VpnProfileControl.DISCONNECT, UUID);
                }
            }else
            {
                startVPN(VpnProfileControl.DISCONNECT, UUID);
            }
        }catch (Exception e) {
            Utilities.logErrors("  startDisconnectVPN  CheckFenlalinNetworkTask : " + e.getLocalizedMessage());
        }
    }

    /**
     * Creates a fresh VpnProfileControl for each call and runs it with the task's context; every
     * caller passes the task's own UUID field.
     */
    void startVPN(String action, String UUID)
    {
        VpnProfileControl vpnProfileControl = new VpnProfileControl();
        vpnProfileControl.execute(thisActivity, action, UUID);
    }
}
