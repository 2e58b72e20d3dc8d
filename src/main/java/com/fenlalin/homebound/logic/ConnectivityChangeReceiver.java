package com.fenlalin.homebound.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenlalin.homebound.utils.Utilities;

/**
 * Registered at runtime by CheckInService.registerConnectivityEventReceiver. onReceive only logs
 * that it was called.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {
    ConnectivityChangeReceiver(){}

    @Override
    public void onReceive(Context context, Intent intent) {
        Utilities.logI("ConnectivityChangeReceiver called");

    }
}
