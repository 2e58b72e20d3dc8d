/*
 * Stand-in for com.zendesk.util.StringUtils of the Zendesk support SDK.
 */
package com.zendesk.util;

public class StringUtils {
    /**
     * True when the text is not null and holds something other than white space.
     */
    public static boolean hasLength(String text) {
        return text != null && text.trim().length() > 0;
    }
}
