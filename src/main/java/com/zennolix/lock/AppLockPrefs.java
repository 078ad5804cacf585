/*
 * Static getters and setters over the app's default SharedPreferences, each with its own default
 * when the key is absent. Helpers also reset per-app relock state and start the lock service.
 * Every call looks the preferences up afresh, and every write uses apply. apply updates the
 * in-memory values at once and writes to disk in the background, so a read just after a write sees
 * the new value. Per-app state lives under keys built from a package name: a locked flag, a
 * first-start flag and an unlock time stamp.
 */
package com.zennolix.lock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.zennolix.service.AppLockService;
import com.zennolix.service.AppLockServicePreLoLiPop;
import com.zennolix.util.LockStyleRegistry;

import java.util.Set;

/**
 * Static accessors over the default SharedPreferences, one key per setting. Whatever one screen
 * writes here is what the lock screens and the lock services read.
 */
public class AppLockPrefs {

    /**
     * The default of getLockType when no lock type has been chosen yet.
     */
    private static final int LOCK_TYPE_PASSCODE = 10;

    private static final String KEY_PASSCODE = "key_passcode";
    private static final String KEY_PATTERN = "key_pattern";
    private static final String KEY_LOCK_TYPE = "key_lock_type";
    private static final String KEY_PASSCODE_STYLE = "key_passcode_style";
    private static final String KEY_PATTERN_STYLE = "key_pattern_style";
    private static final String KEY_PASSCODE_COLOR = "key_passcode_color";
    private static final String KEY_PATTERN_COLOR = "key_pattern_color";
    private static final String KEY_RELOCK_OPTION = "key_relock_option";
    private static final String KEY_RELOCK_DELAY = "key_relock_delay";
    private static final String KEY_DELAY_INDEX = "key_delay_index";
    private static final String KEY_BACKGROUND_INDEX = "key_background_index";
    /**
     * Prefix of the per-app locked flag, for example key_locked_com.example.mail.
     */
    private static final String KEY_LOCKED_PREFIX = "key_locked_";
    private static final String KEY_FINGERPRINT = "key_fingerprint";
    private static final String KEY_LOCK_NEW_APP = "key_lock_new_app";
    private static final String KEY_PATTERN_VISIBLE = "key_pattern_visible";
    private static final String KEY_RANDOM_KEYPAD = "key_random_keypad";
    private static final String KEY_SOUND = "key_sound";
    private static final String KEY_VIBRATE = "key_vibrate";
    private static final String KEY_STATUS_BAR = "key_status_bar";
    private static final String KEY_PASSCODE_SET = "key_passcode_set";
    private static final String KEY_ALREADY_LOGIN = "key_already_login";
    private static final String KEY_APP_STARTED = "key_app_started";
    private static final String KEY_NEW_BADGE_SHOWN = "key_new_badge_shown";
    private static final String KEY_DEFAULT_APPS_LOCKED = "key_default_apps_locked";
    private static final String KEY_PASSWORD_CHANGED = "key_password_changed";
    private static final String KEY_SELECTED_SLOT = "key_selected_slot";
    private static final String KEY_SHAPES_CHANGED = "key_shapes_changed";

    /**
     * String set of every "start_first_app" + package key, written once by HomeFragment.
     */
    private static final String KEY_START_APP_KEYS = "key_list_state_start_app";
    /**
     * Prefix of the per-app first-start flag. AppLockActivity builds the same key from the same
     * literal text, so both must change together.
     */
    private static final String START_FIRST_APP = "start_first_app";
    /**
     * Suffix of the per-app unlock stamp, for example com.example.mailtime_last. AppLockActivity
     * also spells this suffix out.
     */
    private static final String TIME_LAST = "time_last";

    /**
     * The actions that the lock services receive from startLockService.
     */
    private static final String ACTION_START_NOTIFI = "action_start_notifi";
    private static final String ACTION_STOP_NOTIFI = "action_stop_notifi";

