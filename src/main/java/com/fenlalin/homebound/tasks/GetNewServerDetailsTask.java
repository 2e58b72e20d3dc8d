/*
 * Fetches the VPN server configuration for this device from the API, at most once an hour unless
 * the caller forces it. If the returned username, decoded password or server IP differs from what
 * is stored, the new values are saved. The certificate is then downloaded and imported on a single
 * background thread, and every stored VPN profile is replaced with one rebuilt from the new
 * preferences. A preference timestamp drives the hourly throttle; it is set before each request
 * and reset to 0 on failure, so a failed fetch is retried on the next run.
 */
package com.fenlalin.homebound.tasks;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.data.VpnProfile;
import com.fenlalin.homebound.data.VpnProfileDataSource;
import com.fenlalin.homebound.logic.VpnProfileControl;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.homebound.utils.Utilities;
import com.fenlalin.homebound.utils.apihelp.FormDataModel;
import com.fenlalin.homebound.utils.apihelp.OkHttpHelperContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.strongswan.android.logic.StrongSwanApplication;

public class GetNewServerDetailsTask implements Runnable {

    Context thisActivity;
    String strResponse = "";
    String status = "";
    String message = "";
    boolean cancelTask=false;
    /**
     * True skips the hourly throttle and always calls the API.
     */
    boolean callAPIMandatory=false;

    private void setCancel(boolean cancel){
        cancelTask=cancel;
    }

    public GetNewServerDetailsTask(Context activity) {
        thisActivity = activity;
    }

    public GetNewServerDetailsTask(Context activity,boolean callAPIMandatory) {
        thisActivity = activity;
        this.callAPIMandatory=callAPIMandatory;

    }



