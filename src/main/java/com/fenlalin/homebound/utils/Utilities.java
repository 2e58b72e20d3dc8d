package com.fenlalin.homebound.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.data.VpnProfile;
import com.fenlalin.homebound.data.VpnType;

import java.io.File;
import java.io.FileWriter;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.strongswan.android.logic.StrongSwanApplication;

/**
 * Static helpers shared by the whole app: logging, alerts, network checks and the VPN profile.
 */
public class Utilities {
    static final String TAG = "Homebound";
    /**
     * Back taps closer together than this are ignored by canEnableBackPress.
     */
    static final long BACK_PRESS_INTERVAL = 1000;

    /** Fonts loaded by the custom text views, keyed by asset path. */
    public static Map<String, Typeface> sTypeFaces = new Hashtable<>();
    /** Log file name, in getFilesDir() on SDK 30 and later, else under logFilePath. */
    public static String logFileName = "homebound_log.txt";
    /** Folder of the log file below the external storage root, used before SDK 30. */
    public static String logFilePath = "Homebound";

    public static void logI(String message) {
        Log.i(TAG, message);
        writeToLogFile("I", message);
    }

    public static void logV(String message) {
        Log.v(TAG, message);
        writeToLogFile("V", message);
    }

    public static void logErrors(String message) {
        Log.e(TAG, message);
        writeToLogFile("E", message);
    }

    public static void logEwithoutLogStore(String message) {
        Log.e(TAG, message);
    }

    /**
     * Appends one timestamped line while the log preference is on. A failure to write is only
     * reported to logcat.
     */
    static synchronized void writeToLogFile(String level, String message) {
        try {
            Context context = StrongSwanApplication.getContext();
            if (!ApplicationPreferences.getLog(context)) {
                return;
            }
            File file;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                file = new File(context.getFilesDir(), logFileName);
            } else {
                File logPath = new File(Environment.getExternalStorageDirectory(), logFilePath);
                logPath.mkdirs();
                file = new File(logPath, logFileName);
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            FileWriter writer = new FileWriter(file, true);
            writer.write(time + " " + level + " " + message + "\n");
            writer.close();
        } catch (Exception e) {
            Log.e(TAG, "writing the log file failed : " + e.getLocalizedMessage());
        }
    }

    public static void printAllStatusTexts(String caller) {
        Context context = StrongSwanApplication.getContext();
        logI(caller + " SubscriptionStatus : " + ApplicationPreferences.getSubscriptionStatus(context)
                + " AccessStatus : " + ApplicationPreferences.getAccessStatus(context)
                + " RouterOnlineStatus : " + ApplicationPreferences.getRouterOnlineStatus(context)
                + " PrimarySsid : " + ApplicationPreferences.getPrimarySsid(context)
                + " GuestSsid : " + ApplicationPreferences.getGuestSsid(context)
                + " Primary5GHzSsid : " + ApplicationPreferences.getPrimary5GHzSsid(context)
                + " ThingsSsid : " + ApplicationPreferences.getThingsSsid(context));
    }

    /**
     * Shows a one-button alert on the UI thread, so it may be called from any thread. Only an
     * activity that is not finishing can host the dialog; any other context gets a toast.
     */
    public static void showAlert(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (context instanceof Activity && !((Activity) context).isFinishing()) {
                    new AlertDialog.Builder(context)
                            .setTitle(context.getResources().getString(R.string.alert_header))
                            .setMessage(message)
                            .setPositiveButton(context.getResources().getString(R.string.ok), null)
                            .show();
                } else {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showActivity(Activity activity, Class<?> activityClass) {
        activity.startActivity(new Intent(activity, activityClass));
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * True when the active network is connected. Logs when it is not.
     */
    public static boolean haveInternet(Context context) {
        boolean connected = haveInternetOnlyCheck(context);
        if (!connected) {
            logI("No internet connection");
        }
        return connected;
    }

    public static boolean haveInternetOnlyCheck(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean ValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True when more than BACK_PRESS_INTERVAL ms have passed since the last accepted press.
     */
    public static boolean canEnableBackPress(long lastPressed, long now) {
        return now - lastPressed > BACK_PRESS_INTERVAL;
    }

    /**
     * A server message about an invalid or expired token becomes a text the user can act on; any
     * other message is returned unchanged.
     */
    public static String checkForTokenInvalidMsg(String message) {
        String lower = message.toLowerCase(Locale.US);
        if (lower.contains("token") && (lower.contains("invalid") || lower.contains("expired"))) {
            return "Your session has expired. Please try again or contact customer support.";
        }
        return message;
    }

    /**
     * True when one of this app's accessibility services is enabled in the system settings.
     */
    public static boolean checkAccessibilityService() {
        Context context = StrongSwanApplication.getContext();
        String enabledServices = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        return enabledServices != null && enabledServices.contains(context.getPackageName() + "/");
    }

    /**
     * The SSID of the current Wi-Fi without the quotes WifiManager adds, or "" when there is none.
     */
    public static String getCurrentSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null || wifiInfo.getSSID() == null || wifiInfo.getSSID().equals("<unknown ssid>")) {
            return "";
        }
        String ssid = wifiInfo.getSSID();
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static boolean connectedToFenlalinWifi(Context context, ArrayList<String> ssids) {
        return ssids.contains(getCurrentSsid(context));
    }

    /**
     * This phone's Wi-Fi MAC (wlan0) as "AA:BB:CC:DD:EE:FF", or "" when it cannot be read.
     */
    public static String getMacAddr() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] macBytes = networkInterface.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }
                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    if (mac.length() > 0) {
                        mac.append(":");
                    }
                    mac.append(String.format(Locale.US, "%02X", b));
                }
                return mac.toString();
            }
        } catch (Exception e) {
            logErrors("getMacAddr : " + e.getLocalizedMessage());
        }
        return "";
    }

    public static void cancelAllJobSchedules(Context context, String caller) {
        logI("cancelAllJobSchedules called from " + caller);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancelAll();
    }

    /**
     * A user-and-password profile with a new UUID, built from the user name, password and gateway
     * stored in the preferences.
     */
    public static VpnProfile updateProfileData(Context context) {
        VpnProfile profile = new VpnProfile();
        profile.setName(context.getResources().getString(R.string.app_name));
        profile.setGateway(ApplicationPreferences.getGatewayIp(context));
        profile.setUsername(ApplicationPreferences.getUserName(context));
        profile.setPassword(ApplicationPreferences.getPassword(context));
        profile.setVpnType(VpnType.IKEV2_EAP);
        profile.setUUID(UUID.randomUUID());
        return profile;
    }
}
