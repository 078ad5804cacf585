/*
 * Each test writes AppLockPrefs into the Robolectric application, builds MainActivity and moves
 * through its screens by clicking view ids on whichever fragment sits in main_container. It then
 * checks the prefs and, after relock() launches the activity again, what the lock screen shows.
 * The shared state is controller and activity. start() must run before any helper, and relock()
 * replaces both fields, so top() and click() follow the new launch. Helpers that tap drain the
 * main looper afterwards, so fragment changes and dialogs are in place before the next lookup.
 */
package com.zennolix;

import static com.zennolix.TestSupport.app;
import static com.zennolix.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.IAudioService;
import android.os.ServiceManager;
import android.os.Vibrator;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.applock.R;
import com.zennolix.activity.MainActivity;
import com.zennolix.customview.shape.Shapes;
import com.zennolix.lock.AppLockPrefs;
import com.zennolix.ui.LockScreenFragment;
import com.zennolix.ui.PasscodeBackgroundFragment;
import com.zennolix.ui.PatternBackgroundFragment;
import com.zennolix.ui.PictureSetupFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Values set in one screen are what the others read, and the preference rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * JUnit makes a new instance for each test method, so this is read once per test.
     */
    private final Context ctx = app();
    private ActivityController<MainActivity> controller;
    /**
     * Null until start() runs, so top(), click() and tapTheme() throw if they are called before
     * it.
     */
    private MainActivity activity;

    /** Starts MainActivity past the set-up: a passcode is saved and the user is in. */
    private void start() {
        // The prefs are written before buildActivity because setup() runs create, start and resume
        // in one call, and the activity chooses its screen while those run.
        AppLockPrefs.setPasscode("1234", ctx);
        AppLockPrefs.setPasscodeSet(true, ctx);
        AppLockPrefs.setAlreadyLogin(true, ctx);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs work posted during the launch, such as fragment transactions, so top() sees the
        // settled screen.
        idle();
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /**
     * The id is searched only in the top fragment's view, so a view on another screen throws. The
     * idle lets a screen change caused by the click finish before the next top() call.
     */
    private void click(int id) {
        top().getView().findViewById(id).performClick();
        idle();
    }

    /** Closes the app and launches it again: the next launch meets the lock screen. */
    private LockScreenFragment relock() {
        // The old activity is taken through pause, stop and destroy before the next one is built,
        // so only one activity is live.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        // The cast throws ClassCastException, failing the test, if anything but the lock screen is
        // on top after the new launch.
        return (LockScreenFragment) top();
    }

    /** Taps the theme cell at a position of the theme / background grid on top. */
    private void tapTheme(int listId, int position) {
        // itemAt lays the grid out first, so a cell below the first screenful still has a view to
        // tap.
        itemAt(top().getView().findViewById(listId), position).findViewById(R.id.image_content).performClick();
        idle();
    }

    /**
     * The list is laid out at 720 by 4000 px so that rows far down, such as position 7, get a
     * bound view holder. findViewHolderForAdapterPosition returns null for rows that are not laid
     * out, and .itemView would then throw.
     */
    private static View itemAt(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The key clicks the app plays: AudioManager.playSoundEffect(int, float) reaches the audio service as playSoundEffectVolume. */
    private static List<Integer> recordKeyClicks() {
        // The real audio service is taken before it is replaced, so the proxy can pass every call
        // on to it.
        IAudioService system = IAudioService.Stub.asInterface(ServiceManager.getService(Context.AUDIO_SERVICE));
        List<Integer> clicks = new ArrayList<>();
        // Records the first argument of each playSoundEffectVolume call, which is the effect type,
        // and forwards every call unchanged. The list returned is this same live list, so it grows
        // as keys are pressed later.
        ShadowServiceManager.addBinderService(Context.AUDIO_SERVICE, IAudioService.class, (IAudioService) Proxy.newProxyInstance(
                IAudioService.class.getClassLoader(), new Class<?>[]{IAudioService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("playSoundEffectVolume")) {
                        clicks.add((Integer) args[0]);
                    }
                    return method.invoke(system, args);
                }));
        // AudioManager keeps the service in this static field, so an earlier lookup would skip the
        // proxy.
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", null);   // looked up anew, as in a new process
        return clicks;
    }

    private static Drawable lockBackground(LockScreenFragment lock) {
        return lock.getView().findViewById(R.id.viewAppLock).getBackground();
    }

    /**
     * Backgrounds and key pictures are compared by the resource id each drawable was loaded from,
     * not as objects.
     */
    private static int drawableRes(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void relockDelayPickedInRelockTimeoutIsWhatTheServiceReads() {
        start();
        click(R.id.viewSetting);
        click(R.id.viewLockOption);
        click(R.id.viewLockOption2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The asserts below expect row 1 to store relock option 2 with a delay of 30000 ms, which
        // is 30 seconds.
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
        // The stored index counts from 0 and the asserted drawable name is one higher: position 3
        // gives s4 here, and position 5 gives s6 in the next test.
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

        // Returns to the set-password screen, so the Change picture button is on top again.
        activity.getSupportFragmentManager().popBackStackImmediate();
        // The prefs switch to a pattern lock directly. The same button then opens the pattern
        // screen, so the screen is chosen from the prefs at the moment of the click.
        AppLockPrefs.setPattern("0125", ctx);
        AppLockPrefs.setLockType(20, ctx);
        AppLockPrefs.setPatternStyle(2, ctx);
        click(R.id.viewChangePicture);
        assertEquals(PatternBackgroundFragment.class, top().getClass());
        tapTheme(R.id.list_background, 5);
        assertEquals(5, AppLockPrefs.getBackgroundIndex(ctx));
        // The pattern screen's pick reaches the lock screen, so both background screens write the
        // pref that the lock screen reads.
        assertEquals(R.drawable.s6, drawableRes(lockBackground(relock())));
    }

    /** Sound and vibration on key touch: neither on the lock keys by default, both once their Settings rows are on. */
    @Test
    public void soundAndVibrationOnKeyTouchFollowTheSettings() {
        // Set up before start() so that the app's first AudioManager use already goes through the
        // recording proxy.
        List<Integer> clicks = recordKeyClicks();
        ShadowVibrator vibrator = shadowOf(ctx.getSystemService(Vibrator.class));
        start();
        View keys = relock().getView();
        keys.findViewById(R.id.key_1).performClick();
        assertTrue(clicks.isEmpty());
        assertFalse(vibrator.isVibrating());
        // Finishing the passcode 1234 from start() unlocks the app and brings back the screen that
        // holds viewSetting.
        TestSupport.typeDigits(keys, "234");

        click(R.id.viewSetting);
        // Each click turns its row on; the first half of this test shows that both start off.
        click(R.id.viewSoundWhenTouch);
        click(R.id.viewVibrateWhenTouch);
        // The list is still empty from the first press, so this single press must give exactly one
        // key-click effect.
        relock().getView().findViewById(R.id.key_1).performClick();
        assertEquals(Collections.singletonList(AudioManager.FX_KEY_CLICK), clicks);
        assertTrue(vibrator.isVibrating());
        assertEquals(30, vibrator.getMilliseconds());
    }

    /** Style 4: the shape given to key 3 in Change picture is on the lock's key 3, also after a new start. */
    @Test
    public void shapeGivenToAKeyInChangePictureIsOnTheLockKeys() {
        // Set before the launch, so the set-password path leads to the picture set-up screen.
        AppLockPrefs.setPasscodeStyle(4, ctx);
        start();
        click(R.id.viewSetting);
        click(R.id.viewSetPass);
        click(R.id.viewChangePicture);
        assertEquals(PictureSetupFragment.class, top().getClass());
        // Key 3 opens a dialog listing shapes in recycler_view; picking row 7 must put
        // Shapes.ICONS[7] on key 3.
        click(R.id.key_3);
        itemAt(ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view), 7).performClick();
        idle();
        assertEquals(Shapes.ICONS[7], drawableRes(TestSupport.keyPicture(top().getView(), 3).getDrawable()));

        // After this reset, the new launch can show ICONS[7] on key 3 only if the choice was saved
        // somewhere that outlives the static array.
        AppLockPrefs.SHAPE_INDICES = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};   // a new process starts with these
        assertEquals(Shapes.ICONS[7], drawableRes(TestSupport.keyPicture(relock().getView(), 3).getDrawable()));
    }
}
