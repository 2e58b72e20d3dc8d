/*
 * When a VPN local IP is stored, this task sends the device's MAC and that IP to the server as a
 * PUT form request addressed by device ID, then reads the JSON reply. A non-ok status whose
 * message mentions "unauthorized" or "invalid" logs the user out locally: it clears the "key"
 * preferences, sets the log flag, disconnects the first stored VPN profile, deletes every profile
 * and broadcasts to "MainVPNActivity.DataReceiver". Once the request has been attempted, the
 * SendVPNServerDetailsTask preference flag is set to true, whatever the outcome.
 */
package com.fenlalin.homebound.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.data.VpnProfile;
import com.fenlalin.homebound.data.VpnProfileDataSource;
import com.fenlalin.homebound.logic.VpnProfileControl;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.homebound.utils.Utilities;
import com.fenlalin.homebound.utils.apihelp.FormDataModel;
import com.fenlalin.homebound.utils.apihelp.OkHttpHelperContext;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;

import org.json.JSONObject;
import org.strongswan.android.logic.StrongSwanApplication;

public class SendVPNServerDetailsTask implements Runnable {
    /**
     * Context used for resources, preferences and the profile database for the whole run.
     */
    Context thisActivity;
    /**
     * Response body, status and message live in fields; message stays "" when the reply has no
     * "message" key, so the logout check below cannot match.
     */
    String strResponse = "";
    String status = "";
    String message = "";
    int retryAPI = 0;

    public SendVPNServerDetailsTask(Context activity) {
        thisActivity = activity;
    }


    @Override
    public void run() {
        try {
            Utilities.logI("SendVPNServerDetailsTask : " + ApplicationPreferences.getVPNLocalIp(thisActivity)+" MAC id:  "+ApplicationPreferences.getMobileMAC(StrongSwanApplication.getContext()));

            // The following code is used to send android mac address and ip address which is being used during VPN connection.
            if (!ApplicationPreferences.getVPNLocalIp(thisActivity).equals("")) {
                // The MAC is looked up only when none is stored, so later runs reuse the cached
                // value.
                if(ApplicationPreferences.getMobileMAC(thisActivity).length() == 0){
                    ApplicationPreferences.setMobileMAC(thisActivity, Utilities.getMacAddr());
                }

                // The device ID is appended directly after the path resource, so it selects the
                // server record being updated.
                String strCompleteAPIUrl = thisActivity.getResources().getString(R.string.API_SERVER_URL) + thisActivity.getResources().getString(R.string.server_intercation_app_ip_map)+ApplicationPreferences.getDeviceID(thisActivity);
                ArrayList<FormDataModel> postDataParams = new ArrayList<>();
                postDataParams.add(new FormDataModel("client_mac_id", ApplicationPreferences.getMobileMAC(thisActivity)));
                postDataParams.add(new FormDataModel("client_ip", ApplicationPreferences.getVPNLocalIp(thisActivity)));

                ArrayList<FormDataModel> postHeadersParams = new ArrayList<>();
                postHeadersParams.add(new FormDataModel("Content-Type", "application/x-www-form-urlencoded"));
                // The token is sent as the Authorization value exactly as stored, with no scheme
                // prefix added.
                postHeadersParams.add(new FormDataModel("Authorization", ApplicationPreferences.getToken(thisActivity)));
                postHeadersParams.add(new FormDataModel("unique_request_code", ApplicationPreferences.getUniqueRequestCode(thisActivity)));

                OkHttpHelperContext okHttpHelperContext = new OkHttpHelperContext(thisActivity);
                // Connect, write and read limits all get the same value, 15.
                okHttpHelperContext.setConnectionTimeout(15);
                okHttpHelperContext.setWriteTimeout(15);
                okHttpHelperContext.setReadTimeout(15);
                okHttpHelperContext.setApiUrl(strCompleteAPIUrl);
                okHttpHelperContext.setHeaders(postHeadersParams);
                okHttpHelperContext.setParameters(postDataParams);
                okHttpHelperContext.setMediaType(MultipartBody.FORM);
                okHttpHelperContext.setMethod("put");

                strResponse = okHttpHelperContext.execute();
                // The flag is set before the reply is parsed, so a malformed or error reply still
                // counts as sent.
                ApplicationPreferences.setSendVPNServerDetailsTask(thisActivity, true);

                try {
                    JSONObject jsonObj = new JSONObject(strResponse);

                    // A reply without "status" ends the run with nothing more done.
                    if (!jsonObj.has("status"))
                        return;

                    status = jsonObj.getString("status");
                    if (jsonObj.has("message"))
                        message = jsonObj.getString("message");

                    // The status check ignores case, but the message checks do not; for example
                    // status "error" with message "token invalid" triggers logout, while status
                    // "ok" never does.
                    if(!status.equalsIgnoreCase("ok") && (message.equals("unauthorized access") || message.contains("unauthorized")|| message.contains("token invalid")|| message.contains("user invalid")|| message.contains("invalid"))){
                        Utilities.logV("SendVPNServerDetailsTask Database Delete started");
                        SharedPreferences sharedPreferences =  thisActivity.getSharedPreferences("key", Context.MODE_PRIVATE);
                        // commit() writes synchronously, so preferences are already cleared before
                        // profiles are removed and the broadcast goes out.
                        sharedPreferences.edit().clear().commit();
                        ApplicationPreferences.setLog(thisActivity, true);

                        VpnProfileDataSource mDataSource = new VpnProfileDataSource(thisActivity);
                        try {
                            mDataSource.open();
                            List<VpnProfile> profiles = mDataSource.getAllVpnProfiles();
                            // Only the first profile's UUID is disconnected; with no profiles,
                            // get(0) throws, the catch below logs it and nothing is deleted.
                            String profilesUUID = profiles.get(0).getUUID().toString();

                            VpnProfileControl vpnProfileControl = new VpnProfileControl();
                            vpnProfileControl.execute(StrongSwanApplication.getContext(),
                                    VpnProfileControl.DISCONNECT, profilesUUID);

                            for( int i =0 ; i < profiles.size() ; i++)
                                mDataSource.deleteVpnProfile(profiles.get(i));
                        }
                        catch (Exception databaseException) {
                            Utilities.logErrors("SendVPNServerDetailsTask Database Delete failed : " + databaseException.getLocalizedMessage());
                        } finally {
                            // Closing in finally releases the database even when the lookup or a
                            // deletion fails.
                            mDataSource.close();
                        }
                        Utilities.logV("SendVPNServerDetailsTask Database Delete finished");
                        try{
                            Intent intent = new Intent("MainVPNActivity.DataReceiver");
                            intent.putExtra("notification", "");
                            // Broadcast failures are only logged, so the run still ends normally.
                            StrongSwanApplication.getContext().sendBroadcast(intent);
                        }catch (Exception e){
                            Utilities.logV("SendVPNServerDetailsTask Calling broadcast for MainVPNActivity : " + e.getLocalizedMessage());
                        }
                    }

                } catch (Exception e) {
                    // A parse failure sets the flag again; it is already true from the earlier
                    // call.
                    ApplicationPreferences.setSendVPNServerDetailsTask(thisActivity, true);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any other failure, including a failed request, also leaves the flag true.
            ApplicationPreferences.setSendVPNServerDetailsTask(thisActivity, true);
            Utilities.logErrors("SendVPNServerDetailsTask : catch : " + e.getLocalizedMessage());
        }
    }
}
