package com.fenlalin.homebound.logic;

import android.app.job.JobParameters;

import com.fenlalin.homebound.utils.Utilities;

/**
 * Ends a watchdog job. onCompleted finishes without rescheduling, while onError asks JobScheduler
 * to retry under its backoff policy.
 */
public class CheckInJobCallback {


        final JobParameters jobParams;
        final WatchdogHelper.CheckInJobService jobService;


        CheckInJobCallback(WatchdogHelper.CheckInJobService service, JobParameters params) {
            jobService = service;
            jobParams = params;
        }

        public void onCompleted(String msg) {
            Utilities.logI("WatchdogHelper  " + msg);
            jobService.jobFinished(jobParams, false);

        }

        public void onError(Throwable e) {
            Utilities.logI("WatchdogHelper  " + e.getMessage());
            jobService.jobFinished(jobParams, true);
        }

}
