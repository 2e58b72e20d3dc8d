/*
 * Tests the watchdog built around CheckInService. They cover the receivers and the wake-up alarm
 * its start command registers, and the check loop kept in the static CheckInService.checkThread.
 * They also cover the restarts that come from boot, from the check-in job and from destroying the
 * service. Alarms are read through the shadow AlarmManager and jobs through the JobScheduler
 * system service. The loop is a real thread, so tests wait until it sleeps in TIMED_WAITING, which
 * shows a round has run, before reading the alarm it re-arms. Preferences and StandInServer router
 * settings written before the start decide what that round does.
 */
package com.fenlalin.homebound.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.fenlalin.homebound.AppTestBase;
import com.fenlalin.homebound.StoredVpn;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

/** J18: the watchdog (CheckInService, its receivers, alarm, check thread, boot and job restarts). */
public class WatchdogTest extends AppTestBase {
    /**
     * Shadow of the AlarmManager, used only to peek at the alarm that is set.
     */
    private ShadowAlarmManager alarms;
    /**
     * Real JobScheduler service; tests clear it with cancelAll and then look up pending jobs by
     * id.
     */
    private JobScheduler jobs;

    @Before
    public void setUp() throws Exception {
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        jobs = app.getSystemService(JobScheduler.class);
    }

    /** The alarm set for CheckInService; fails when none is set. */
    private ScheduledAlarm checkInAlarm() {
        // Peeks at the next alarm without consuming it, so later checks see whatever the code has
        // set since.
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("no alarm", alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(CheckInService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm;
    }

    private void awaitLoopAsleep() throws Exception {
        // The null check comes first because the field is null before the service starts and again
        // after stopCheckThread.
        await("check loop asleep", () -> CheckInService.checkThread != null
                && CheckInService.checkThread.getState() == Thread.State.TIMED_WAITING);
    }

    @Test
    public void startCommandRegistersReceiversArmsAlarmRunsLoopAndConnects() throws Exception {
        StoredVpn vpn = new StoredVpn(app);
        // These flags mark the phone as subscribed, allowed and with its router online, so the
        // first round goes on to try the VPN once the router probe fails.
        ApplicationPreferences.setSubscriptionStatus(app, true);
        ApplicationPreferences.setAccessStatus(app, true);
        ApplicationPreferences.setRouterOnlineStatus(app, true);
        ApplicationPreferences.setPrimarySsid(app, "Fenlalin-Home");
        StandInServer.setRouter("reachable", false);   // away from home

        // Taken before the start so that the alarm window below is measured from a time no later
        // than when the alarm was armed.
        long now = System.currentTimeMillis();
        Robolectric.buildService(CheckInService.class).create().startCommand(0, 1);

        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("android.hardware.usb.action.USB_STATE")));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        Thread loop = CheckInService.checkThread;
        assertTrue(loop instanceof ThreadSleep);
        awaitLoopAsleep();   // its first round re-arms the alarm too
        long trigger = checkInAlarm().getTriggerAtMs();
        // The alarm must fall 12 to 20 seconds out; with now at 1000 ms, any trigger from 13000 up
        // to but not including 21000 passes.
        assertTrue(trigger >= now + 12000 && trigger < now + 20000);
        await("VPN connected", vpn::isConnected);

        // Stopping must end the thread within the 5 s join and set the static field back to null.
        CheckInService.stopCheckThread();
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertNull(CheckInService.checkThread);
    }

    @Test
    public void screenOnAndUsbBroadcastsReachTheirReceivers() throws Exception {
        new StoredVpn(app);
        Robolectric.buildService(CheckInService.class).create().startCommand(0, 1);
        awaitLoopAsleep();
        // Jobs from the start are cleared so that job 1 found below can only have come from the
        // screen-on receiver.
        jobs.cancelAll();

        long now = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle(100);
        // A trigger under 2 s shows that the screen-on receiver replaced the 12 s or longer alarm
        // set at start.
        assertTrue(checkInAlarm().getTriggerAtMs() < now + 2000);   // re-armed with the 240 ms interval
        assertEquals(WatchdogHelper.CheckInJobService.class.getName(), jobs.getPendingJob(1).getService().getClassName());

        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
        settle(100);
        // debugThread is a private static field, so it is read by reflection; it is set while USB
        // reports connected and cleared once it reports disconnected.
        assertNotNull(ReflectionHelpers.getStaticField(CheckInService.class, "debugThread"));
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
        settle(100);
        assertNull(ReflectionHelpers.getStaticField(CheckInService.class, "debugThread"));
        assertTrue(checkInAlarm().getTriggerAtMs() >= now + 12000);   // re-armed by setWatchdogEnabled
    }

    @Test
    public void bootJobAndRestartRearmTheWatchdog() throws Exception {
        new StoredVpn(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle(100);
        assertEquals(GoBootService.class.getName(), jobs.getPendingJob(GoBootService.JOB_ID).getService().getClassName());
        assertNull(alarms.peekNextScheduledAlarm());
        // The scheduled work is not run by the test environment, so onHandleWork is called
        // directly with the boot intent.
        Robolectric.buildService(GoBootService.class).create().get().onHandleWork(new Intent(Intent.ACTION_BOOT_COMPLETED));
        awaitLoopAsleep();   // its first round re-arms the alarm too
        checkInAlarm();
        assertTrue(CheckInService.checkThread instanceof ThreadSleep);

        // The boot path starts the loop and the alarm but registers no screen-on receiver; the
        // check-in job below is what adds it.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
        WatchdogHelper.CheckInJobService job = Robolectric.buildService(WatchdogHelper.CheckInJobService.class).create().get();
        // The parameters carry job id 1, the id the receivers schedule. A true return means the
        // job goes on working after onStartJob returns.
        assertTrue(job.onStartJob(new JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null)));
        await("check-in job finished", () -> shadowOf(job).getIsJobFinished());
        // The job must finish on its own without asking to be rescheduled.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));

        // Clearing jobs first proves that the job 1 found afterwards was scheduled by the restart
        // broadcast from destroy.
        jobs.cancelAll();
        Robolectric.buildService(CheckInService.class).create().destroy();   // sends RESTART_CHECKINSERVICE
        settle(100);
        assertEquals(WatchdogHelper.CheckInJobService.class.getName(), jobs.getPendingJob(1).getService().getClassName());
    }
}
