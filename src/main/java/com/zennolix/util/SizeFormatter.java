/*
 * Turns a positive byte count into a readable size in powers of 1024.
 */
package com.zennolix.util;

import java.text.DecimalFormat;

public class SizeFormatter {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Formats a size in bytes, such as "12.4 MB". A size of 0 or less is unknown and gives null.
     */
    public static String format(long size) {
        if (size <= 0) {
            return null;
        }
        // The unit is the whole part of the log to base 1024: 13,002,342 bytes gives 2.37, so unit
        // 2, and dividing by 1,048,576 gives "12.4 MB".
        int unit = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, unit)) + " " + UNITS[unit];
    }
}
