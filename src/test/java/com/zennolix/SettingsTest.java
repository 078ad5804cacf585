package com.zennolix;

import static com.zennolix.TestSupport.app;
import static com.zennolix.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.applock.R;
import com.zennolix.activity.MainActivity;
import com.zennolix.lock.AppLockPrefs;
import com.zennolix.service.AppLockService;
import com.zennolix.ui.HomeFragment;
import com.zennolix.ui.LockScreenFragment;
import com.zennolix.ui.PasscodeBackgroundFragment;
import com.zennolix.ui.PatternBackgroundFragment;

import locker.android.lockpattern.widget.LockPatternView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

/** Values set in one screen are what the others read, and the preference rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context ctx = app();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Starts MainActivity past the set-up: a passcode is saved and the user is in. */
    private void start() {
        AppLockPrefs.setPasscode("1234", ctx);
        AppLockPrefs.setPasscodeSet(true, ctx);
        AppLockPrefs.setAlreadyLogin(true, ctx);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private void click(int id) {
        top().getView().findViewById(id).performClick();
        idle();
    }

    /** Closes the app and launches it again: the next launch meets the lock screen. */
    private LockScreenFragment relock() {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return (LockScreenFragment) top();
    }

    /** Taps the theme cell at a position of the theme / background grid on top. */
    private void tapTheme(int listId, int position) {
        RecyclerView list = top().getView().findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image_content).performClick();
        idle();
    }

    private static Drawable lockBackground(LockScreenFragment lock) {
        return lock.getView().findViewById(R.id.viewAppLock).getBackground();
    }

    private static int drawableRes(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void lockTypeSetInSetPasswordIsWhatTheLockScreenShows() {
        start();
        LockScreenFragment lock = relock();
        View content = lock.getView().findViewById(R.id.viewContent);
        assertNotNull(content.findViewById(R.id.key_0));
        assertNull(content.findViewById(R.id.lock_pattern_view));
        TestSupport.typeDigits(content, "1234");
        assertTrue(top() instanceof HomeFragment);

        click(R.id.viewSetting);
        click(R.id.viewSetPass);
        click(R.id.viewModern);
        LockPatternView setup = top().getView().findViewById(R.id.lock_pattern_view);
        TestSupport.drawPattern(setup, 0, 1, 2, 5);
        TestSupport.drawPattern(setup, 0, 1, 2, 5);
        assertEquals(20, AppLockPrefs.getLockType(ctx));

        content = relock().getView().findViewById(R.id.viewContent);
        assertNotNull(content.findViewById(R.id.lock_pattern_view));
        assertNull(content.findViewById(R.id.key_0));
    }

    @Test
    public void relockDelayPickedInRelockTimeoutIsWhatTheServiceReads() {
        start();
        click(R.id.viewSetting);
        click(R.id.viewLockOption);
        click(R.id.viewLockOption2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        idle();
        // AppLockService reads the option and the delay through these two, on every poll.
        assertEquals(2, AppLockPrefs.getRelockOption(ctx));
        assertEquals(30000, AppLockPrefs.getRelockDelay(ctx));
    }

    @Test
    public void themePickedInThemeScreenIsTheLockBackground() {
        start();
        click(R.id.theme);
        tapTheme(R.id.list_theme, 3);
        assertEquals(3, AppLockPrefs.getBackgroundIndex(ctx));
        assertEquals(R.drawable.s4, drawableRes(lockBackground(relock())));
    }

    @Test
    public void changePictureInSetPasswordSetsTheLockBackground() {
        start();
        click(R.id.viewSetting);
        click(R.id.viewSetPass);
        click(R.id.viewChangePicture);
        assertEquals(PasscodeBackgroundFragment.class, top().getClass());
        tapTheme(R.id.list_background, 2);
        assertEquals(2, AppLockPrefs.getBackgroundIndex(ctx));

        activity.getSupportFragmentManager().popBackStackImmediate();
        AppLockPrefs.setPattern("0125", ctx);
        AppLockPrefs.setLockType(20, ctx);
        AppLockPrefs.setPatternStyle(2, ctx);
        click(R.id.viewChangePicture);
        assertEquals(PatternBackgroundFragment.class, top().getClass());
        tapTheme(R.id.list_background, 5);
        assertEquals(5, AppLockPrefs.getBackgroundIndex(ctx));
        assertEquals(R.drawable.s6, drawableRes(lockBackground(relock())));
    }

    @Test
    public void defaultsWhereNothingWasSaved() {
        assertNull(AppLockPrefs.getPasscode(ctx));
        assertNull(AppLockPrefs.getPattern(ctx));
        assertEquals(10, AppLockPrefs.getLockType(ctx));
        assertEquals(2, AppLockPrefs.getPasscodeStyle(ctx));
        assertEquals(1, AppLockPrefs.getPatternStyle(ctx));
        assertEquals(3, AppLockPrefs.getRelockOption(ctx));
        assertEquals(10000, AppLockPrefs.getRelockDelay(ctx));
        assertEquals(0, AppLockPrefs.getBackgroundIndex(ctx));
    }

    @Test
    public void startAppKeysAndRelockStampsAreReset() {
        AppLockPrefs.putStartAppKeys(ctx, new HashSet<>(Arrays.asList("start_first_appa.one", "start_first_appb.two")));
        AppLockPrefs.putBoolean(ctx, "start_first_appa.one", true);
        AppLockPrefs.putBoolean(ctx, "start_first_appb.two", true);
        AppLockPrefs.putLong(ctx, "a.onetime_last", 5L);
        AppLockPrefs.putLong(ctx, "b.twotime_last", 6L);
        AppLockPrefs.putLong(ctx, "c.threetime_last", 7L);

        AppLockPrefs.resetFirstStartFlags(ctx);
        assertEquals(Boolean.FALSE, AppLockPrefs.read(ctx, "start_first_appa.one"));
        assertEquals(Boolean.FALSE, AppLockPrefs.read(ctx, "start_first_appb.two"));

        AppLockPrefs.resetRelockTime(ctx);
        assertNull(AppLockPrefs.read(ctx, "a.onetime_last"));
        assertNull(AppLockPrefs.read(ctx, "b.twotime_last"));
        assertEquals(7L, AppLockPrefs.getLong(ctx, "c.threetime_last"));
    }

    @Test
    public void startLockServiceTellsTheServiceWhetherToShowTheNotification() {
        AppLockPrefs.startLockService(ctx);
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(AppLockService.class.getName(), started.getComponent().getClassName());
        assertEquals("action_start_notifi", started.getAction());

        AppLockPrefs.setStatusBarEnabled(false, ctx);
        AppLockPrefs.startLockService(ctx);
        started = shadowOf(app()).getNextStartedService();
        assertEquals(AppLockService.class.getName(), started.getComponent().getClassName());
        assertEquals("action_stop_notifi", started.getAction());
    }
}
