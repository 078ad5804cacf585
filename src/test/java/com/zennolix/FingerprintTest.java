/*
 * Robolectric tests that drive MainActivity through its lock screen with a shadowed
 * FingerprintManager. setUp stores passcode 1234, grants the fingerprint permission and keeps the
 * shadow, so each test picks hardware and enrolled prints before launching. Helpers find the
 * fragment in main_container and read the lock screen's hint, icon resource and fingerprint layer.
 * They also peek at the shadow's pending callback to tell whether a scan is running. Tests then
 * feed successes, failures and a lockout error and advance the main looper's clock to check
 * countdowns and what the app shows next.
 */
package com.zennolix;

import static com.zennolix.TestSupport.app;
import static com.zennolix.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.bs.applock.R;
import com.zennolix.activity.MainActivity;
import com.zennolix.lock.AppLockPrefs;
import com.zennolix.service.CountTimeManager;
import com.zennolix.service.CountTimeService;
import com.zennolix.ui.HomeFragment;
import com.zennolix.ui.LockScreenFragment;
import com.zennolix.ui.SettingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Fingerprint unlock of the app's own lock screen, its lockout countdown and the Settings switch. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    /**
     * What the test sets on this shadow, such as hardware detection and the number of enrolled
     * prints, is what the app sees when it asks the system.
     */
    private ShadowFingerprintManager sensor;

    @Before
    public void setUp() {
        sensor = Shadow.extract(app().getSystemService(FingerprintManager.class));
        // Grants the runtime permission the fingerprint API asks for, so the app's calls reach the
        // shadow.
        shadowOf(app()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // Passcode 1234 is what the passcode-only tests type to get past the lock screen.
        AppLockPrefs.setPasscode("1234", app());
        AppLockPrefs.setPasscodeSet(true, app());
    }

    /**
     * Hardware and one enrolled print together; the test without prints shows the lock screen
     * starting on the passcode layer.
     */
    private void enrolPrint() {
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
    }

    private static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static View lockView(MainActivity activity, int id) {
        Fragment top = top(activity);
        // Asserting the type first makes a failure name the fragment that was actually shown.
        assertTrue("lock screen on top, got " + top, top instanceof LockScreenFragment);
        return top.requireView().findViewById(id);
    }

    private static String hint(MainActivity activity) {
        return ((TextView) lockView(activity, R.id.text_unlock)).getText().toString();
    }

    private static View fingerLayer(MainActivity activity) {
        // The icon's parent is the whole fingerprint layer, whose visibility swaps with the
        // passcode layer.
        return (View) lockView(activity, R.id.icon_finger).getParent();
    }

    private static int iconRes(MainActivity activity) {
        // Gives the drawable resource the icon was created from, read through the Robolectric
        // shadow.
        return shadowOf(((ImageView) lockView(activity, R.id.icon_finger)).getDrawable())
                .getCreatedFromResId();
    }

    private static boolean listening() {
        // The shadow keeps the callback of the running authenticate call in a private static
        // field, so a non-null value means a scan is pending.
        return ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback") != null;
    }

    /** The user leaves the app and starts it again. */
    private static MainActivity relaunch(ActivityController<MainActivity> controller) {
        // The old activity is fully destroyed and a fresh one is set up, so the lock screen
        // decides again from the saved preferences; idle then runs the posted work.
        controller.pause().stop().destroy();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock by the given time and runs every message that falls due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Settings switch on, then the lock screen listens: a failed print, then a recognised one. */
    @Test
    public void settingsSwitchTurnsOnFingerprintUnlock() {
        // Starts logged in, so launch lands on the home screen, and turns fingerprint unlock on
        // through the Settings row.
        enrolPrint();
        AppLockPrefs.setAlreadyLogin(true, app());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        top(activity).requireView().findViewById(R.id.viewSetting).performClick();
        idle();
        Fragment settings = top(activity);
        assertTrue(settings instanceof SettingFragment);
        View row = settings.requireView().findViewById(R.id.viewEnableFinger);
        SwitchCompat fingerSwitch = settings.requireView().findViewById(R.id.enb_finger);
        // The row shows because the hardware is detected; the switch starts off because nothing
        // has enabled it yet.
        assertEquals(View.VISIBLE, row.getVisibility());
        assertFalse(fingerSwitch.isChecked());
        // A click on the whole row flips the switch and saves the preference.
        row.performClick();
        idle();
        assertTrue(fingerSwitch.isChecked());
        assertTrue(AppLockPrefs.isFingerprintEnabled(app()));

        // back home, close the app and start it again: the lock screen opens on the fingerprint layer
        activity.onBackPressed();
        // Back from Settings returns to the home screen before the app is restarted.
        idle();
        assertTrue(top(activity) instanceof HomeFragment);
        activity = relaunch(controller);
        assertEquals(View.VISIBLE, fingerLayer(activity).getVisibility());
        assertEquals(View.VISIBLE, lockView(activity, R.id.change_style_lock).getVisibility());
        // After the restart the lock screen opens on the fingerprint layer with its switch button
        // and is already scanning.
        assertTrue(listening());

        sensor.authenticationFails();
        idle();
        assertEquals(app().getString(R.string.fingerprint_not_recognized), hint(activity));
        assertEquals(R.drawable.swirl_error, iconRes(activity));
        // 600 ms is enough for the failure hint and error icon to return to the prompt and the
        // normal swirl.
        idleFor(600);
        assertEquals(app().getString(R.string.use_finger), hint(activity));
        assertEquals(R.drawable.swirl_on, iconRes(activity));

        sensor.authenticationSucceeds();
        idle();
        assertTrue(top(activity) instanceof HomeFragment);
        // A recognised print leaves the lock screen for home and records the login.
        assertTrue(AppLockPrefs.isAlreadyLogin(app()));
    }

    /** The lock screen listens on its fingerprint layer; the system ends that with the lockout error. Gives the countdown it starts. */
    private static Intent lockOut(MainActivity activity) {
        // The lockout can only come while the fingerprint layer is up and a scan is pending.
        assertEquals(View.VISIBLE, fingerLayer(activity).getVisibility());
        FingerprintManager.AuthenticationCallback callback =
                ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        assertNotNull(callback);
        // Clearing the stored callback first means listening() reports false until the app
        // registers a new scan.
        ReflectionHelpers.setStaticField(ShadowFingerprintManager.class, "pendingCallback", null);
        // Sends the lockout error the system gives after too many failed prints.
        callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "locked out");
        idle();
        // Robolectric only records started services, so the intent is returned and the test runs
        // CountTimeService itself.
        Intent started = shadowOf(app()).getNextStartedService();
        assertNotNull(started);
        assertEquals(CountTimeService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** A lockout shows the message, counts down from 00:30 in CountTimeService and then listens again. */
    @Test
    public void lockoutCountsDownThenListensAgain() {
        // Enables fingerprint unlock directly and stays logged out, so launch goes straight to the
        // lock screen.
        enrolPrint();
        AppLockPrefs.setFingerprintEnabled(app(), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Intent started = lockOut(activity);
        assertEquals(app().getString(R.string.too_many_attemts), hint(activity));
        assertEquals(R.drawable.swirl_error, iconRes(activity));

        // Runs the recorded countdown service with flags 0 and start id 1, as the system would
        // after startService.
        Robolectric.buildService(CountTimeService.class, started).create().startCommand(0, 1);
        TextView countdown = (TextView) lockView(activity, R.id.count_down_view);
        idleFor(1000);
        // One-second ticks: after 1 s the text reads 00:30, and 29 more seconds bring it to 00:01.
        assertEquals("00:30", countdown.getText().toString());
        for (int i = 0; i < 29; i++) {
            idleFor(1000);
        }
        assertEquals("00:01", countdown.getText().toString());
        // The lock screen does not scan while the lockout lasts.
        assertFalse(listening());
        // One more tick plus a 200 ms margin ends the countdown: the text empties, the prompt
        // returns and a new scan starts.
        idleFor(1000 + 200);
        assertEquals("", countdown.getText().toString());
        assertEquals(app().getString(R.string.use_finger), hint(activity));
        assertEquals(R.drawable.swirl_on, iconRes(activity));
        assertTrue(listening());

        sensor.authenticationSucceeds();
        idle();
        assertTrue(top(activity) instanceof HomeFragment);
    }

    /** Closing the app during a lockout stops the countdown and lets go of the lock screen; no tick comes after. */
    @Test
    public void closingTheAppEndsTheCountdown() {
        // Keeps the controller so the activity can be destroyed halfway through a lockout.
        enrolPrint();
        AppLockPrefs.setFingerprintEnabled(app(), true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Intent started = lockOut(controller.get());
        ServiceController<CountTimeService> countdown =
                Robolectric.buildService(CountTimeService.class, started).create().startCommand(0, 1);
        idleFor(1000);
        // Keeps the lock fragment so the test can check that the countdown manager lets go of it.
        Fragment lock = top(controller.get());
        controller.pause().stop().destroy();
        // After destruction the singleton manager must no longer hold the destroyed fragment as
        // its listener.
        assertNotSame(lock, CountTimeManager.getInstance().getListener());
        // Closing the app asks for the countdown service to stop.
        assertEquals(CountTimeService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        countdown.destroy();   // as Android ends a stopped service
        // Two more tick periods run with no assertion; the test passes only if the ticks that
        // would fall in this time raise nothing.
        idleFor(2000);
    }

    /** Prints removed after fingerprint unlock was turned on: the lock screen resumes, its switch button swaps layers, the passcode opens the app. */
    @Test
    public void printsRemovedAfterTurningItOnLeaveThePasscode() {
        // Hardware without any enrolled print, although the preference says fingerprint unlock is
        // on.
        sensor.setIsHardwareDetected(true);
        AppLockPrefs.setFingerprintEnabled(app(), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View switchButton = lockView(activity, R.id.change_style_lock);
        // The switch button shows the fingerprint layer, and a second press brings back the
        // passcode layer.
        switchButton.performClick();
        assertEquals(View.VISIBLE, fingerLayer(activity).getVisibility());
        switchButton.performClick();
        assertEquals(View.INVISIBLE, fingerLayer(activity).getVisibility());
        // Once back on the passcode layer, no scan is pending.
        assertFalse(listening());
        // Typing the stored passcode still opens the app.
        TestSupport.typeDigits(top(activity).requireView(), "1234");
        assertTrue(top(activity) instanceof HomeFragment);
    }

    /** No sensor: Settings hides the row, and the lock screen shows the passcode only even if turned on before. */
    @Test
    public void withoutSensorOnlyThePasscodeShows() {
        // No hardware, with the preference left on from before, and logged in so Settings can be
        // reached first.
        sensor.setIsHardwareDetected(false);
        AppLockPrefs.setFingerprintEnabled(app(), true);
        AppLockPrefs.setAlreadyLogin(true, app());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        top(activity).requireView().findViewById(R.id.viewSetting).performClick();
        idle();
        // Without a sensor the Settings row is removed from the layout entirely.
        assertEquals(View.GONE, top(activity).requireView().findViewById(R.id.viewEnableFinger).getVisibility());

        activity.onBackPressed();
        idle();
        activity = relaunch(controller);
        // After the restart both the fingerprint layer and its switch button are invisible,
        // nothing scans, and only the passcode unlocks.
        assertEquals(View.INVISIBLE, fingerLayer(activity).getVisibility());
        assertEquals(View.INVISIBLE, lockView(activity, R.id.change_style_lock).getVisibility());
        assertFalse(listening());
        TestSupport.typeDigits(top(activity).requireView(), "1234");
        assertTrue(top(activity) instanceof HomeFragment);
    }
}
