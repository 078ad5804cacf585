/*
 * Tests the services that lock other apps: AppLockService opens AppLockActivity when a locked app
 * comes to the front, while AppLockServicePreLoLiPop adds a lock view to the WindowManager.
 * front() fakes that by adding a usage event and advancing the main looper, started() and
 * overlays() read what the services produced, and pass() or typeDigits() answer the lock. setUp()
 * seeds two installed apps, the passcode and MAIL as locked, and clears static service fields so
 * one test's lock state cannot carry into the next. Further tests cover the new-install prompt,
 * rotation of a shown overlay and the usage-access guide window.
 */
package com.zennolix;

import static com.zennolix.TestSupport.app;
import static com.zennolix.TestSupport.typeDigits;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bs.applock.R;
import com.zennolix.View.BackButtonAwareLayout;
import com.zennolix.activity.AppLockActivity;
import com.zennolix.activity.LockAppNewInstallActivity;
import com.zennolix.lock.AppLockPrefs;
import com.zennolix.service.AppLockService;
import com.zennolix.service.AppLockServicePreLoLiPop;
import com.zennolix.service.GuideUsageAccess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** The lock services: a locked app coming to the front is locked as the relock option says. */
@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

    /**
     * Two fake packages: MAIL is locked in setUp, OTHER stays unlocked unless a test locks it.
     */
    private static final String MAIL = "com.example.mail";
    private static final String OTHER = "com.example.other";

    /**
     * Held so tearDown can destroy whichever service a test started; tests that destroy it
     * themselves set it to null.
     */
    private ServiceController<?> service;

    @Before
    public void setUp() {
        install(MAIL, "Mail");
        install(OTHER, "Other");
        AppLockPrefs.setPasscode("1234", app());
        AppLockPrefs.setLocked(app(), MAIL, true);
        // Stores a start_first_app key for MAIL before any service runs.
        AppLockPrefs.putStartAppKeys(app(), Collections.singleton("start_first_app" + MAIL));
        // Static state of the first commit's services outlives a test.
        AppLockService.lockShowing = false;
        AppLockService.lockedPackage = null;
        AppLockActivity.lockHandler = null;
        AppLockServicePreLoLiPop.unlocked = false;
    }

    @After
    public void tearDown() {
        // Null when the test never started a service or already stopped it.
        if (service != null) {
            service.destroy();
        }
    }

    /** An app with a sized icon: the overlay draws the icon into a bitmap. */
    private static void install(String pkg, String label) {
        TestSupport.installApp(pkg, label);
        shadowOf(app().getPackageManager()).setApplicationIcon(pkg,
                new BitmapDrawable(app().getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
    }

    /** The services read usage events of the last 10 s of the wall clock, up to now (exclusive). */
    private static void front(String pkg) {
        UsageStatsManager usage = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        // Stamped 1 ms in the past because the read window stops before now; an event at exactly
        // now would be missed.
        shadowOf(usage).addEvent(pkg, System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Advancing 600 ms lets delayed work the service posted on the main looper run and react
        // to the new event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** The last started activity of the class, draining the others. */
    private static Intent started(Class<?> type) {
        Intent intent;
        Intent found = null;
        // Drains every queued start, not just the match, so leftovers from one step never count
        // for a later one; the last match wins, otherwise null.
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                found = intent;
            }
        }
        return found;
    }

    private void startAppLockService() {
        // Checks that the prefs helper asked for AppLockService, then builds the service with that
        // very intent so it gets whatever action or extras were set.
        AppLockPrefs.startLockService(app());
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(AppLockService.class.getName(), intent.getComponent().getClassName());
        service = Robolectric.buildService(AppLockService.class, intent).create().startCommand(0, 1);
    }

    /** Brings the other app and then mail to the front; gives the lock screen that opened, or null. */
    private static Intent returnToMail() {
        // OTHER in front first, so MAIL counts as a fresh return rather than an app that never
        // left.
        front(OTHER);
        front(MAIL);
        return started(AppLockActivity.class);
    }

    /** Passes a lock screen that the service opened: a wrong passcode is refused, the right one lets the app through. */
    private static void pass(Intent lock) {
        assertNotNull("lock opened", lock);
        ActivityController<AppLockActivity> controller = Robolectric.buildActivity(AppLockActivity.class, lock).setup();
        View screen = controller.get().getWindow().getDecorView();
        typeDigits(screen, "1111");
        // A wrong code must leave the activity open; only the right one finishes it.
        assertFalse("wrong passcode refused", controller.get().isFinishing());
        typeDigits(screen, "1234");
        assertTrue(controller.get().isFinishing());
        // Destroys the lock activity so no live instance is left behind for the next pass.
        controller.pause().stop().destroy();
    }

    @Test
    public void relockOptions() {
        startAppLockService();
        front(OTHER);
        assertNull("an app not locked goes through", started(AppLockActivity.class));
        front(MAIL);
        pass(started(AppLockActivity.class));
        // Two more seconds with MAIL still last in front must not raise the lock again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull("not again while it stays in front", started(AppLockActivity.class));
        // Screen-off is a broadcast; idle() delivers it and the start it causes.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        pass(started(AppLockActivity.class));   // the screen turning off locks the app in front at once
        pass(returnToMail());   // option 3 (the default): every time

        AppLockPrefs.setRelockOption(1, app());
        pass(returnToMail());
        // After one unlock, returns to MAIL pass freely until the next screen-off.
        assertNull("option 1: once until the screen turns off", returnToMail());
        assertNull(returnToMail());
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        pass(returnToMail());

        AppLockPrefs.setRelockOption(2, app());
        // Option 2 with a 10,000 ms delay: the unlock stamp in prefs under MAIL + time_last
        // decides.
        AppLockPrefs.setRelockDelay(app(), 10000);
        pass(returnToMail());   // no unlock stamp yet
        assertNull("option 2: not within 10 s", returnToMail());
        String stamp = MAIL + "time_last";
        // 10 s pass since the unlock (the service compares the stamp with the wall clock).
        AppLockPrefs.putLong(app(), stamp, AppLockPrefs.getLong(app(), stamp) - 10_001);
        pass(returnToMail());

        AppLockPrefs.setRelockOption(3, app());
        AppLockPrefs.setLocked(app(), OTHER, true);
        front(OTHER);
        // Right after MAIL was unlocked, OTHER, now locked, must still get its own lock screen.
        pass(started(AppLockActivity.class));   // another locked app straight after an unlock

        service.destroy();
        service = null;
        // With the service destroyed, usage events no longer lead to any lock screen.
        assertNull("a stopped service locks nothing", returnToMail());
    }

    @Test
    public void newAppPromptLocksIt() {
        // The prompt only shows with the dialog enabled, so it is set before the service starts.
        AppLockPrefs.setDialogEnabled(true, app());
        startAppLockService();
        install("com.example.fresh", "Fresh Notes");
        // The package: URI carries the new package name; the prompt must show its label.
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.fresh")));
        shadowOf(Looper.getMainLooper()).idle();
        Intent prompt = started(LockAppNewInstallActivity.class);
        assertNotNull(prompt);

        LockAppNewInstallActivity activity = Robolectric.buildActivity(LockAppNewInstallActivity.class, prompt).setup().get();
        String text = ((TextView) activity.findViewById(R.id.text_content)).getText().toString();
        assertTrue(text, text.contains("Fresh Notes"));
        // OK locks the new package and closes the prompt.
        activity.findViewById(R.id.ok_btn).performClick();
        assertTrue(AppLockPrefs.isAppLocked(app(), "com.example.fresh"));
        assertTrue(activity.isFinishing());
    }

    private static List<View> overlays() {
        WindowManager windowManager = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        // The shadow lists views added to the WindowManager and not yet removed, which is how
        // overlays are counted.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    @Test
    public void overlayLocksAndBackGoesHome() {
        // Started with the action_start_notifi action, as the services' own start would pass it.
        Intent intent = new Intent(app(), AppLockServicePreLoLiPop.class).setAction("action_start_notifi");
        service = Robolectric.buildService(AppLockServicePreLoLiPop.class, intent).create().startCommand(0, 1);
        front(MAIL);
        assertEquals(1, overlays().size());
        View overlay = overlays().get(0);
        assertTrue(overlay instanceof BackButtonAwareLayout);
        // One overlay must remain after the wrong code; the right one removes it.
        typeDigits(overlay, "1111");
        assertEquals("wrong passcode refused", 1, overlays().size());
        typeDigits(overlay, "1234");
        assertTrue("right passcode removes it", overlays().isEmpty());

        front(OTHER);
        assertTrue(overlays().isEmpty());
        front(MAIL);
        overlay = overlays().get(0);
        // Back needs both down and up; it sends the home intent and takes the overlay away.
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(app()).getNextStartedActivity();
        assertTrue(home != null && home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(overlays().isEmpty());

        // option 2: this app in front between two visits counts as leaving the locked app
        AppLockPrefs.setRelockOption(2, app());
        AppLockPrefs.setRelockDelay(app(), 10000);
        front(OTHER);
        front(MAIL);
        typeDigits(overlays().get(0), "1234");
        // This app's own package in front between two MAIL visits counts as leaving MAIL, so
        // option 2 applies to the next return.
        front(app().getPackageName());
        front(MAIL);
        assertTrue("not within 10 s", overlays().isEmpty());
        String stamp = MAIL + "time_last";
        // Backdated past the 10,000 ms delay, the same round trip must bring the overlay back.
        AppLockPrefs.putLong(app(), stamp, AppLockPrefs.getLong(app(), stamp) - 10_001);
        front(app().getPackageName());
        front(MAIL);
        assertEquals(1, overlays().size());

        service.destroy();
        service = null;
        // Destroying the service takes its overlay down, and later events add none.
        assertTrue("a stopped service removes its overlay", overlays().isEmpty());
        front(OTHER);
        front(MAIL);
        assertTrue(overlays().isEmpty());
    }

    /** A turn of the device rebuilds a shown modern-pattern overlay, and shows none over an app let in. */
    @Test
    public void rotationRebuildsOnlyAShownOverlay() {
        // Pattern lock type 20 in style 2 with relock option 1, so the overlay shown is the
        // modern-pattern one.
        AppLockPrefs.setPattern("0125", app());
        AppLockPrefs.setLockType(20, app());
        AppLockPrefs.setPatternStyle(2, app());
        AppLockPrefs.setRelockOption(1, app());
        service = Robolectric.buildService(AppLockServicePreLoLiPop.class,
                new Intent(app(), AppLockServicePreLoLiPop.class).setAction("action_start_notifi")).create().startCommand(0, 1);
        front(MAIL);
        assertEquals(1, overlays().size());
        // A configuration change with the overlay up must leave exactly one, not zero and not two.
        service.get().onConfigurationChanged(new Configuration());
        assertEquals(1, overlays().size());

        // OTHER is marked as already let in, so once locked it comes to the front with no overlay,
        // and a rotation must not add one.
        AppLockPrefs.putBoolean(app(), "start_first_app" + OTHER, true);   // let in once since the screen went on
        AppLockPrefs.setLocked(app(), OTHER, true);
        front(OTHER);
        assertTrue(overlays().isEmpty());
        service.get().onConfigurationChanged(new Configuration());
        assertTrue(overlays().isEmpty());
    }

    /** The usage-access guide, started as Android starts a service: its window stays until "Got it". */
    @Test
    public void usageAccessGuideShowsUntilGotIt() {
        // Start ids 1 then 2 mirror the system starting the service twice; the second start must
        // not add a second window.
        service = Robolectric.buildService(GuideUsageAccess.class, new Intent(app(), GuideUsageAccess.class))
                .create().startCommand(0, 1);
        assertEquals(1, overlays().size());
        service.startCommand(0, 2);   // started again while it shows
        assertEquals(1, overlays().size());
        // Got it removes the window and the service stops itself.
        overlays().get(0).findViewById(R.id.viewTurnOff).performClick();
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf((Service) service.get()).isStoppedBySelf());
    }
}
