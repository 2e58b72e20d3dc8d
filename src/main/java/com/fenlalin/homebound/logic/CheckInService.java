package com.fenlalin.homebound.logic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;

import com.fenlalin.homebound.utils.Utilities;

/**
 * Hosts the watchdog. Each receiver is a single static instance, so every register call can first
 * unregister that same object.
 */
public class CheckInService extends Service {
    private static Thread debugThread;
    private static BroadcastReceiver usb_State_Receiver = new USB_STATE_Receiver();
    private static BroadcastReceiver screenONOFFReceiver =  new ScreenONOFFReceiver();
    private static BroadcastReceiver connectivityChangeReceiver =  new ConnectivityChangeReceiver();


    public static final String className = "CheckInService  ";
    public static Thread checkThread = null;

    /**
     * interrupt() only signals the thread and leaves checkThread set. A ThreadSleep run clears the
     * field itself when its loop ends.
     */
    public static void stopCheckThread() {
        if (checkThread != null && !checkThread.isInterrupted()) {
            checkThread.interrupt();
        } else {
            Utilities.logI("CheckInService   stopCheckInThread thread null/stopped");
        }
    }

    public static void stopDebugThread() {
        if (debugThread != null && !debugThread.isInterrupted()) {
            // Cleared here so startDebugThread can start a new thread.
            debugThread.interrupt(); debugThread = null;
        } else Utilities.logI("CheckInService  stopDebugChecker thread already stopped/stopping");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Utilities.logI(className + "onBind");
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Utilities.logI(className + "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        // The watchdog is rescheduled on create, destroy and task removal, so a stopped service
        // has a path back.
        WatchdogHelper.startWatchdog(getApplicationContext(),true,false,"CheckInService onCreate ");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Utilities.logI(className + "onDestroy");
        //initiate restart
        sendBroadcast( new Intent("RESTART_CHECKINSERVICE"));
        WatchdogHelper.startWatchdog(getApplicationContext(),true,false,"CheckInService onDestroy ");
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Utilities.logI(className + "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent) {
        Utilities.logI(className + "onRebind");
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utilities.logI(className + "CheckInService onStartCommand");
        // The returned start mode comes from initWatchdog and tells the system what to do after it
        // kills the service.
        return WatchdogHelper.initWatchdog(getApplicationContext());
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Utilities.logI(className + "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
        //initiate restart
        sendBroadcast(new Intent("RESTART_CHECKINSERVICE") );
        WatchdogHelper.startWatchdog(getApplicationContext(),true,false,"CheckInService onTaskRemoved ");
    }

    @Override
    public void onTrimMemory(int level) {
        Utilities.logI(className + "onTrimMemory");
        super.onTrimMemory(level);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Utilities.logI(className + "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Registering the same receiver twice would deliver each broadcast twice, so it is
     * unregistered first. IllegalArgumentException only means it wasn't registered, and false just
     * unregisters.
     */
    public static void registerScreenEventReceiver(Context context, boolean state) {
        Utilities.logI("CheckInService  registerScreenEventReceiver");

        Utilities.logI(className + "registerScreenEventReceiver " + state);

        try {
            context.unregisterReceiver(screenONOFFReceiver);
        } catch (IllegalArgumentException e) {
            Utilities.logI("CheckInService  registerScreenEventReceiver: not registered");
        }
        if (state) {
            // register the system intent broadcast for screen on off
            IntentFilter screenChangeFilter = new IntentFilter();
            // Screen on/off broadcasts reach only receivers registered at runtime, not ones
            // declared in the manifest.
            screenChangeFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenChangeFilter.addAction(Intent.ACTION_SCREEN_OFF);

            context.registerReceiver(screenONOFFReceiver, screenChangeFilter);
            Utilities.logI("CheckInService  registerScreenEventReceiver: registered");
        }
    }

    public static void registerConnectivityEventReceiver(Context context, boolean state) {
        // Below Android O this method does nothing, for either value of state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Utilities.logI(className + "registerConnectivityEventReceiver " + state);

            try {
                context.unregisterReceiver(connectivityChangeReceiver);
            } catch (IllegalArgumentException e) {

                Utilities.logI("CheckInService  registerConnectivityEventReceiver: not registered");
            }
            if (state) {
                // register the system intent broadcast for connectivity changes
                IntentFilter connectivityFilter = new IntentFilter();
                connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

                context.registerReceiver(connectivityChangeReceiver, connectivityFilter);

                Utilities.logI("CheckInService  registerConnectivityEventReceiver: registered");
            }
        }
    }

    public static void startCheckThread(Context context) {
        // if thread is not running, create a new thread and start it
        if (checkThread != null) {
            return;
        }
        checkThread = new ThreadSleep(context);
        checkThread.start();
    }

    public static void startDebugThread(final Context context) {
        if (debugThread != null) {
            Utilities.logI("CheckInService  startDebugChecker thread already running");
            return;
        }
        debugThread = new Thread();
        debugThread.start();
    }

    public static void registerUSBReceiver(Context context, boolean state) {
        Utilities.logI(className + "registerUSBReceiver " + state);
        try {
            context.unregisterReceiver(usb_State_Receiver); // unregister receiver first to avoid duplicates
        } catch (IllegalArgumentException iae) {
            Utilities.logI("CheckInService  registerUSBReceiver: not registered");
        }
        // false only unregisters.
        if (state) {
            // register the system intent broadcast for usb insertion and removal
            IntentFilter usbFilter = new IntentFilter();
            usbFilter.addAction("android.hardware.usb.action.USB_STATE");

            context.registerReceiver(usb_State_Receiver, usbFilter);
            Utilities.logI("CheckInService  registerUSBReceiver: registered");
        }
    }
}
