package com.fenlalin.homebound.logic;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.fenlalin.homebound.utils.Utilities;

public class GoBootService extends JobIntentService {
    public static final int JOB_ID = 1;

    /**
     * Holds the context from the last enqueueWork call, and onHandleWork uses it rather than the
     * service's own context. In a fresh process that only redelivers the work it is null, and the
     * service's application context takes its place.
     */
    static Context mContext;

    public static void enqueueWork(final Context context, Intent work) {
        mContext = context;
        enqueueWork(context, GoBootService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Any failure is logged and dropped, and the work still ends normally.
        try {
            Utilities.logI("Starting GoBootService now");
            if (mContext == null) mContext = getApplicationContext();
            WatchdogHelper.setAlarmIntent(mContext);
            WatchdogHelper.startWatchdog(mContext,true,true,"GoBootReceiver ");
        }
        catch (Exception e) {
            Utilities.logErrors("Starting GoBootService now : " + e.getLocalizedMessage());
        }
    }
}
