/*
 * Each start command puts the service in the foreground with a custom-layout "CONNECTED"
 * notification. It also schedules, once, a task that after 3 seconds opens SplashActivity in a new
 * task, then stops the service and removes the notification. pendingRestartRunnable is the guard
 * shared by the scheduling code and that task: starts that arrive during the wait only re-post the
 * notification, and the task clears the guard before stopping. Tapping the notification's label
 * sends another start command to this service, which follows the same path.
 */
package com.fenlalin.homebound.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.ui.MainVPNActivity;
import com.fenlalin.homebound.ui.activities.SplashActivity;

public class StartVPNForegroundService extends Service {

    public final static String LOG_TAG = "StartVPNForegroundService";


    /**
     * Channel of the notification posted by startForegroundService; it differs from the
     * "StartVPNForegroundServiceChannel" channel.
     */
    private static final String FOREGROUND_CHANNEL_ID = "foreground_channel_id";
    private NotificationManager mNotificationManager;
    /**
     * Non-null from scheduling until the delayed task runs; while it is set, establishVpn
     * schedules nothing new.
     */
    public Runnable pendingRestartRunnable;
    private Handler restartHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A Handler created without a looper binds to the current thread's looper; onCreate runs
        // on the main thread, so the delayed task runs there too.
        restartHandler = new Handler();
        pendingRestartRunnable = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground is entered before the delay is scheduled, so the notification stays up for
        // the whole 3-second wait.
        startForegroundService();
        establishVpn(getApplicationContext());
        return super.onStartCommand(intent, flags, startId);
    }


    private void startForegroundService() {
        Utilities.logI("StartVPNForegroundService" + "startForegroundService");

        // Creates the high-importance channel that buildNotification names; the notification
        // posted below goes to the channel prepareNotification creates.
        createNotificationChannel();
        Notification notification = prepareNotification();
        // startForeground needs a non-zero id; re-posting under the same id replaces the
        // notification instead of adding one.
        startForeground(10805, notification); // put the service into the foreground
    }

    private void establishVpn(Context context) {
        Utilities.logI("StartVPNForegroundService" + "establishVPN");
        // For example, two start commands 1 second apart give a single splash launch, 3 seconds
        // after the first.
        if (pendingRestartRunnable != null) {
            Utilities.logI("StartVPNForegroundService" + "establishVPN mPendingRestartRunnable not null");
            return;
        }
        pendingRestartRunnable = new ReestablishVpnRunnable(this, context);
        restartHandler.postDelayed(pendingRestartRunnable, 3000);
    }

    class ReestablishVpnRunnable implements Runnable {

        final StartVPNForegroundService service;
        final Context context;

        ReestablishVpnRunnable(StartVPNForegroundService service, Context context) {
            this.service = service;
            this.context = context;
        }

        @Override
        public void run() {
            Utilities.logI("StartVPNForegroundService" + "reestablishVPN run(), Re-establishing VPN now");
            Intent splashIntent = new Intent();
            splashIntent.setClass(context, SplashActivity.class);
            // The context is not an activity, so startActivity must open a new task.
            splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(splashIntent);
            // Cleared before stopping so any later start command can schedule again.
            service.pendingRestartRunnable = null;
            service.stopForegroundService();
        }
    }

    public void stopForegroundService() {
        Utilities.logI("StartVPNForegroundService" + "stopForegroundService");
        // stop foreground service and remove the notification
        stopForeground(true);
        // stop the foreground service
        stopSelf();
    }

    /**
     * Notification.Builder with a channel id exists only on API 26+. The channel id matches the
     * one created in createNotificationChannel.
     */
    private Notification buildNotification(Context context) {
        Intent notificationIntent = new Intent(this, MainVPNActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int color = context.getResources().getColor(R.color.fenlalin_orange);
        String title = getString(R.string.app_name);
        String message = getString(R.string.vpn_connected);

        // make the notification
        return new Notification.Builder(this, "StartVPNForegroundServiceChannel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(color)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_HIGH)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .build();
    }


    private Notification prepareNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel is created once; later calls find it and reuse its stored settings.
            if (mNotificationManager.getNotificationChannel(FOREGROUND_CHANNEL_ID) == null) {
                CharSequence name = getString(R.string.vpn_connected);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(FOREGROUND_CHANNEL_ID, name, importance);
                channel.enableVibration(false);
                mNotificationManager.createNotificationChannel(channel);
            }

        }

        Intent notificationIntent = new Intent(this, MainVPNActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A start command for this service; as onStartCommand shows, it re-posts the notification
        // and schedules a splash launch only if none is pending.
        Intent closeServiceIntent = new Intent(this, StartVPNForegroundService.class);
        PendingIntent pendingCloseIntent = PendingIntent.getService(this, 0, closeServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.main);

        contentView.setOnClickPendingIntent(R.id.lblWiFiState, pendingCloseIntent);

        contentView.setTextViewText(R.id.lblWiFiState, "CONNECTED");
        // Notification Builder init
        NotificationCompat.Builder notificationBuilder;

        // A builder without a channel id is only valid below API 26, where channels do not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(this,
                    FOREGROUND_CHANNEL_ID);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }

        // Ongoing keeps the user from swiping the notification away, and only-alert-once stops
        // re-posts under the same id from sounding again.
        notificationBuilder
                .setContent(contentView)
                .setCategory("service")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setAutoCancel(true)
                .setContentIntent(pendingNotificationIntent);
        // Shows the full notification on the lock screen; the constant exists from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        // build notification
        return notificationBuilder.build();
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not change its importance, so
            // repeated starts keep the first settings.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            CharSequence name = getString(R.string.app_name);
            String channelID = "StartVPNForegroundServiceChannel";


            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelID, name, importance);

            notificationManager.createNotificationChannel(channel);
        }
    }

}
