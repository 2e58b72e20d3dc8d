/*
 * Keeps a periodic check-in running and decides whether the VPN should be up. startWatchdog first
 * runs checkAndConnectToVPN, which broadcasts whether the phone is on a stored home SSID and
 * starts a background status refresh. It then disconnects or starts a network check for the first
 * stored profile, or tears the VPN down. Next it rebuilds the shared static PendingIntent for
 * CheckInService, schedules it as an exact wake-up alarm, enables the boot receiver and starts the
 * check thread. When arming is off, the alarm is cancelled and the thread stopped. A JobScheduler
 * job runs CheckInJobTask through the nested JobService once any network is available.
 */
package com.fenlalin.homebound.logic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.fenlalin.homebound.data.VpnProfile;
import com.fenlalin.homebound.data.VpnProfileDataSource;
import com.fenlalin.homebound.fcm.MyFirebaseMessagingService;
import com.fenlalin.homebound.tasks.CheckFenlalinNetworkTask;
import com.fenlalin.homebound.tasks.GetHomeboundEssentialStatus;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.homebound.utils.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.strongswan.android.logic.StrongSwanApplication;

public class WatchdogHelper {
    public static final String className = "WatchdogHelper  ";
    /**
     * Shared across calls: setAlarmIntent cancels the old instance before replacing it, and
     * startWatchdog arms and cancels this same object.
     */
    private static PendingIntent sAlarmIntent = null;
    /**
     * Reset to 0 each time the heartbeat alarm is armed.
     */
    public static int mRetryCount;


    public static void handleNotRegistered(Context context) {
        Utilities.logI(className + "handleNotRegistered");
        Utilities.logI(className + "handleNotRegistered stop vpn");
        Utilities.logI(className + "handleNotRegistered disable checkin alarms");
        // Delegates with the check-in job requested; because that overload always uses the 12000
        // ms interval, the alarm is armed and the job scheduled.
        startWatchdog(context, false, true, "WatchdogHelper handleNotRegistered");
    }

    /**
     * Registers the USB, screen and connectivity receivers before arming the watchdog; the return
     * value is always 1.
     */
    public static int initWatchdog(Context context) {
        Utilities.logI(className + "init method");

        CheckInService.registerUSBReceiver(context, true);
        CheckInService.registerScreenEventReceiver(context, true);
        CheckInService.registerConnectivityEventReceiver(context, true);
        startWatchdog(context, true,false, "WatchdogHelper initWatchdog ");
        return 1;
    }

