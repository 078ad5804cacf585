/*
 * Sets up process-wide display figures and the lock service's notification. load must run before
 * anything reads AppState.screenWidth or heightRatio, which stay zero until then.
 * buildNotification registers its channel before building, and the shared CHANNEL_ID ties the two
 * together.
 */
package com.zennolix.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zennolix.lock.AppLockPrefs;
import com.bs.applock.R;

public class ConfigUtils {

    private static final String CHANNEL_ID = "lock_service";

    /**
     * Fills AppState's screen figures.
     */
    public static void load(Context context) {
        int[] size = DisplayUtil.getScreenSize(context);
        AppState.screenWidth = size[0];
        // The cast comes before the division so the ratio keeps its fraction: a 1080 by 1920
        // screen gives about 1.78, where integer division would give 1.
        AppState.heightRatio = (float) size[1] / size[0];
    }

    /**
     * The lock service's foreground notification. From API 26 it needs its channel, which is
     * created here.
     */
    public static Notification buildNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.prefs_notification_channel), NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Registering an existing channel id again does not add a second channel, so this step
            // can run on every build.
            manager.createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.prefs_notification_text))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();
    }

    /**
     * Tells the lock service to show or drop its notification, as the status bar setting says.
     */
    public static void updateStatusBar(Context context) {
        AppLockPrefs.startLockService(context);
    }
}
