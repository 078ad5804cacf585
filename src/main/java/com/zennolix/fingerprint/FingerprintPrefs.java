/*
 * Three capability checks built on one private lookup. Each returns false whenever the lookup
 * gives null, so callers need no version check of their own.
 */
package com.zennolix.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * Asks the system's FingerprintManager each time; nothing is stored. The user's choice of
 * fingerprint unlock is kept in AppLockPrefs.
 */
public class FingerprintPrefs {

    /**
     * The system's FingerprintManager, or null below Android 6.0 or on a device without one.
     */
    private static FingerprintManager getFingerprintManager(Context context) {
        // The FingerprintManager class and system service exist from API 23, so the lookup is
        // skipped below that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        // getSystemService returns null when the device has no such service.
        return context.getSystemService(FingerprintManager.class);
    }

    /**
     * True when the device has a fingerprint sensor.
     */
    public static boolean isFingerprintSupported(Context context) {
        FingerprintManager fingerprintManager = getFingerprintManager(context);
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }

    /**
     * True when at least one fingerprint is enrolled.
     */
    public static boolean hasEnrolledFingerprints(Context context) {
        FingerprintManager fingerprintManager = getFingerprintManager(context);
        return fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * True when fingerprint unlock can be used: a sensor is present and a print is enrolled.
     */
    public static boolean isFingerprintEnabled(Context context) {
        // The sensor is checked first; with no sensor, the enrolment check is not made.
        return isFingerprintSupported(context) && hasEnrolledFingerprints(context);
    }
}
