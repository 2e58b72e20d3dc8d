package com.fenlalin.homebound.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenlalin.homebound.utils.Utilities;

public class USB_STATE_Receiver extends BroadcastReceiver {
        USB_STATE_Receiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Utilities.logI("CheckInService  " +"mUSBEventReceiver onReceive " + action);
            if ("android.hardware.usb.action.USB_STATE".equalsIgnoreCase(action)) {
                // Missing or false "connected" stops the debug thread.
                boolean connected = intent.getExtras().getBoolean("connected");
                if (connected) {
                    CheckInService.startDebugThread(context.getApplicationContext());
                } else {
                    CheckInService.stopDebugThread();
                }
            }

            // This runs for every action received, not only USB_STATE.
            WatchdogHelper.setWatchdogEnabled(context, true);
        }
}