    public static void setAlarmIntent(Context context) {
        if (sAlarmIntent != null) {
            AlarmManager nextAlarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            nextAlarmMgr.cancel(sAlarmIntent);
        }
        Intent checkInIntent = new Intent();
        checkInIntent.setClass(context, CheckInService.class);
        // A fixed request code of 62 with an equal intent makes the system return the same
        // PendingIntent, with FLAG_UPDATE_CURRENT refreshing its extras.
        sAlarmIntent = PendingIntent.getService(context, 62, checkInIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void startCheckInTask(Context context) {
        Utilities.logI(className + "startCheckInTask");
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            // Fixed job ID 1, so scheduling again replaces any pending check-in job instead of
            // adding another.
            JobInfo job = new JobInfo.Builder(1, new ComponentName(context, CheckInJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY) // requires any network connection
                    .build();

            jobScheduler.schedule(job);
            Utilities.logI(className + "startCheckInTask scheduled job");

        } else {
            Utilities.logI(className + "startCheckInTask null JobScheduler");
        }
    }

    public static void setWatchdogEnabled(Context context, boolean enable) {
        Utilities.logI(className + "startWatchdog enable?=" + enable);
        startWatchdog(context, enable, false, "WatchdogHelper setWatchdogEnabled ");
    }

    public static void startWatchdog(Context context, boolean doubleCheck,boolean restartCheckInService, String source) {
        checkAndConnectToVPN("startWatchdog " + source + "  ");
        setAlarmIntent(context);
        // Always passes 12000 ms, so armHeartbeat below is true whatever doubleCheck is;
        // doubleCheck then only changes the logged enable value.
        startWatchdog(context, doubleCheck, 12000L, restartCheckInService);
    }

    public static class CheckInJobService extends JobService {
        @Override
        public boolean onStartJob(JobParameters params) {

            Utilities.logI(className + "CheckInJobService onStartJob");

            new CheckInJobTask(getApplicationContext(), new CheckInJobCallback(this,params)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Returning true tells JobScheduler the work continues on the AsyncTask thread pool
            // after this method returns.
            return true;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            Utilities.logI(className + "onStopJob");
            // Returning false asks JobScheduler not to reschedule a job stopped early.
            return false;
        }
    }

    public static void startWatchdog(Context context, boolean enable, long interval, boolean startCheckInService) {
        Utilities.logI(className + "startWatchdog enable=" + enable + ", interval=" + interval);

        ComponentName cn = new ComponentName(context, GoBootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(cn,
                (enable || interval == 12000L) ?
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        // Example: enable=false with interval 12000 still gives true; enable=false with 60000
        // gives false, disabling the boot receiver and cancelling the alarm below.
        boolean armHeartbeat = (enable || interval == 12000L);

        AlarmManager nextAlarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (nextAlarmMgr == null) {
            Utilities.logI(className + "startWatchdog alarmMgr null!");
            return;
        }

        try {
            // AlarmManager.cancel throws on a null PendingIntent; the catch builds one so the
            // arming step has an intent to schedule.
            nextAlarmMgr.cancel(sAlarmIntent);
        } catch (NullPointerException nullPointerE){
            Utilities.logI(className + "Null sAlarmIntent: " + nullPointerE.getMessage());
            setAlarmIntent(context);
        }

        if (armHeartbeat) {
            mRetryCount = 0;
            // RTC_WAKEUP takes wall-clock milliseconds, so with 12000 the CheckInService alarm
            // fires about 12 seconds from now and wakes the device.
            long triggerTime = System.currentTimeMillis() + interval;
            if (sAlarmIntent == null) {
                Utilities.logI(className + "startWatchdog sAlarmIntent Null");
            }
            // From Android M, setExactAndAllowWhileIdle lets the alarm fire during Doze; older
            // versions use setExact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                nextAlarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, sAlarmIntent);
            } else {
                nextAlarmMgr.setExact(AlarmManager.RTC_WAKEUP, triggerTime, sAlarmIntent);
            }
            AlarmManager.AlarmClockInfo nextAlarmClock = nextAlarmMgr.getNextAlarmClock();
            if (nextAlarmClock != null) {
                Utilities.logI(className + "startWatchdog triggerTime" + nextAlarmClock.getTriggerTime());
            }

        CheckInService.startCheckThread(context);
        } else if (sAlarmIntent != null) {
            nextAlarmMgr.cancel(sAlarmIntent);
            CheckInService.stopCheckThread();
        }
        // The job is scheduled only when the alarm was armed and the caller asked for it.
        if (armHeartbeat && startCheckInService) {
            Utilities.logI(className + "startWatchdog startService now");
            startCheckInTask(context);
        }
    }

    public static void checkAndConnectToVPN(String source) {
        Utilities.printAllStatusTexts(source);
        if(Utilities.haveInternet(StrongSwanApplication.getContext())) {
            // Blank preferences are skipped, so the list holds up to three home SSIDs and may be
            // empty.
            ArrayList<String> wifiNamesList = new ArrayList<>();
            if (!ApplicationPreferences.getPrimarySsid(StrongSwanApplication.getContext()).equals(""))
                wifiNamesList.add(ApplicationPreferences.getPrimarySsid(StrongSwanApplication.getContext()));
            if (!ApplicationPreferences.getGuestSsid(StrongSwanApplication.getContext()).equals(""))
                wifiNamesList.add(ApplicationPreferences.getGuestSsid(StrongSwanApplication.getContext()));
            if (!ApplicationPreferences.getPrimary5GHzSsid(StrongSwanApplication.getContext()).equals(""))
                wifiNamesList.add(ApplicationPreferences.getPrimary5GHzSsid(StrongSwanApplication.getContext()));
            Intent i = new Intent("LocalIP.DataReceiver");
            // True selects the "Same" broadcast, false the "Other" one; failures while sending are
            // ignored.
            boolean result = Utilities.connectedToFenlalinWifi(StrongSwanApplication.getContext(), wifiNamesList);
            try {
                if (result) {
                    i.putExtra("notification", "showmac");
                    i.putExtra("type", "Same");
                    StrongSwanApplication.getContext().sendBroadcast(i);
                } else {

                    i.putExtra("notification", "showmac");
                    i.putExtra("type", "Other");
                    StrongSwanApplication.getContext().sendBroadcast(i);
                }
            } catch (Exception ex) {
            }

            //get the latest status from server

            try {
                // The status fetch runs on its own thread without being awaited, so the checks
                // below read the preference values stored before it finishes.
                ExecutorService executorstatus = Executors.newSingleThreadExecutor();
                executorstatus.submit(new GetHomeboundEssentialStatus(StrongSwanApplication.getContext(), false));
                executorstatus.shutdown();
            } catch (Exception ex) {

            }
            //Here we have to check subscription, access and router status
            if (ApplicationPreferences.getSubscriptionStatus(StrongSwanApplication.getContext()) && ApplicationPreferences.getAccessStatus(StrongSwanApplication.getContext()) && ApplicationPreferences.getRouterOnlineStatus(StrongSwanApplication.getContext())) {

                // Reached only when the stored subscription, access and router-online flags are
                // all true; otherwise the VPN is deleted and disconnected.
                try {
                    VpnProfileDataSource dataSource = new VpnProfileDataSource(StrongSwanApplication.getContext());
                    dataSource.open();
                    List<VpnProfile> allVPNProfiles = dataSource.getAllVpnProfiles();
                    dataSource.close();
                    // Only the first stored profile is used for both the disconnect and the
                    // network check.
                    if (allVPNProfiles.size() > 0) {
                        Utilities.logI("VPN Profile Name WatchdogHelper : " + allVPNProfiles.get(0).getName());

                        if (wifiNamesList.size() == 0) {
                            //no home network SSIDs are known, so the VPN gets disconnected
                            new VpnProfileControl().execute(StrongSwanApplication.getContext(), VpnProfileControl.DISCONNECT, allVPNProfiles.get(0).getUUID().toString());

                        } else if (!Utilities.connectedToFenlalinWifi(StrongSwanApplication.getContext(), wifiNamesList)){

                            // Off the home networks, CheckFenlalinNetworkTask is given the profile
                            // UUID to check the network in the background.
                            ExecutorService executorService = Executors.newSingleThreadExecutor();
                            executorService.submit(new CheckFenlalinNetworkTask(StrongSwanApplication.getContext(), allVPNProfiles.get(0).getUUID().toString()));
                            executorService.shutdown();

                        }
                    }
                } catch (Exception ex) {
                    Utilities.logErrors("in FCM checkAndConnectToVPN : " + ex.getLocalizedMessage());
                }
            } else {
                MyFirebaseMessagingService.deleteAndDisconnectVPN();
            }
            } else{
                // Here the case is no internet
                try {
                    // Without internet a "No" broadcast is sent and the VPN is torn down, the same
                    // as when any of the three status flags is false.
                    Intent i = new Intent("LocalIP.DataReceiver");
                    i.putExtra("notification", "showmac");
                    i.putExtra("type","No");
                    StrongSwanApplication.getContext().sendBroadcast(i);
                } catch (Exception ex) {
                }
                MyFirebaseMessagingService.deleteAndDisconnectVPN();
            }

    }


}
