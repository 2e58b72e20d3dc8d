package com.fenlalin.homebound.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every value lives in the private preferences file "key", which logout clears as a whole, except
 * the current screen and the 104 message: they live in "screen", because OkHttpHelper reads them
 * on error 104 after it has started clearing "key".
 * Strings default to "", booleans to false (but Log to true) and longs to 0. Storing a null
 * string removes the entry, so it reads back as "".
 */
public class ApplicationPreferences {
    static final String PREFS_NAME = "key";
    static final String SCREEN_PREFS_NAME = "screen";

    static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static String getString(Context context, String key) {
        return getPrefs(context).getString(key, "");
    }

    static void setString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    static boolean getBoolean(Context context, String key) {
        return getPrefs(context).getBoolean(key, false);
    }

    static void setBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    static long getLong(Context context, String key) {
        return getPrefs(context).getLong(key, 0);
    }

    static void setLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    public static String getDeviceID(Context context) {
        return getString(context, "DeviceID");
    }

    public static void setDeviceID(Context context, String value) {
        setString(context, "DeviceID", value);
    }

    public static String getToken(Context context) {
        return getString(context, "Token");
    }

    public static void setToken(Context context, String value) {
        setString(context, "Token", value);
    }

    public static String getUniqueRequestCode(Context context) {
        return getString(context, "UniqueRequestCode");
    }

    public static void setUniqueRequestCode(Context context, String value) {
        setString(context, "UniqueRequestCode", value);
    }

    public static String getFCMDeviceToken(Context context) {
        return getString(context, "FCMDeviceToken");
    }

    public static void setFCMDeviceToken(Context context, String value) {
        setString(context, "FCMDeviceToken", value);
    }

    public static String getMobileMAC(Context context) {
        return getString(context, "MobileMAC");
    }

    public static void setMobileMAC(Context context, String value) {
        setString(context, "MobileMAC", value);
    }

    public static String getQrCode(Context context) {
        return getString(context, "QrCode");
    }

    public static void setQrCode(Context context, String value) {
        setString(context, "QrCode", value);
    }

    public static String getUserName(Context context) {
        return getString(context, "UserName");
    }

    public static void setUserName(Context context, String value) {
        setString(context, "UserName", value);
    }

    public static String getPassword(Context context) {
        return getString(context, "Password");
    }

    public static void setPassword(Context context, String value) {
        setString(context, "Password", value);
    }

    public static String getGatewayIp(Context context) {
        return getString(context, "GatewayIp");
    }

    public static void setGatewayIp(Context context, String value) {
        setString(context, "GatewayIp", value);
    }

    public static String getVPNLocalIp(Context context) {
        return getString(context, "VPNLocalIp");
    }

    public static void setVPNLocalIp(Context context, String value) {
        setString(context, "VPNLocalIp", value);
    }

    public static String getPrimarySsid(Context context) {
        return getString(context, "PrimarySsid");
    }

    public static void setPrimarySsid(Context context, String value) {
        setString(context, "PrimarySsid", value);
    }

    public static String getGuestSsid(Context context) {
        return getString(context, "GuestSsid");
    }

    public static void setGuestSsid(Context context, String value) {
        setString(context, "GuestSsid", value);
    }

    public static String getPrimary5GHzSsid(Context context) {
        return getString(context, "Primary5GHzSsid");
    }

    public static void setPrimary5GHzSsid(Context context, String value) {
        setString(context, "Primary5GHzSsid", value);
    }

    public static String getThingsSsid(Context context) {
        return getString(context, "ThingsSsid");
    }

    public static void setThingsSsid(Context context, String value) {
        setString(context, "ThingsSsid", value);
    }

    public static String getcustom_error_code(Context context) {
        return context.getSharedPreferences(SCREEN_PREFS_NAME, Context.MODE_PRIVATE).getString("custom_error_code", "");
    }

    public static void setcustom_error_code(Context context, String value) {
        context.getSharedPreferences(SCREEN_PREFS_NAME, Context.MODE_PRIVATE).edit().putString("custom_error_code", value).apply();
    }

    public static String getCurrentActivity(Context context) {
        return context.getSharedPreferences(SCREEN_PREFS_NAME, Context.MODE_PRIVATE).getString("CurrentActivity", "");
    }

    public static void setCurrentActivity(Context context, String value) {
        context.getSharedPreferences(SCREEN_PREFS_NAME, Context.MODE_PRIVATE).edit().putString("CurrentActivity", value).apply();
    }

    public static void setUserId(Context context, String value) {
        setString(context, "UserId", value);
    }

    public static void setSoftwareVersion(Context context, String value) {
        setString(context, "SoftwareVersion", value);
    }

    public static boolean getSubscriptionStatus(Context context) {
        return getBoolean(context, "SubscriptionStatus");
    }

    public static void setSubscriptionStatus(Context context, boolean value) {
        setBoolean(context, "SubscriptionStatus", value);
    }

    public static boolean getAccessStatus(Context context) {
        return getBoolean(context, "AccessStatus");
    }

    public static void setAccessStatus(Context context, boolean value) {
        setBoolean(context, "AccessStatus", value);
    }

    public static boolean getRouterOnlineStatus(Context context) {
        return getBoolean(context, "RouterOnlineStatus");
    }

    public static void setRouterOnlineStatus(Context context, boolean value) {
        setBoolean(context, "RouterOnlineStatus", value);
    }

    public static boolean getAppDeletePrevention(Context context) {
        return getBoolean(context, "AppDeletePrevention");
    }

    public static void setAppDeletePrevention(Context context, boolean value) {
        setBoolean(context, "AppDeletePrevention", value);
    }

    /**
     * Read by Utilities before every line is written to the log file. On unless turned off: every
     * wipe turns it straight back on.
     */
    public static boolean getLog(Context context) {
        return getPrefs(context).getBoolean("Log", true);
    }

    public static void setLog(Context context, boolean value) {
        setBoolean(context, "Log", value);
    }

    public static void setSendVPNServerDetailsTask(Context context, boolean value) {
        setBoolean(context, "SendVPNServerDetailsTask", value);
    }

    public static long getHomeboundEssentialsTaskTime(Context context) {
        return getLong(context, "HomeboundEssentialsTaskTime");
    }

    public static void setHomeboundEssentialsTaskTime(Context context, long value) {
        setLong(context, "HomeboundEssentialsTaskTime", value);
    }

    public static long getServerDetailsFetchLastTime(Context context) {
        return getLong(context, "ServerDetailsFetchLastTime");
    }

    public static void setServerDetailsFetchLastTime(Context context, long value) {
        setLong(context, "ServerDetailsFetchLastTime", value);
    }
}
