package com.fenlalin.homebound.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenlalin.homebound.utils.Utilities;

public class CheckInRestartReceiver extends BroadcastReceiver {
    public static final String TAG = "CheckInRestartReceiver  ";
    @Override
    public void onReceive(Context context, Intent intent) {
      //onReceive is run on the main thread so do not do any long running operations here
      String action = intent.getAction();
        Utilities.logI(TAG + "onReceive action=" + action);

        if (Intent.ACTION_MY_PACKAGE_REPLACED.equalsIgnoreCase(action)){
        }

        Utilities.logI("Starting CheckInRestartReceiver now");

        // Every action this receiver gets, package replacement included, ends in this same
        // watchdog reschedule.
        WatchdogHelper.startWatchdog(context,true,true,"CheckInRestartReceiver ");

  }

}
