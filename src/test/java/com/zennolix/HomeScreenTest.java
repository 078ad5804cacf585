/*
 * Robolectric tests for MainActivity's home screen. setUp stores passcode 1234, marks the user as
 * logged in so launch goes straight home, installs two fake apps and grants the overlay
 * permission. start launches the activity and polls until the background load fills the list.
 * settle advances the main looper, and the helpers read visible row names, find rows by name and
 * set the usage-access app-op. Tests then act through views, menus, dialogs and broadcasts and
 * check the result both on screen and in AppLockPrefs.
 */
package com.zennolix;

import static com.zennolix.TestSupport.app;
import static com.zennolix.TestSupport.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;

import com.bs.applock.R;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.zennolix.activity.MainActivity;
import com.zennolix.dialog.OverlayPermissionDialog;
import com.zennolix.lock.AppLockPrefs;
import com.zennolix.receiver.ChangePackage;
import com.zennolix.ui.LockStyleFragment;
import com.zennolix.ui.PasscodeBackgroundFragment;
import com.zennolix.ui.PreviewFragment;
import com.zennolix.ui.RelockTimeoutFragment;
import com.zennolix.ui.SetPasswordFragment;
import com.zennolix.ui.SettingFragment;
import com.zennolix.ui.ThemeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The home screen: the app list, its lock toggle, search, filter, options, package changes, back and exit, the overlay prompt, and every screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Set by start, which every test calls before any helper that uses it.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        Context ctx = app();
        AppLockPrefs.setPasscode("1234", ctx);
        AppLockPrefs.setPasscodeSet(true, ctx);
        // Being logged in skips the lock screen, so the launch shows the home list.
        AppLockPrefs.setAlreadyLogin(true, ctx);
        // Mail and Calendar are in every test's list; tests add more apps before calling start.
        installApp("com.example.mail", "Mail");
        installApp("com.example.calendar", "Calendar");
        // With the permission granted no prompt covers the home screen; one test turns it off
        // before start.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Starts MainActivity and waits until the background load has filled the list. */
    private RecyclerView start() throws InterruptedException {
        // setup runs the activity through create, start and resume; the list is filled later by a
        // background load.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.listApp);
        // Up to 200 rounds, each advancing the looper 50 ms and sleeping 10 ms of real time so the
        // loading thread can finish. If it never fills, the later name assertions fail instead of
        // this loop.
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            settle();
            Thread.sleep(10);
        }
        // One more settle runs anything the last delivery posted.
        settle();
        return list;
    }

    /** Runs queued work and lets frames lay the views out. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Only attached children are read, so a row counts only once it is laid out on screen, in
     * screen order.
     */
    private static List<String> shownNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.app_name);
            // Rows whose name view is hidden are left out, so placeholder rows add no entry.
            if (row.isShown() && name.isShown()) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /**
     * Returns the first attached row whose name matches exactly, so the row must be on screen.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.app_name)).getText().toString())) {
                return row;
            }
        }
        // Failing with the missing name makes the error point at the row that was looked for.
        throw new AssertionError("no row " + name);
    }

    /**
     * Sets the GET_USAGE_STATS app-op for this app's uid and package: MODE_IGNORED takes usage
     * access away and MODE_ALLOWED grants it.
     */
    private static void setUsageAccess(int mode) throws Exception {
        int uid = app().getPackageManager().getApplicationInfo(app().getPackageName(), 0).uid;
        ((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, uid, app().getPackageName(), mode);
    }

    /**
     * The screen currently shown in main_container.
     */
    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private void click(int id) {
        top().getView().findViewById(id).performClick();
        settle();
    }

    /**
     * The class must match exactly, so a subclass such as PatternBackgroundFragment would fail
     * here.
     */
    private void assertOpened(Class<? extends Fragment> screen) {
        assertEquals(screen, top().getClass());
        // The screen must also be resumed and visible, not just added to the manager.
        assertTrue(top().isResumed() && top().getView().isShown());
    }

    /**
     * Sends the back key to the activity and lets the result settle.
     */
    private void back() {
        activity.onBackPressed();
        settle();
    }

    /**
     * Five apps, shown alphabetically, with no visible ad view, and a padlock tap that depends on
     * usage access.
     */
    @Test
    public void listShowsInstalledAppsWithoutAdsAndTogglesTheirLock() throws Exception {
        // Three extra apps bring the list to five, enough to reach the ad slot.
        installApp("com.example.notes", "Notes");
        installApp("com.example.radio", "Local Radio");
        installApp("com.example.weather", "Weather");
        RecyclerView list = start();
        // Position 3 is an ad slot: with no ad it must still show its app and no ad view.
        assertEquals(List.of("Calendar", "Local Radio", "Mail", "Notes", "Weather"), shownNames(list));
        // Any row that has an ad view must keep it hidden.
        for (int i = 0; i < list.getChildCount(); i++) {
            UnifiedNativeAdView ad = list.getChildAt(i).findViewById(R.id.ad_view);
            assertTrue(ad == null || !ad.isShown());
        }

        // Without usage access a tap only asks for it.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        // Without usage access the tap only opens the request dialog and locks nothing.
        row(list, "Mail").findViewById(R.id.viewClick).performClick();
        settle();
        assertFalse(AppLockPrefs.isAppLocked(app(), "com.example.mail"));
        // The request dialog is closed before the next tap so it does not block later dialogs.
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(asked.isShowing());
        asked.dismiss();

        // With access granted, the first tap locks only Mail.
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        row(list, "Mail").findViewById(R.id.viewClick).performClick();
        settle();
        assertTrue(AppLockPrefs.isAppLocked(app(), "com.example.mail"));
        assertFalse(AppLockPrefs.isAppLocked(app(), "com.example.calendar"));
        // A second tap on the same row unlocks it again.
        row(list, "Mail").findViewById(R.id.viewClick).performClick();
        settle();
        assertFalse(AppLockPrefs.isAppLocked(app(), "com.example.mail"));
    }

    /**
     * Search narrows the list by name, shows the empty message on no match, and back restores the
     * full list.
     */
    @Test
    public void searchKeepsOnlyMatchingAppsAndBackRestoresTheList() throws Exception {
        installApp("com.example.radio", "Local Radio");
        RecyclerView list = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction returns true only when the menu item was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_search, 0));
        settle();
        ViewGroup searchView = activity.findViewById(R.id.search_view);
        assertTrue(searchView.isShown());
        // The search text field is the first child of search_view.
        EditText field = (EditText) searchView.getChildAt(0);
        View noApps = activity.findViewById(R.id.tvNoApp);
        // A string no name contains leaves no rows and shows the no-apps text.
        field.setText("zzz");
        settle();
        assertEquals(List.of(), shownNames(list));
        assertTrue(noApps.isShown());
        // The match is a substring that ignores case: "cal" hits "Calendar" and also the "cal"
        // inside "Local Radio".
        field.setText("cal");
        settle();
        assertEquals(List.of("Calendar", "Local Radio"), shownNames(list));
        assertFalse(noApps.isShown());

        // The first back closes the search without finishing the activity, and all three apps
        // return.
        back();
        assertFalse(searchView.isShown());
        assertEquals(List.of("Calendar", "Local Radio", "Mail"), shownNames(list));
        assertFalse(activity.isFinishing());
    }

    /**
     * Back closes the open drawer first, then asks before exiting; only the positive answer
     * finishes.
     */
    @Test
    public void backClosesTheDrawerThenAsksToExitAndYesFinishes() throws Exception {
        start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        settle();
        // With the drawer open, back only closes it.
        back();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        // With the drawer closed, back shows the exit dialog instead of finishing.
        back();
        android.app.AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        // The negative button keeps the activity.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(activity.isFinishing());

        back();
        // A new dialog from the third back is confirmed, and the activity finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Without the overlay permission a prompt that cannot be dismissed leads to the system overlay
     * settings, and returning still without it ends the app.
     */
    @Test
    public void withoutOverlayPermissionTheDialogOpensTheOverlaySettings() throws Exception {
        // Must be set before start so the check during launch sees the missing permission.
        ShadowSettings.setCanDrawOverlays(false);
        start();
        // The prompt is found by its tag, which is the dialog class's simple name.
        DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(OverlayPermissionDialog.class.getSimpleName());
        assertNotNull(prompt);
        // Not cancelable, so back or an outside tap cannot dismiss it.
        assertFalse(prompt.isCancelable());
        ((AlertDialog) prompt.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The positive button starts the overlay permission screen aimed at this app's own
        // package.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:" + app().getPackageName(), intent.getDataString());

        assertFalse(activity.isFinishing());
        // Coming back still without the permission closes the app.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        // ShadowSettings still reports no permission, so the returned result closes the app.
        settle();
        assertTrue(activity.isFinishing());
    }

    /** Touches the middle of a view through the list, as a finger does, and holds it for the given time. */
    private static void touch(RecyclerView list, View target, long holdMillis) {
        // Window positions of the list and the target are needed to turn the target's centre into
        // list coordinates.
        int[] listAt = new int[2];
        int[] at = new int[2];
        list.getLocationInWindow(listAt);
        target.getLocationInWindow(at);
        // Subtracting the list's window offset and adding half the target's size gives its centre
        // inside the list.
        float x = at[0] - listAt[0] + target.getWidth() / 2f;
        float y = at[1] - listAt[1] + target.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Down and up share one down time, so the view sees them as a single gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper between down and up lets the view's posted long-press check fire
        // once the hold passes the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        // Dispatching through the list exercises RecyclerView's real touch handling, not just
        // performClick.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    @Test
    public void longPressOnRowOpensOptionsAndATapOnThePadlockTogglesTheLock() throws Exception {
        // Usage access is granted so that the later padlock tap can actually lock.
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        RecyclerView list = start();
        View mail = row(list, "Mail");
        // Holding 100 ms past the long-press timeout opens the options dialog.
        touch(list, mail.findViewById(R.id.app_name), ViewConfiguration.getLongPressTimeout() + 100);
        assertFalse("a long press does not toggle", AppLockPrefs.isAppLocked(app(), "com.example.mail"));
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(options.isShowing());
        // The options dialog lists three items, and the first one opens the details dialog for
        // Mail.
        ListView items = options.getListView();
        assertEquals(3, items.getCount());
        items.performItemClick(items.getChildAt(0), 0, 0);
        settle();
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        assertEquals("Mail", ((TextView) details.findViewById(R.id.tvNameApp)).getText().toString());
        details.dismiss();

        // A 10 ms touch on the padlock icon counts as a tap and locks Mail.
        touch(list, mail.findViewById(R.id.ivLockApp), 10);
        assertTrue(AppLockPrefs.isAppLocked(app(), "com.example.mail"));
    }

    /**
     * Mail is locked before launch, so each filter has one app to show.
     */
    @Test
    public void filterShowsLockedUnlockedOrAllApps() throws Exception {
        AppLockPrefs.setLocked(app(), "com.example.mail", true);
        RecyclerView list = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The locked filter keeps Mail, the unlocked filter keeps Calendar, and the all filter
        // shows both.
        toolbar.getMenu().performIdentifierAction(R.id.action_app_locked, 0);
        settle();
        assertEquals(List.of("Mail"), shownNames(list));
        toolbar.getMenu().performIdentifierAction(R.id.action_app_unlocked, 0);
        settle();
        assertEquals(List.of("Calendar"), shownNames(list));
        toolbar.getMenu().performIdentifierAction(R.id.action_all, 0);
        settle();
        assertEquals(List.of("Calendar", "Mail"), shownNames(list));
    }

    /** Taps the padlock of a locked row and gives the warning that asks first. */
    private AlertDialog askToUnlock(RecyclerView list, String name, int message) {
        // The tap lands on an already locked row, so a warning must appear before anything
        // changes.
        row(list, name).findViewById(R.id.viewClick).performClick();
        settle();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        // The message text must equal the given string resource, which tells the two warnings
        // apart.
        assertEquals(app().getString(message),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        return warning;
    }

    @Test
    public void unlockingSettingsOrPlayStoreAsksFirst() throws Exception {
        // These two apps use the system settings and store package names, which get their own
        // warnings when being unlocked.
        installApp("com.android.settings", "Settings");
        installApp("com.android.vending", "Play Store");
        AppLockPrefs.setLocked(app(), "com.android.settings", true);
        AppLockPrefs.setLocked(app(), "com.android.vending", true);
        RecyclerView list = start();

        // Cancel on the settings warning leaves the app locked.
        askToUnlock(list, "Settings", R.string.warning_unlock_setting)
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue("Cancel keeps it locked", AppLockPrefs.isAppLocked(app(), "com.android.settings"));

        // OK on the store warning unlocks it, and its row's padlock switches to the unlocked icon.
        askToUnlock(list, "Play Store", R.string.warning_unlock_play_store)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse("OK unlocks", AppLockPrefs.isAppLocked(app(), "com.android.vending"));
        assertEquals(R.drawable.ic_unlocked_padlock, shadowOf(((ImageView) row(list, "Play Store")
                .findViewById(R.id.ivLockApp)).getDrawable()).getCreatedFromResId());
    }

    /** Android hands a package broadcast to the manifest receiver ChangePackage. */
    private static void systemPackageBroadcast(String action, String pkg) {
        // The broadcast names ChangePackage explicitly and carries a package URI, as the system
        // delivers it to a manifest receiver.
        app().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg))
                .setComponent(new ComponentName(app(), ChangePackage.class)));
    }

    /**
     * Polls up to 200 rounds until the shown names equal the expected list, then returns the final
     * names so a failed assertion prints what was actually shown.
     */
    private static List<String> waitForNames(RecyclerView list, List<String> expected) throws InterruptedException {
        for (int i = 0; i < 200 && !expected.equals(shownNames(list)); i++) {
            settle();
            Thread.sleep(10);
        }
        return shownNames(list);
    }

    @Test
    public void packageAddedOrRemovedUpdatesTheList() throws Exception {
        RecyclerView list = start();
        // The package is installed before its broadcast, so the reload finds it.
        installApp("com.example.notes", "Notes");
        systemPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.notes");
        assertEquals(List.of("Calendar", "Mail", "Notes"), waitForNames(list, List.of("Calendar", "Mail", "Notes")));

        // Both the launcher activity and the package are removed, so the reload after the
        // broadcast no longer finds Mail.
        shadowOf(app().getPackageManager()).removeActivity(new ComponentName("com.example.mail", "com.example.mail.Main"));
        shadowOf(app().getPackageManager()).removePackage("com.example.mail");
        systemPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.mail");
        assertEquals(List.of("Calendar", "Notes"), waitForNames(list, List.of("Calendar", "Notes")));
    }

    private int backStackListeners() {
        // Reads the size of the FragmentManager's private list of back-stack listeners by
        // reflection.
        return ReflectionHelpers.<List<?>>getField(activity.getSupportFragmentManager(), "mBackStackChangeListeners").size();
    }

    /**
     * Opens each screen reachable from home, goes back each time, and checks that no back-stack
     * listener is left behind.
     */
    @Test
    public void everyScreenReachableFromHomeOpens() throws Exception {
        start();
        // The starting count is the baseline that the final assertion compares against.
        int listeners = backStackListeners();
        click(R.id.theme);
        assertOpened(ThemeFragment.class);
        RecyclerView themes = top().getView().findViewById(R.id.list_theme);
        // The theme screen lists twelve themes.
        assertEquals(12, themes.getAdapter().getItemCount());
        // Tapping the second theme's image opens its preview; two backs then return home.
        themes.getChildAt(1).findViewById(R.id.image_content).performClick();
        settle();
        assertOpened(PreviewFragment.class);
        back();
        back();

        click(R.id.viewSetting);
        assertOpened(SettingFragment.class);
        // From Settings the relock timeout screen opens, and back returns to Settings.
        click(R.id.viewLockOption);
        assertOpened(RelockTimeoutFragment.class);
        back();
        click(R.id.viewSetPass);
        assertOpened(SetPasswordFragment.class);
        click(R.id.viewStylePass);
        assertOpened(LockStyleFragment.class);
        back();
        // With a passcode set, Change picture opens the passcode background chooser.
        click(R.id.viewChangePicture);
        assertOpened(PasscodeBackgroundFragment.class);
        back();
        back();
        back();
        // Three backs reach home. An equal count shows that each closed screen removed any
        // listener it had added.
        assertEquals("the closed screens leave no back-stack listener", listeners, backStackListeners());
    }
}
