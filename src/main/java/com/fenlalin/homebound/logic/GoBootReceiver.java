package com.fenlalin.homebound.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenlalin.homebound.utils.Utilities;

/**
 * Boot receiver that WatchdogHelper enables and disables as a component. It hands the work to
 * GoBootService, which re-arms the watchdog.
 */
public class GoBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Utilities.logI("GoBootReceiver onReceive action=" + intent.getAction());
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            GoBootService.enqueueWork(context, intent);
        }
    }
}
