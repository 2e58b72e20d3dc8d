package com.fenlalin.homebound.logic;

import android.content.Context;

import com.fenlalin.homebound.utils.Utilities;

public class ThreadSleep extends Thread {

    final Context mContext;

    ThreadSleep(Context contextMain) {
        super();
        mContext = contextMain;
    }

    /**
     * Sleeps 2*60*1000 = 120000 ms, which is 2 minutes, between reschedules.
     */
    private void startSleep() {
        Utilities.logI("CheckInService  " + "sCheckInThread start sleep");
        try {
            Thread.sleep(2*60*1000L);
        } catch (InterruptedException e) {
            Utilities.logErrors("CheckInService  " + "sCheckInThread sleep interrupted.   " + e.getLocalizedMessage());
            // sleep clears the interrupt flag when it throws; set it again so run() ends its loop.
            interrupt();
        }
        Utilities.logI("CheckInService  " + "sCheckInThread end sleep");
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            WatchdogHelper.startWatchdog(mContext,true,true,"ThreadSleep ");
            startSleep();
        }
        Utilities.logI("CheckInService  " + "sCheckInThread interrupt, stopping.");
        // Cleared so startCheckThread can start a new thread.
        CheckInService.checkThread = null;
    }
}
