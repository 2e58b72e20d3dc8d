/*
 * Stand-in for com.zendesk.util.FileUtils of the Zendesk support SDK.
 */
package com.zendesk.util;

import java.util.Locale;

public class FileUtils {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

    /**
     * A size in bytes as text in steps of 1024, e.g. 512 gives "512 B" and 8192000000 gives
     * "7.6 GB".
     */
    public static String humanReadableFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " " + UNITS[0];
        }
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, UNITS[unit]);
    }
}