    @Override
    public void run(){

        if(!callAPIMandatory){
            try{
                long serverDetailsFetchedLastTime = ApplicationPreferences.getServerDetailsFetchLastTime(thisActivity);
                long currentTime =  System.currentTimeMillis();

                String message = "GetNewServerDetailsTask currentTime: ".concat(currentTime + "    ");
                // A stored time of 0 means no fetch has been recorded, or the last one failed, so
                // the API is called.
                if (serverDetailsFetchedLastTime > 0) {
                    long diffIn = currentTime - serverDetailsFetchedLastTime;
                    long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(diffIn);
                    long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(diffIn);
                    long diffInHours = TimeUnit.MILLISECONDS.toHours(diffIn);
                    // Each part is the whole difference in its own unit, not a clock reading: 90
                    // minutes logs "1:90:5400".
                    message += "diffIn: " + diffInHours+":"+diffInMinutes+":"+diffInSeconds;

                    // Example: last fetch 30 minutes ago gives diffInMinutes 30 and returns
                    // without calling the API; 60 or more proceeds.
                    if(diffInMinutes<60)
                    {
                        Utilities.logI(message);
                        return;
                    }
                    else {
                        Utilities.logI(message);
                    }
                }
                else {
                    Utilities.logI(message);
                }
            } catch (Exception e) {
                // A failure while checking the throttle falls through to the API call rather than
                // skipping it.
                Utilities.logErrors("GetNewServerDetailsTask currentTime: checkingCondition : " + e.getLocalizedMessage());
            }
        }

        try {
            String requestURL = thisActivity.getResources().getString(R.string.API_SERVER_URL)
                    + thisActivity.getResources().getString(R.string.homebound_client_get_essential_info_get_server_config)
                    + ApplicationPreferences.getDeviceID(thisActivity);

            // Stamped before the request so throttling counts from this attempt; the outer catch
            // sets it back to 0 if anything below throws.
            ApplicationPreferences.setServerDetailsFetchLastTime(thisActivity, System.currentTimeMillis());

            ArrayList<FormDataModel> header = new ArrayList<>();
            ArrayList<FormDataModel> parameters = new ArrayList<>();

            String appVersion = "";
            try {
                appVersion = thisActivity.getPackageManager().getPackageInfo(thisActivity.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            header.add(new FormDataModel("Content-Type", "application/x-www-form-urlencoded"));
            header.add(new FormDataModel("Authorization", ApplicationPreferences.getToken(thisActivity)));
            header.add(new FormDataModel("unique_request_code", ApplicationPreferences.getUniqueRequestCode(thisActivity)));
            header.add(new FormDataModel("app_version", appVersion));
            header.add(new FormDataModel("app_type","android"));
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
            // A response that is not JSON throws here, and the outer catch resets the fetch time.
            JSONObject jobject = new JSONObject(strResponse);
            if (jobject.has("status")) {
                status = jobject.getString("status");
                if (jobject.has("message")) {
                    message = jobject.getString("message");
                }
                Utilities.logI("GetNewServerDetailsTask status : " + status);
                // Matched case-sensitively; any other status leaves stored settings untouched.
                if(status.equals("ok")){
                    JSONObject dataObject = jobject.getJSONObject("data");
                    String username = dataObject.getString("username");
                    String password = dataObject.getString("password");
                    Utilities.logI("GetNewServerDetailsTask username : " + username);
                    // The password arrives Base64-encoded; the decoded form is what is compared
                    // and stored.
                    String actualPassword = new String(Base64.decode(password.getBytes(), Base64.DEFAULT));
                    Utilities.logI("GetNewServerDetailsTask username : " + username);
                    // The server details sit at data.serverConfig.serverDetails; a missing key
                    // throws into the outer catch.
                    JSONObject serverConfig = dataObject.getJSONObject("serverConfig");
                    JSONObject serverDetails = serverConfig.getJSONObject("serverDetails");
                    String homebound_server_ip = serverDetails.getString("homebound_server_ip");
                    String server_certificate = serverDetails.getString("server_certificate");
                    String existingUsername = ApplicationPreferences.getUserName(thisActivity);
                    String existingPassword = ApplicationPreferences.getPassword(thisActivity);
                    String existingGate_way_ip = ApplicationPreferences.getGatewayIp(thisActivity);

                    // An update runs if any one of the three values differs; when all match,
                    // nothing is changed.
                    if(!(existingUsername.equals(username) && existingPassword.equals(actualPassword) &&
                            existingGate_way_ip.equals(homebound_server_ip))){
                        Utilities.logI("GetNewServerDetailsTask found diff username : password: server");
                        ApplicationPreferences.setUserName(thisActivity, username);
                        ApplicationPreferences.setPassword(thisActivity, actualPassword);
                        ApplicationPreferences.setGatewayIp(thisActivity, homebound_server_ip);

                        // A single-thread executor runs tasks in submission order, so the
                        // installer starts only after the download task has finished; shutdown
                        // lets both queued tasks run but accepts no more.
                        ExecutorService threadPool = Executors.newSingleThreadExecutor();
                        threadPool.submit(new DownloadCertificate(thisActivity,server_certificate));

                        Runnable installer = new Runnable() {

                            @Override
                            public void run() {
                                Utilities.logI("GetNewServerDetailsTask Started Importing Certficate");

                                File certificateFile = null;
                                // Below Android R the certificate file is read from the external
                                // storage root; from R on, from the app's files directory.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                    certificateFile  = new File(Environment.getExternalStorageDirectory(), "/HBCertificate.pem");
                                }else{
                                    File dir = thisActivity.getFilesDir();
                                    certificateFile  = new File(dir, "/HBCertificate.pem");
                                }
                                new InstallCertificate().importCertificate(Uri.fromFile(certificateFile),thisActivity);
                            }
                        };
                        threadPool.submit(installer);
                        threadPool.shutdown();

                        // This profile replacement runs on the current thread, alongside the
                        // certificate executor, without waiting for it.
                        VpnProfileDataSource dataSource = new VpnProfileDataSource(StrongSwanApplication.getContext());
                        try {
                            dataSource.open();
                            List<VpnProfile> vpnProfileList = dataSource.getAllVpnProfiles();
                            VpnProfileControl vpnProfileControl = new VpnProfileControl();

                            // With no profile stored yet there is nothing to disconnect.
                            if (vpnProfileList.size() > 0) {
                                // Only the first stored profile is disconnected, by its UUID.
                                vpnProfileControl.execute(StrongSwanApplication.getContext(), VpnProfileControl.DISCONNECT,
                                        vpnProfileList.get(0).getUUID().toString());
                            }

                            for(int i=0;i<vpnProfileList.size();i++){
                                dataSource.deleteVpnProfile(vpnProfileList.get(i));
                            }

                            // The replacement profile is built after the new username, password
                            // and gateway were saved to preferences above.
                            dataSource.insertProfile(Utilities.updateProfileData(thisActivity));
                            vpnProfileList = dataSource.getAllVpnProfiles();
                            for(int i=0;i<vpnProfileList.size();i++) {
                                Utilities.logI("GetNewServerDetailsTask homebound_server_ip VPN : "
                                        + vpnProfileList.get(0).getGateway() +"   username: "
                                        + vpnProfileList.get(0).getUsername());
                            }
                        } catch (Exception e) {
                            // A profile failure is only logged; the fetch time stays set, so the
                            // next run within the hour is throttled.
                            Utilities.logErrors("GetNewServerDetailsTask profile update : " + e.getLocalizedMessage());
                        } finally {
                            // Closed in finally so the data source is released even when a profile
                            // step throws.
                            dataSource.close();
                        }
                    }
                    else {
                        Utilities.logI("GetNewServerDetailsTask not found diff in username : password: server");
                    }
                    Utilities.logI("GetNewServerDetailsTask homebound_server_ip : " + homebound_server_ip + "   server_certificate: " + server_certificate);
                }
            }
        } catch (Exception e) {
            Utilities.logErrors("GetNewServerDetailsTask : " + e.getLocalizedMessage());
            // Clearing the time makes the next run fetch again regardless of the hourly throttle.
            ApplicationPreferences.setServerDetailsFetchLastTime(thisActivity,0);
        }
    }
}
