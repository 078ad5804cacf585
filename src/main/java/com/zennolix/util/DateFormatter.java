/*
 * Formats an epoch-millisecond time with a new SimpleDateFormat on each call, in the default
 * locale and time zone, so no formatter instance is shared.
 */
package com.zennolix.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    /**
     * Formats a time in milliseconds with a SimpleDateFormat pattern, such as "MMM dd, yyyy".
     */
    public static String format(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }
}
