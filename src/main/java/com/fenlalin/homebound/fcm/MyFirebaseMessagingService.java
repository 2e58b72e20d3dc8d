package com.fenlalin.homebound.fcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenlalin.homebound.data.VpnProfile;
import com.fenlalin.homebound.data.VpnProfileDataSource;
import com.fenlalin.homebound.logic.VpnProfileControl;
import com.fenlalin.homebound.tasks.CheckFenlalinNetworkTask;
import com.fenlalin.homebound.tasks.GetNewServerDetailsTask;
import com.fenlalin.homebound.tasks.GetWifiSettingsTask;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.homebound.utils.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.strongswan.android.logic.StrongSwanApplication;

/**
 * Handles FCM pushes. The "notification" data field holds JSON whose "type" picks the action, and
 * "customData" can carry the admin access flag.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Stays empty when no type is parsed, so no branch below matches.
        String notification_type = "";
        super.onMessageReceived(remoteMessage);
        Utilities.logV("Firbase From: " + remoteMessage.getFrom());


        if (remoteMessage.getData().size() > 0) {
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Utilities.logV("Firbase title: " +  remoteMessage.getNotification().getTitle());
            Utilities.logV("Firbase Body: " +  remoteMessage.getNotification().getBody());
        }


        if (remoteMessage.getData() != null) {
            if (remoteMessage.getData().size() > 0) {
                //handle the data message here
                Utilities.logV("Firbase Payload: " + remoteMessage.getData());


                try {
                    // A missing field, bad JSON or missing "type" throws, and the outer catch
                    // logs and drops the message.
                    JSONObject jsonObj = new JSONObject(remoteMessage.getData().get("notification"));
                    notification_type = jsonObj.getString("type");

                    // shutdown() lets the submitted task finish but takes no new work, so the
                    // executor's thread ends after the task.
                    if (notification_type.equals("homebound_server_changed") || notification_type.equals("server_url_update")) {
                        ExecutorService executorService = Executors.newSingleThreadExecutor();
                        executorService.submit(new GetNewServerDetailsTask(StrongSwanApplication.getContext(), true));
                        executorService.shutdown();
                    } else if (notification_type.equals("homebound_client_approval_response")) {
                        //Approval notification so control it in Account Activation page.
                        Intent intent = new Intent("AccountActivateFragment.DataReceiver");
                        // The raw JSON string is passed on unchanged for the activation screen to
                        // parse.
                        intent.putExtra("notification", remoteMessage.getData().get("notification"));
                        getApplicationContext().sendBroadcast(intent);
                    } else if (notification_type.equals("homebound_client_removed") ||
                            notification_type.equals("homebound_router_unpaired") ||
                            notification_type.equals("homebound_router_first_booted")
                    ) {
                        // Removal, unpairing or a router first boot wipes local preferences and
                        // every stored VPN profile.
                        DeleteDB();
                    } else if (notification_type.equals("homebound_wifi_settings_changed")) {
                        loadTimerforWiFiSettings();
                    } else if (notification_type.equals("homebound_feature_disabled") || notification_type.equals("homebound_subscription_expired")) {
                        // Stored first, so any later checkAndConnectToVPN sees the subscription as
                        // off and keeps the tunnel down.
                        ApplicationPreferences.setSubscriptionStatus(StrongSwanApplication.getContext(), false);
                        try {
                            Intent intent = new Intent("LocalIP.DataReceiver");
                            intent.putExtra("notification", "showmac");
                            StrongSwanApplication.getContext().sendBroadcast(intent);
                        } catch (Exception e) {

                        }
                        // This call has no try of its own. With no stored profile, get(0) throws
                        // and the outer catch logs it.
                        deleteAndDisconnectVPN();
                    } else if (notification_type.equals("homebound_feature_enabled") || notification_type.equals("homebound_subscription_enabled")) {
                        // Must be stored before checkAndConnectToVPN, which disconnects unless the
                        // subscription, access and router-online flags are all true.
                        ApplicationPreferences.setSubscriptionStatus(StrongSwanApplication.getContext(), true);
                        MyFirebaseMessagingService.checkAndConnectToVPN("FCMMessagingService");
                        Intent intent = new Intent("LocalIP.DataReceiver");
                        intent.putExtra("notification", "showmac");
                        StrongSwanApplication.getContext().sendBroadcast(intent);
                    } else if (notification_type.equals("homebound_status_change_by_admin")) {
                        try {
                            // If parsing fails the access flag is left unchanged, but the VPN is
                            // still re-evaluated below.
                            JSONObject customData = new JSONObject(remoteMessage.getData().get("customData"));
                            boolean isAccessEnabled = customData.getBoolean("homebound_status_set_by_admin");
                            ApplicationPreferences.setAccessStatus(StrongSwanApplication.getContext(), isAccessEnabled);

                        } catch (Exception e) {

                        }
                        MyFirebaseMessagingService.checkAndConnectToVPN("FCMMessagingService");
                        Intent intent = new Intent("LocalIP.DataReceiver");
                        intent.putExtra("notification", "showmac");
                        StrongSwanApplication.getContext().sendBroadcast(intent);
                    } else if (notification_type.equals("router_vpn_server_disconnected")) {
                        // Only the flag changes here. The tunnel follows on the next
                        // checkAndConnectToVPN call.
                        ApplicationPreferences.setRouterOnlineStatus(StrongSwanApplication.getContext(), false);
                    } else if (notification_type.equals("router_vpn_server_connected")) {
                        ApplicationPreferences.setRouterOnlineStatus(StrongSwanApplication.getContext(), true);
                    }
                } catch (Exception e) {
                    Utilities.logErrors("MyFirebaseMessagingService notification : " + e.getLocalizedMessage());
                }

            }

            // This runs for every data message, after the type dispatch. So an admin-status
            // message re-applies access and re-evaluates the VPN a second time.
            try {
                JSONObject jsonObj = new JSONObject(remoteMessage.getData().get("customData"));
                String isAccessEnabled = jsonObj.getString("homebound_status_set_by_admin");

                // Only the exact string "false" disables access. Any other value, "FALSE"
                // included, enables it.
                if (isAccessEnabled.equals("false") ) {
                    ApplicationPreferences.setAccessStatus(StrongSwanApplication.getContext(), false);
                } else {
                    ApplicationPreferences.setAccessStatus(StrongSwanApplication.getContext(), true);
                }
                MyFirebaseMessagingService.checkAndConnectToVPN("FCMMessagingService");
                Intent intent = new Intent("LocalIP.DataReceiver");
                intent.putExtra("notification", "showmac");
                StrongSwanApplication.getContext().sendBroadcast(intent);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Clears the "key" preferences, disconnects and deletes the stored VPN profiles, then
     * broadcasts an empty notification to MainVPNActivity.
     */
    void DeleteDB() {
        Utilities.logV("MyFirebaseMessagingService Database Delete started");
        SharedPreferences preferences = StrongSwanApplication.getContext().getSharedPreferences("key", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
        // Set after clear() and commit(), so a flag kept in the same file survives the wipe.
        ApplicationPreferences.setLog(StrongSwanApplication.getContext(), true);
        VpnProfileDataSource dataSource = null;
        List<VpnProfile> vpnList;
        try {
            dataSource = new VpnProfileDataSource(StrongSwanApplication.getContext());
            dataSource.open();
            vpnList = dataSource.getAllVpnProfiles();
            //to Disconnect VPn profile
            VpnProfileControl mVpnControl = new VpnProfileControl();
            mVpnControl.execute(StrongSwanApplication.getContext(), VpnProfileControl.DISCONNECT, vpnList.get(0).getUUID().toString());
            // With no profiles, get(0) above throws first. Nothing is deleted, the error is
            // logged, and the broadcast below still goes out.
            for (int i = 0; i < vpnList.size(); i++) {
                dataSource.deleteVpnProfile(vpnList.get(i));
            }
        } catch (Exception e) {
            Utilities.logErrors("MyFirebaseMessagingService Database Delete failed : " + (e.getLocalizedMessage()));
        } finally {
            if (dataSource != null) dataSource.close();
        }
        Utilities.logV("MyFirebaseMessagingService Database Delete finished");
        Intent intent = new Intent("MainVPNActivity.DataReceiver");
        intent.putExtra("notification", "");
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Uses its own one-thread scheduler. It polls GetWifiSettingsTask at a fixed 120000 ms (2
     * minute) rate, and a second task on the same scheduler cancels the poll and shuts the
     * scheduler down after 120000 ms.
     */
    void loadTimerforWiFiSettings() {
        Utilities.logI("Wifi Start 1");
        final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        final ScheduledFuture wifiSettingsPoll = scheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.submit(new GetWifiSettingsTask(StrongSwanApplication.getContext()));
                executorService.shutdown();
                Utilities.logI("Wifi Start 2");
            }
        }, 120000, 120000, TimeUnit.MILLISECONDS);

        scheduler.schedule(new Runnable() {

            @Override
            public void run() {
                wifiSettingsPoll.cancel(true);
                scheduler.shutdown();
            }
        }, 120000, TimeUnit.MILLISECONDS);
    }

    /**
     * Acts on the first stored profile only. It throws when no profile exists, since nothing here
     * catches.
     */
    public static void deleteAndDisconnectVPN() {
        Utilities.logI("Calling VPN disconnect event FCMMessagingService");
        VpnProfileDataSource dataSource;
        List<VpnProfile> vpnList;
        dataSource = new VpnProfileDataSource(StrongSwanApplication.getContext());
        dataSource.open();
        vpnList = dataSource.getAllVpnProfiles();
        dataSource.close();
        //to Disconnect VPn profile
        VpnProfileControl mVpnControl = new VpnProfileControl();
        mVpnControl.execute(StrongSwanApplication.getContext(), VpnProfileControl.DISCONNECT, vpnList.get(0).getUUID().toString());
    }

    /**
     * Broadcasts whether the device is on a home network or offline. The VPN stays down unless
     * there is internet and the subscription, access and router-online flags all hold. Off home
     * Wi-Fi, the first profile goes to CheckFenlalinNetworkTask.
     */
    public static void checkAndConnectToVPN(String callerName) {

        Utilities.printAllStatusTexts(callerName);

        if (Utilities.haveInternet(StrongSwanApplication.getContext())) {
            // Only non-empty stored SSIDs count. For example primary "Home", guest "" and 5 GHz
            // "Home5G" give ["Home", "Home5G"].
            ArrayList<String> connectedSsids = new ArrayList<>();
            if (!(ApplicationPreferences.getPrimarySsid(StrongSwanApplication.getContext()).equals(""))) {
                connectedSsids.add(ApplicationPreferences.getPrimarySsid(StrongSwanApplication.getContext()));
            }

            if (!(ApplicationPreferences.getGuestSsid(StrongSwanApplication.getContext()).equals(""))) {
                connectedSsids.add(ApplicationPreferences.getGuestSsid(StrongSwanApplication.getContext()));
            }

            if (!(ApplicationPreferences.getPrimary5GHzSsid(StrongSwanApplication.getContext()).equals(""))) {
                connectedSsids.add(ApplicationPreferences.getPrimary5GHzSsid(StrongSwanApplication.getContext()));
            }

            Intent intent = new Intent("LocalIP.DataReceiver");

            boolean connectedToHomeboundWiFi = Utilities.connectedToFenlalinWifi(StrongSwanApplication.getContext(), connectedSsids);
            try {
                if (connectedToHomeboundWiFi) {
                    intent.putExtra("notification", "showmac");
                    intent.putExtra("type", "Same");
                    StrongSwanApplication.getContext().sendBroadcast(intent);
                } else {
                    intent.putExtra("notification", "showmac");
                    intent.putExtra("type", "Other");
                    StrongSwanApplication.getContext().sendBroadcast(intent);
                }
            } catch (Exception e) {

            }

            // Any one of the three flags being false disconnects and returns before the profiles
            // are read.
            if (!ApplicationPreferences.getSubscriptionStatus(StrongSwanApplication.getContext()) || !ApplicationPreferences.getAccessStatus(StrongSwanApplication.getContext())
                    || !ApplicationPreferences.getRouterOnlineStatus(StrongSwanApplication.getContext())) {
                deleteAndDisconnectVPN();
                return;

            }
            try {
                VpnProfileDataSource dataSource = new VpnProfileDataSource(StrongSwanApplication.getContext());
                dataSource.open();
                List<VpnProfile> vpnList = dataSource.getAllVpnProfiles();
                dataSource.close();
                if (vpnList.size() > 0) {
                    Utilities.logI("VPN Profile Name FCMMessagingService : " + vpnList.get(0).getName());
                    // With no known SSIDs the home network can't be recognised, so the tunnel is
                    // dropped.
                    if (connectedSsids.size() == 0) {
                        VpnProfileControl mVpnControl = new VpnProfileControl();
                        mVpnControl.execute(StrongSwanApplication.getContext(), VpnProfileControl.DISCONNECT, vpnList.get(0).getUUID().toString());
                        return;
                    }
                    // On home Wi-Fi the tunnel is disconnected. Elsewhere the network check task
                    // decides.
                    if (Utilities.connectedToFenlalinWifi(StrongSwanApplication.getContext(), connectedSsids)) {
                        VpnProfileControl mVpnControl = new VpnProfileControl();
                        mVpnControl.execute(StrongSwanApplication.getContext(), VpnProfileControl.DISCONNECT, vpnList.get(0).getUUID().toString());
                    } else {
                        ExecutorService executorService = Executors.newSingleThreadExecutor();
                        executorService.submit(new CheckFenlalinNetworkTask(StrongSwanApplication.getContext(), vpnList.get(0).getUUID().toString()));
                        executorService.shutdown();
                    }
                }
            } catch (Exception e) {
                Utilities.logErrors("in FCM checkAndConnectToVPN : " + e.getLocalizedMessage());
            }
        } else {
            // Without internet the UI gets type "No" and the VPN is torn down.
            try {
                Intent intent = new Intent("LocalIP.DataReceiver");
                intent.putExtra("notification", "showmac");
                intent.putExtra("type", "No");
                StrongSwanApplication.getContext().sendBroadcast(intent);
            } catch (Exception e) {

            }
            deleteAndDisconnectVPN();
        }

    }

}
