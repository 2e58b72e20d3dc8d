package com.fenlalin.homebound.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenlalin.homebound.utils.Utilities;

public class ScreenONOFFReceiver extends BroadcastReceiver {
    ScreenONOFFReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Utilities.logI(CheckInService.className + "registerScreenEventReceiver action="+action);
        // Only screen-on schedules the alarm, with 4*60 = 240. Screen-off is only logged.
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            WatchdogHelper.startWatchdog(context, true, 4*60, true);
        }
    }
}
