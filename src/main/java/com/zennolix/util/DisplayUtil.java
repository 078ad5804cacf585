/*
 * Small display helpers: the raw screen size from the resources' display metrics, a fixed 200 ms
 * error vibration, and short toasts from either a resource id or a string.
 */
package com.zennolix.util;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.widget.Toast;

public class DisplayUtil {

    private static final long ERROR_VIBRATE_MS = 200;

    /**
     * The screen size in pixels: {width, height}.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The order is width then height, and ConfigUtils.load reads the array in that order.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Feedback for a wrong passcode or pattern: a short vibration, whatever the settings.
     */
    public static void signalError(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // From API 26 a one-shot effect at default strength is used; older devices take the
        // duration alone through the earlier overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(ERROR_VIBRATE_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(ERROR_VIBRATE_MS);
        }
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
