/*
 * Calls MyJobService.onStartJob directly with hand-built JobParameters and checks two effects. The
 * first is the next job placed in the JobScheduler. The second is the current job finishing once
 * its work time has passed on the main looper, whose clock the test steps by hand.
 */
package com.fenlalin.homebound.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.Looper;
import android.os.PersistableBundle;

import com.fenlalin.homebound.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** J25: each MyJobService run schedules the next job of the chain and finishes after its work time. */
public class JobChainTest extends AppTestBase {
    private static JobParameters params(int id, long workMillis) {
        PersistableBundle extras = new PersistableBundle();
        extras.putLong(MyJobService.WORK_DURATION_KEY, workMillis);
        // Only the job id and the extras holding the work time matter here; every other argument
        // is null, zero or false.
        return new JobParameters(null, null, id, extras, null, null, 0, false, false, false, null, null, null);
    }

    @Test
    public void startJobSchedulesTheNextJob() {
        MyJobService service = Robolectric.buildService(MyJobService.class).create().get();
        // In JobService, true means work goes on after onStartJob returns and the job is finished
        // later, which the end of the test checks.
        assertTrue(service.onStartJob(params(7, 1000)));

        // This job has id 7, yet the next one is looked up under id 1. Its expected settings are
        // fixed: 5000 ms minimum latency, a 10000 ms deadline, an unmetered network, device idle,
        // and a work time of 2000 ms where this run had 1000.
        JobInfo next = app.getSystemService(JobScheduler.class).getPendingJob(1);
        assertEquals(MyJobService.class.getName(), next.getService().getClassName());
        assertEquals(5000, next.getMinLatencyMillis());
        assertEquals(10000, next.getMaxExecutionDelayMillis());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, next.getNetworkType());
        assertTrue(next.isRequireDeviceIdle());
        assertEquals(2000, next.getExtras().getLong(MyJobService.WORK_DURATION_KEY));

        // 999 ms leaves the job running, and one more millisecond reaches the 1000 ms passed in.
        // At that point the job should finish without asking to be rescheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(shadowOf(service).getIsJobFinished());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
    }
}
