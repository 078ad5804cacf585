/*
 * Decides, from Build.MANUFACTURER alone, which system settings screen to open for fingerprint
 * enrolment.
 */
package com.zennolix.util;

import android.os.Build;

/**
 * Picks the system screen where the user enrols a fingerprint.
 */
public class FingerprintCheck {

    /**
     * True on Huawei, Honor and Xiaomi devices, whose fingerprint entry sits in its own section
     * of the main settings rather than in the security screen; the main settings screen opens
     * there. Elsewhere the security screen holds it.
     */
    public static boolean shouldOpenMainSettings() {
        String manufacturer = Build.MANUFACTURER;
        // Case is ignored but the whole name must match; any other maker, including an empty
        // value, gives false.
        return "huawei".equalsIgnoreCase(manufacturer)
                || "honor".equalsIgnoreCase(manufacturer)
                || "xiaomi".equalsIgnoreCase(manufacturer);
    }
}
