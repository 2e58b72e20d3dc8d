/*
 * On each network change it first rebroadcasts a plain "NetworkChange" intent. It then tells
 * "LocalIP.DataReceiver" listeners whether the device is on one of the configured Wi-Fi networks
 * ("Same"), on another network ("Other") or offline ("No"). With internet it also starts a
 * background status refresh. From the stored subscription, access and router-online flags it
 * either disconnects the VPN or chooses per network between disconnecting and running
 * CheckFenlalinNetworkTask. Without internet it disconnects the VPN. Each VPN action uses only the
 * first stored profile, and exceptions are logged, not rethrown.
 */
package com.fenlalin.homebound.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenlalin.homebound.data.VpnProfile;
import com.fenlalin.homebound.data.VpnProfileDataSource;
import com.fenlalin.homebound.logic.VpnProfileControl;
import com.fenlalin.homebound.tasks.CheckFenlalinNetworkTask;
import com.fenlalin.homebound.tasks.GetHomeboundEssentialStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.strongswan.android.logic.StrongSwanApplication;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, final Intent intent) {
        try {

            // Sent before any checks, so listeners hear about every change, online or not.
            context.sendBroadcast(new Intent("NetworkChange"));
            Utilities.printAllStatusTexts("NetworkChangeReceiver");
            if (Utilities.haveInternet(StrongSwanApplication.getContext())) {
                // Only non-empty SSIDs are added, so with none configured the list is empty; for
                // example primary "A", guest "" and 5 GHz "B" give [A, B].
                ArrayList<String> ssidArray;
                ssidArray = new ArrayList<>();
                if(!ApplicationPreferences.getPrimarySsid(StrongSwanApplication.getContext()).equals("")){
                    ssidArray.add(ApplicationPreferences.getPrimarySsid(StrongSwanApplication.getContext()));
                }
                if(!ApplicationPreferences.getGuestSsid(StrongSwanApplication.getContext()).equals("")){
                    ssidArray.add(ApplicationPreferences.getGuestSsid(StrongSwanApplication.getContext()));
                }
                if(!ApplicationPreferences.getPrimary5GHzSsid(StrongSwanApplication.getContext()).equals("")){
                    ssidArray.add(ApplicationPreferences.getPrimary5GHzSsid(StrongSwanApplication.getContext()));
                }
                Intent intentIPData = new Intent("LocalIP.DataReceiver");

                // This result only picks the type extra; the same check is made again below for
                // the VPN decision.
                if (Utilities.connectedToFenlalinWifi(StrongSwanApplication.getContext(),ssidArray)) {
                    try {
                        intentIPData.putExtra("notification", "showmac");
                        intentIPData.putExtra("type", "Same");
                        StrongSwanApplication.getContext().sendBroadcast(intentIPData);
                    } catch (Exception e) {
                    }

                } else {
                    try {
                        intentIPData.putExtra("notification", "showmac");
                        intentIPData.putExtra("type", "Other");
                        StrongSwanApplication.getContext().sendBroadcast(intentIPData);
                    } catch (Exception e) {
                    }

                }

                try {
                    // A new single-thread executor is made for each broadcast; shutdown lets the
                    // submitted task finish while refusing new ones, so its thread ends after the
                    // task.
                    ExecutorService executorService=   Executors.newSingleThreadExecutor();
                    executorService.submit(new GetHomeboundEssentialStatus(StrongSwanApplication.getContext(),false));
                    executorService.shutdown();
                }catch (Exception e){

                }
                // The status task runs on its own thread, so these flags may still hold values
                // stored before it completes. Any one of the three being false leads to a
                // disconnect.
                if(!ApplicationPreferences.getSubscriptionStatus(StrongSwanApplication.getContext()) || !ApplicationPreferences.getAccessStatus(StrongSwanApplication.getContext()) || !ApplicationPreferences.getRouterOnlineStatus(StrongSwanApplication.getContext())){

                    deleteAndDisconnectVPN();

                }
                else {

                    try {
                        VpnProfileDataSource datasource = new VpnProfileDataSource(StrongSwanApplication.getContext());
                        datasource.open();
                        List<VpnProfile> profiles = datasource.getAllVpnProfiles();
                        datasource.close();

                        // With no stored profiles nothing more happens in this branch.
                        if (profiles.size() > 0) {
                            Utilities.logI("VPN Profile Name NetworkChangeReceiver : " + profiles.get(0).getName());

                            // With no SSIDs configured, or while on a listed network, the VPN is
                            // disconnected. Otherwise CheckFenlalinNetworkTask decides, given the
                            // first profile's UUID.
                            if (ssidArray.size() == 0) {
                                new VpnProfileControl().execute(StrongSwanApplication.getContext(), VpnProfileControl.DISCONNECT, profiles.get(0).getUUID().toString());
                            } else {
                                if (Utilities.connectedToFenlalinWifi(StrongSwanApplication.getContext(),ssidArray)) {
                                    new VpnProfileControl().execute(StrongSwanApplication.getContext(), VpnProfileControl.DISCONNECT, profiles.get(0).getUUID().toString());
                                } else {
                                    ExecutorService executorService=   Executors.newSingleThreadExecutor();
                                    executorService.submit(new CheckFenlalinNetworkTask(StrongSwanApplication.getContext(), profiles.get(0).getUUID().toString()));
                                    executorService.shutdown();

                                }
                            }
                        }
                    } catch (Exception e) {
                        Utilities.logErrors("in NetworkChangeReceiver : " + e.getLocalizedMessage());
                    }

                }
            } else {
                // Wrapped on its own so a failure to broadcast still lets the disconnect below
                // run.
                try {
                    Intent intentIPData = new Intent("LocalIP.DataReceiver");

                    intentIPData.putExtra("notification", "showmac");
                    intentIPData.putExtra("type", "No");
                    StrongSwanApplication.getContext().sendBroadcast(intentIPData);
                } catch (Exception e) {
                }


                deleteAndDisconnectVPN();
            }

        } catch (Exception e) {
            Utilities.logErrors("in NetworkChangeReceiver : "+e.getLocalizedMessage());
        }
    }

    /**
     * Reads every stored profile and disconnects the first. An empty list makes get(0) throw
     * IndexOutOfBoundsException, which the outer catch in onReceive logs.
     */
    private void deleteAndDisconnectVPN() {
        Utilities.logI("Calling VPN disconnect event NetworkChangeReceiver");

        VpnProfileDataSource datasource =new VpnProfileDataSource(StrongSwanApplication.getContext());
        // The data source is closed before the disconnect call, since only the first profile's
        // UUID is needed from it.
        datasource.open();
        List<VpnProfile> profiles = datasource.getAllVpnProfiles();
        datasource.close();
        new VpnProfileControl().execute(StrongSwanApplication.getContext(), VpnProfileControl.DISCONNECT,profiles.get(0).getUUID().toString());

    }

}
