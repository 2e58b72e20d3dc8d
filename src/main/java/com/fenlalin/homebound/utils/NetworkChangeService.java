package com.fenlalin.homebound.utils;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps a NetworkChangeReceiver registered for connectivity broadcasts while this started service
 * runs, and unregisters it when the service is destroyed; binding is not supported.
 */
public class NetworkChangeService extends Service {
    private NetworkChangeReceiver mNetworkReceiver = null;
    public NetworkChangeService() {}
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        mNetworkReceiver = new NetworkChangeReceiver();
        // Apps targeting API 24 or later no longer get CONNECTIVITY_ACTION in manifest-declared
        // receivers, only in ones registered at runtime. On older versions nothing is registered
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        Utilities.logI("Service onCreate: NetworkChangeService is registered.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the receiver is only registered on API 24+
        if (mNetworkReceiver != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            unregisterReceiver(mNetworkReceiver);
            Utilities.logI("Service onDestroy: NetworkChangeService is unregistered.");
        }
    }
}
