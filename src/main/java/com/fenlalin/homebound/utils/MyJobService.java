package com.fenlalin.homebound.utils;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Messenger;
import android.os.PersistableBundle;
import android.text.TextUtils;

import org.strongswan.android.logic.StrongSwanApplication;

/**
 * Each run schedules the next job, so jobs form a chain until the check fails and all schedules
 * are cancelled.
 */
public class MyJobService extends JobService {
    private static final String TAG = MyJobService.class.getSimpleName();

    // Messages sent to the activity
    public static final int MSG_COLOR_START = 2;
    public static final int MSG_COLOR_STOP = 3;
    // Key for sending the activity messenger object through a bundle
    public static final String MESSENGER_INTENT_KEY = "com.fenlalin.homebound.MESSENGER_INTENT_KEY";
    // Key for retrieving the duration of work from persistable bundle
    public static final String WORK_DURATION_KEY = "com.fenlalin.homebound.WORK_DURATION_KEY";

    private Messenger mActivityMessenger;
    /**
     * Each job scheduled from this instance takes the next id. A new service instance starts again
     * at 1, and scheduling an id that already exists replaces that pending job; the id of the job
     * that is running is skipped, since scheduling it would stop that job.
     */
    int jobId  = 1;
    @Override
    public void onCreate() {
        super.onCreate();
          Utilities.logI("Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
          Utilities.logI("Service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The messenger is only set when the service is started with startService. Jobs run
        // through onStartJob never pass one in.
        mActivityMessenger = intent.getParcelableExtra(MESSENGER_INTENT_KEY);
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        if(checkForDelayedPauses()){
            sendMessage(MSG_COLOR_START, params.getJobId());

            // Get the duration of work by the job, leverage persistable bundle
            long workDuration = params.getExtras().getLong(WORK_DURATION_KEY);
            // Uses a handler to delay the execution of jobFinished().
            // Once the application finishes the work for a given job, the application needs to call
            // jobFinished() to inform the JobManager that the application is finished processing the job.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendMessage(MSG_COLOR_STOP, params.getJobId());
                    // Inform the system that the work is finished.
                    jobFinished(params, false);
                }
            }, workDuration);

            // Reschedule the job
            if (jobId == params.getJobId()) jobId++;
            JobInfo.Builder builder = new JobInfo.Builder(jobId++, new ComponentName(this, MyJobService.class));

            // The values are in seconds, converted to ms: latency 5 → 5000 ms; the deadline below,
            // 10 → 10000 ms.
            String minimumLatency = "5";
            if (!TextUtils.isEmpty(minimumLatency)) {
                // Minimum latency given in seconds
                builder.setMinimumLatency(Long.valueOf(minimumLatency) * 1000);
            }

            // Set deadline, which is the maximum scheduling latency.
            // The job will be run by this deadline even if other requirements are not met.
            String deadlineJob = "10";

            if (!TextUtils.isEmpty(deadlineJob)) {
                builder.setOverrideDeadline(Long.valueOf(deadlineJob) * 1000);
            }



            // Set requirements
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
            // Waits for an idle device on an unmetered network, but the override deadline lets the
            // job run at 10 s even if these are unmet.
            builder.setRequiresDeviceIdle(true);
            builder.setRequiresCharging(false);

            // Set the persistable bundle of work duration
            PersistableBundle extras = new PersistableBundle();
            String inputDuration = "2";
            // A non-empty value always becomes "2" and an empty one "1". Here the result is 2 ×
            // 1000 = 2000 ms, which the next run reads as its workDuration.
            inputDuration = TextUtils.isEmpty(inputDuration) ? "1" : "2";
            extras.putLong(WORK_DURATION_KEY, Long.valueOf(inputDuration) * 1000);
            builder.setExtras(extras);

             Utilities.logI("Scheduling job : on start jobId : " + params.getJobId());
            JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
        }
        else
        {
            // Ends the chain: no follow-up job is scheduled on this path.
            Utilities.cancelAllJobSchedules(StrongSwanApplication.getContext(),"My Job Service");
        }

        // True if your service need to process the work (and call jobFinished when finished). False otherwise
        return true;
    }

    /**
     * Returning false tells the system not to retry this job. Continuation relies on the job
     * already scheduled in onStartJob.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        sendMessage(MSG_COLOR_STOP, params.getJobId());
         Utilities.logI("on stop job: " + params.getJobId());
        return false;
    }

    /**
     * Only logs when no activity messenger has been set; nothing is sent.
     */
    private void sendMessage(int stateCode, Object jobId) {
        if (mActivityMessenger == null) {
             Utilities.logI("Service is bound, not started");
            return;
        }
    }

    private boolean checkForDelayedPauses() {
        return true;
    }
}
