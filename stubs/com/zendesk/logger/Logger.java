/*
 * Stand-in for com.zendesk.logger.Logger of the Zendesk support SDK (not served by any registry
 * here). The app only switches the SDK's logging on; the stand-in keeps that switch.
 */
package com.zendesk.logger;

public class Logger {
    private static boolean loggable = false;

    public static void setLoggable(boolean loggable) {
        Logger.loggable = loggable;
    }
}
