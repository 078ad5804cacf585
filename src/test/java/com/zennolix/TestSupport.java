/*
 * Gives the app input the way a user would and registers installed apps for the tests. Every
 * helper acts on the Robolectric application from app(). Those that tap or drag drain the main
 * looper before they return, so the app has handled the input. Keypad keys are found by resource
 * name built from a digit. Pattern cells become touch points on a view that is already laid out.
 */
package com.zennolix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import locker.android.lockpattern.widget.LockPatternView;

import org.robolectric.RuntimeEnvironment;

/** What several tests share: installed apps, keypad taps and pattern drags, as a user gives them. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Robolectric gives each test a fresh application, so state written through it does not carry
     * over to the next test.
     */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs an app with a launcher activity, as the home list and the lock service see it. */
    public static void installApp(String packageName, String label) {
        // loadLabel returns nonLocalizedLabel when it is set, so the label appears without any
        // resources.
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = packageName;
        applicationInfo.name = label;
        applicationInfo.nonLocalizedLabel = label;
        applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
        applicationInfo.publicSourceDir = applicationInfo.sourceDir;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = applicationInfo;
        // A fixed value rather than the clock, so every run sees the same install time.
        packageInfo.firstInstallTime = 1_600_000_000_000L;
        shadowOf(app().getPackageManager()).installPackage(packageInfo);
        // The launcher is always the package name plus ".Main". Its MAIN and LAUNCHER filter lets
        // a query for launcher activities find the package.
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** The key of a digit (ids key_0 .. key_9) in a lock or set-up view. */
    private static View key(View root, int digit) {
        // The id is looked up by name in the app's R package, com.bs.applock; getIdentifier gives
        // 0 when no id has that name.
        return root.findViewById(root.getResources().getIdentifier("key_" + digit, "id", "com.bs.applock"));
    }

    /** Taps the digit keys of a lock or set-up view. */
    public static void typeDigits(View root, String digits) {
        for (char c : digits.toCharArray()) {
            // c - '0' gives the digit, for example '7' - '0' = 7. Draining the looper after each
            // tap makes the view handle one press before the next.
            key(root, c - '0').performClick();
            idle();
        }
    }

    /** The picture of a style-4 (picture keypad) key: the key's first child. */
    public static ImageView keyPicture(View root, int digit) {
        // Throws ClassCastException unless the key is a ViewGroup whose first child is an
        // ImageView.
        return (ImageView) ((ViewGroup) key(root, digit)).getChildAt(0);
    }

    /** Drags a finger over the given cells (row * 3 + column) of a pattern view. */
    public static void drawPattern(LockPatternView view, int... cells) {
        // The content area is split into a 3 by 3 grid and each touch lands at the centre of its
        // cell. An unlaid view has width and height 0, so every touch would land at the top-left
        // padding corner.
        float cellWidth = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        float cellHeight = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // For example, at 240 px a cell, cell 5 is column 2, row 1, so x is the left padding
            // plus 2.5 * 240 = 600.
            float x = view.getPaddingLeft() + (cells[i] % 3 + 0.5f) * cellWidth;
            float y = view.getPaddingTop() + (cells[i] / 3 + 0.5f) * cellHeight;
            // The first cell presses and the rest move, with times rising 1 ms per event; the lift
            // comes at the last cell 1 ms later. One cell gives a down and an up, and no cells
            // give no events at all.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, x, y, 0));
            if (i == cells.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(time, time + i + 1, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        idle();
    }

    /**
     * Runs the main-looper tasks that are due now; tasks posted with a delay that has not yet
     * passed stay queued.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