    /**
     * Shape index (a position in Shapes.ICONS) of each of the ten picture keypad slots.
     */
    public static int[] SHAPE_INDICES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    public static SharedPreferences getPreferences(Context context) {
        // Looked up on every call rather than kept, so this class holds no Context.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, String key) {
        // An absent key reads as false, so a per-app flag that was never written counts as not
        // set.
        return getPreferences(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        // An absent key reads as 0, so an app that was never unlocked has a stamp of 0, and any
        // positive delay counts as already passed.
        return getPreferences(context).getLong(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    /**
     * Whatever is stored under the key, or null when nothing is.
     */
    public static Object read(Context context, String key) {
        // getAll gives a map of every stored entry, so the value keeps whatever type it was
        // written with: Boolean, Long, String and so on.
        return getPreferences(context).getAll().get(key);
    }

    public static void putStartAppKeys(Context context, Set<String> keys) {
        // Replaces the whole stored set. Both reset methods below depend on it and do nothing
        // until it is written.
        getPreferences(context).edit().putStringSet(KEY_START_APP_KEYS, keys).apply();
    }

    /**
     * Sets every "start_first_app" key of the stored set back to false, so each locked app asks
     * again.
     */
    public static void resetFirstStartFlags(Context context) {
        // Null when the set was never written, in which case no flag is touched.
        Set<String> keys = getPreferences(context).getStringSet(KEY_START_APP_KEYS, null);
        if (keys == null) {
            return;
        }
        // All flags go through one editor and one apply, so they change together.
        SharedPreferences.Editor editor = getPreferences(context).edit();
        for (String key : keys) {
            // Keys are set to false rather than removed, which reads the same as an absent key.
            editor.putBoolean(key, false);
        }
        editor.apply();
    }

    /**
     * Clears the "<package>time_last" unlock stamps of the packages in the stored set.
     */
    public static void resetRelockTime(Context context) {
        Set<String> keys = getPreferences(context).getStringSet(KEY_START_APP_KEYS, null);
        if (keys == null) {
            return;
        }
        SharedPreferences.Editor editor = getPreferences(context).edit();
        for (String key : keys) {
            // Every key in the set must begin with start_first_app. For example,
            // start_first_appcom.example.mail gives com.example.mail, and
            // com.example.mailtime_last is removed, so the next unlock counts as expired.
            String packageName = key.substring(START_FIRST_APP.length());
            editor.remove(packageName + TIME_LAST);
        }
        editor.apply();
    }

    public static boolean isAppLocked(Context context, String packageName) {
        // An app counts as locked only after setLocked with true. Absent keys read as false.
        return getPreferences(context).getBoolean(KEY_LOCKED_PREFIX + packageName, false);
    }

    public static void setLocked(Context context, String packageName, boolean locked) {
        getPreferences(context).edit().putBoolean(KEY_LOCKED_PREFIX + packageName, locked).apply();
    }

    public static String getPasscode(Context context) {
        return getPreferences(context).getString(KEY_PASSCODE, null);
    }

    /**
     * A null passcode removes the stored one.
     */
    public static void setPasscode(String passcode, Context context) {
        getPreferences(context).edit().putString(KEY_PASSCODE, passcode).apply();
    }

    public static String getPattern(Context context) {
        return getPreferences(context).getString(KEY_PATTERN, null);
    }

    /**
     * A null pattern removes the stored one.
     */
    public static void setPattern(String pattern, Context context) {
        getPreferences(context).edit().putString(KEY_PATTERN, pattern).apply();
    }

    /**
     * 10 passcode, 20 pattern.
     */
    public static int getLockType(Context context) {
        // With no choice stored, the passcode lock is used.
        return getPreferences(context).getInt(KEY_LOCK_TYPE, LOCK_TYPE_PASSCODE);
    }

    public static void setLockType(int lockType, Context context) {
        getPreferences(context).edit().putInt(KEY_LOCK_TYPE, lockType).apply();
    }

    /**
     * Passcode styles 1 to 6. The first start sets the passcode on the style 2 screen.
     */
    public static int getPasscodeStyle(Context context) {
        return getPreferences(context).getInt(KEY_PASSCODE_STYLE, LockStyleRegistry.STYLE_MODERN);
    }

    public static void setPasscodeStyle(int style, Context context) {
        getPreferences(context).edit().putInt(KEY_PASSCODE_STYLE, style).apply();
    }

    /**
     * Pattern styles 1 (classic) and 2 (modern).
     */
    public static int getPatternStyle(Context context) {
        return getPreferences(context).getInt(KEY_PATTERN_STYLE, LockStyleRegistry.PATTERN_CLASSIC);
    }

    public static void setPatternStyle(int style, Context context) {
        getPreferences(context).edit().putInt(KEY_PATTERN_STYLE, style).apply();
    }

    /**
     * Colour (ARGB) of the passcode keys.
     */
    public static int getPasscodeColor(Context context) {
        // White when no colour was stored.
        return getPreferences(context).getInt(KEY_PASSCODE_COLOR, Color.WHITE);
    }

    /**
     * Colour (ARGB) of the pattern.
     */
    public static int getPatternColor(Context context) {
        return getPreferences(context).getInt(KEY_PATTERN_COLOR, Color.WHITE);
    }

    /**
     * 1 asks once per app until the screen turns off, 2 asks again after the relock delay, 3 asks
     * every time.
     */
    public static int getRelockOption(Context context) {
        // Defaults to 3 when nothing is stored.
        return getPreferences(context).getInt(KEY_RELOCK_OPTION, 3);
    }

    public static void setRelockOption(int option, Context context) {
        getPreferences(context).edit().putInt(KEY_RELOCK_OPTION, option).apply();
    }

    /**
     * Delay of relock option 2, in milliseconds.
     */
    public static long getRelockDelay(Context context) {
        // 10000 ms, ten seconds, when nothing is stored. AppLockActivity compares the time since
        // the last stamp against it.
        return getPreferences(context).getLong(KEY_RELOCK_DELAY, 10000);
    }

    public static void setRelockDelay(Context context, long delayMillis) {
        getPreferences(context).edit().putLong(KEY_RELOCK_DELAY, delayMillis).apply();
    }

    /**
     * Position of the relock delay in RelockTimeoutFragment's list, 0 to 4.
     */
    public static int getDelayIndex(Context context) {
        // Kept apart from the delay in milliseconds; setting one does not change the other.
        return getPreferences(context).getInt(KEY_DELAY_INDEX, 0);
    }

    public static void setDelayIndex(Context context, int index) {
        getPreferences(context).edit().putInt(KEY_DELAY_INDEX, index).apply();
    }

    /**
     * The chosen theme, which is the lock screen background index. 0 is the plain colour.
     */
    public static int getBackgroundIndex(Context context) {
        return getPreferences(context).getInt(KEY_BACKGROUND_INDEX, 0);
    }

    public static void saveTheme(int index, Context context) {
        getPreferences(context).edit().putInt(KEY_BACKGROUND_INDEX, index).apply();
    }

    public static boolean isFingerprintEnabled(Context context) {
        // Holds only the user's choice. FingerprintPrefs.isFingerprintEnabled tells whether the
        // device can do it, and the two answer different questions.
        return getPreferences(context).getBoolean(KEY_FINGERPRINT, false);
    }

    public static void setFingerprintEnabled(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(KEY_FINGERPRINT, enabled).apply();
    }

    /**
     * The settings switch that offers to lock each newly installed app.
     */
    public static boolean isDialogEnabled(Context context) {
        // Off until it is turned on.
        return getPreferences(context).getBoolean(KEY_LOCK_NEW_APP, false);
    }

    public static void setDialogEnabled(boolean enabled, Context context) {
        getPreferences(context).edit().putBoolean(KEY_LOCK_NEW_APP, enabled).apply();
    }

    public static boolean isPatternVisible(Context context) {
        return getPreferences(context).getBoolean(KEY_PATTERN_VISIBLE, false);
    }

    public static void setPatternVisible(boolean visible, Context context) {
        getPreferences(context).edit().putBoolean(KEY_PATTERN_VISIBLE, visible).apply();
    }

    public static boolean isRandomKeypad(Context context) {
        return getPreferences(context).getBoolean(KEY_RANDOM_KEYPAD, false);
    }

    public static boolean isSoundEnabled(Context context) {
        // Sound and vibration both default to off.
        return getPreferences(context).getBoolean(KEY_SOUND, false);
    }

    public static void setSoundEnabled(boolean enabled, Context context) {
        getPreferences(context).edit().putBoolean(KEY_SOUND, enabled).apply();
    }

    public static boolean isVibrateEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_VIBRATE, false);
    }

    public static void setVibrateEnabled(boolean enabled, Context context) {
        getPreferences(context).edit().putBoolean(KEY_VIBRATE, enabled).apply();
    }

    /**
     * On until the settings turn it off: with it off the lock service leaves the foreground.
     */
    public static boolean isStatusBarEnabled(Context context) {
        // Defaults to true, unlike the other switches here, which default to false.
        return getPreferences(context).getBoolean(KEY_STATUS_BAR, true);
    }

    public static void setStatusBarEnabled(boolean enabled, Context context) {
        getPreferences(context).edit().putBoolean(KEY_STATUS_BAR, enabled).apply();
    }

    public static boolean isPasscodeSet(Context context) {
        // A flag kept apart from the passcode itself; setPasscode does not change it.
        return getPreferences(context).getBoolean(KEY_PASSCODE_SET, false);
    }

    public static void setPasscodeSet(boolean set, Context context) {
        getPreferences(context).edit().putBoolean(KEY_PASSCODE_SET, set).apply();
    }

    public static boolean isAlreadyLogin(Context context) {
        return getPreferences(context).getBoolean(KEY_ALREADY_LOGIN, false);
    }

    public static void setAlreadyLogin(boolean login, Context context) {
        getPreferences(context).edit().putBoolean(KEY_ALREADY_LOGIN, login).apply();
    }

    public static boolean isAppStarted(Context context) {
        return getPreferences(context).getBoolean(KEY_APP_STARTED, false);
    }

    public static void setAppStarted(boolean started, Context context) {
        getPreferences(context).edit().putBoolean(KEY_APP_STARTED, started).apply();
    }

    public static boolean isNewBadgeShown(Context context) {
        return getPreferences(context).getBoolean(KEY_NEW_BADGE_SHOWN, false);
    }

    public static void setNewBadgeShown(boolean shown, Context context) {
        getPreferences(context).edit().putBoolean(KEY_NEW_BADGE_SHOWN, shown).apply();
    }

    public static void setDefaultAppsLocked(boolean locked, Context context) {
        getPreferences(context).edit().putBoolean(KEY_DEFAULT_APPS_LOCKED, locked).apply();
    }

    public static void setPasswordChanged(boolean changed, Context context) {
        getPreferences(context).edit().putBoolean(KEY_PASSWORD_CHANGED, changed).apply();
    }

    /**
     * The picture keypad slot whose shape is being chosen, 0 to 9.
     */
    public static int getSelectedSlot(Context context) {
        // 0, the first slot, when no slot was chosen.
        return getPreferences(context).getInt(KEY_SELECTED_SLOT, 0);
    }

    public static void setSelectedSlot(int slot, Context context) {
        getPreferences(context).edit().putInt(KEY_SELECTED_SLOT, slot).apply();
    }

    public static boolean isShapesChanged(Context context) {
        return getPreferences(context).getBoolean(KEY_SHAPES_CHANGED, false);
    }

    public static void setShapesChanged(Context context, boolean changed) {
        getPreferences(context).edit().putBoolean(KEY_SHAPES_CHANGED, changed).apply();
    }

    /**
     * The relock option the monitor runs with, as text.
     */
    public static String getLockSetting(Context context) {
        // For example, "3" when nothing is stored.
        return String.valueOf(getRelockOption(context));
    }

    /**
     * Starts the lock service for this API level. The action tells it to show its status bar
     * notification, or to drop it when that is turned off.
     */
    public static void startLockService(Context context) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent = new Intent(context, AppLockService.class);
        } else {
            intent = new Intent(context, AppLockServicePreLoLiPop.class);
        }
        // The action is fixed when the service is started, so a later change of the switch takes
        // effect only when this method runs again.
        if (isStatusBarEnabled(context)) {
            intent.setAction(ACTION_START_NOTIFI);
        } else {
            intent.setAction(ACTION_STOP_NOTIFI);
        }
        // Both services call startForeground as soon as they start, as a foreground start needs.
        ContextCompat.startForegroundService(context, intent);
    }
}
