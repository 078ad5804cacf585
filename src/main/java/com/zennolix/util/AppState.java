/*
 * Holds static fields that several screens read, plus small helpers that launch system intents.
 * skipLock, screenWidth and heightRatio are plain static fields written from elsewhere.
 * getSettingsPackage caches its answer for the life of the process. The share, feedback and
 * more-apps helpers each start an activity or a dialog and return at once.
 */
package com.zennolix.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bs.applock.R;

/**
 * Process-wide state and small app actions.
 */
public class AppState {

    /**
     * Set to skip the app's own lock screen once; cleared when MainActivity stops.
     */
    public static boolean skipLock = false;

    /**
     * Screen width in pixels and the height-to-width ratio of the lock style images; ConfigUtils
     * fills them.
     */
    public static int screenWidth;
    /**
     * As ConfigUtils.load fills it, this is the screen height divided by the width, for example
     * about 1.78 on a 1080 by 1920 screen. Both figures stay zero until load runs.
     */
    public static float heightRatio;

    /**
     * Null until the first lookup; after that the cached name is returned without asking the
     * package manager again.
     */
    private static String settingsPackage;

    /**
     * The package of this device's settings app, which opens for Settings.ACTION_SETTINGS.
     */
    public static String getSettingsPackage(Context context) {
        if (settingsPackage == null) {
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(
                    new Intent(Settings.ACTION_SETTINGS), PackageManager.MATCH_DEFAULT_ONLY);
            // When no activity resolves, a fixed package name is used, so the method never returns
            // null.
            if (resolveInfo != null) {
                settingsPackage = resolveInfo.activityInfo.packageName;
            } else {
                settingsPackage = "com.android.settings";
            }
        }
        return settingsPackage;
    }

    /**
     * Shares the app's store link.
     */
    public static void shareApp(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The shared text is the store's details address for the given package, so passing another
        // package shares that app instead.
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + packageName);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.prefs_share_title)));
    }

    /**
     * Opens a mail app with the address and subject filled in.
     */
    public static void sendFeedback(Context context, String subject, String email) {
        // The mailto data limits the chooser to apps that handle that scheme.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.prefs_feedback_title)));
    }

    /**
     * Shows the "more apps" dialog, which leads to the store.
     */
    public static void showMoreApps(FragmentManager fragmentManager) {
        // Showing it through the FragmentManager, tagged with the class's simple name, lets the
        // dialog come back after a configuration change.
        new MoreAppsDialog().show(fragmentManager, MoreAppsDialog.class.getSimpleName());
    }

    /**
     * Public, static and with only the default constructor, as the FragmentManager needs in order
     * to recreate it.
     */
    public static class MoreAppsDialog extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.prefs_more_apps_title)
                    .setMessage(R.string.prefs_more_apps_message)
                    .setPositiveButton(R.string.prefs_more_apps_open, (dialog, which) ->
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.prefs_more_apps_url)))))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }
}
