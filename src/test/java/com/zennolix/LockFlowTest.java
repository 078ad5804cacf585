package com.zennolix;

import static com.zennolix.TestSupport.app;
import static com.zennolix.TestSupport.drawPattern;
import static com.zennolix.TestSupport.idle;
import static com.zennolix.TestSupport.typeDigits;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.applock.R;
import com.zennolix.activity.MainActivity;
import com.zennolix.lock.AppLockPrefs;
import com.zennolix.lock.PasscodeContract;
import com.zennolix.lock.classic.ClassicPasscodeView;
import com.zennolix.lock.modern.PasscodeSlotPresenter;
import com.zennolix.ui.ChangePasscodeFragment2;
import com.zennolix.ui.ChangePatternClassicFragment;
import com.zennolix.ui.HomeFragment;
import com.zennolix.ui.LockScreenFragment;
import com.zennolix.ui.SetPasscodeFragment;
import com.zennolix.ui.SetPasswordFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import locker.android.lockpattern.widget.LockPatternView;
import locker.android.lockpattern.widget.LockPatternView.Cell;
import locker.android.lockpattern.widget.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The app's own lock: passcode and pattern set-up, the lock screen on re-entry, and the keypad rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LockFlowTest {

    private ActivityController<MainActivity> controller;

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    private Fragment top() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private void click(int id) {
        top().getView().findViewById(id).performClick();
        idle();
    }

    /** Leaves the app and comes back later than the 3 s in which MainActivity skips the lock. */
    private void leaveAndReturn() {
        controller.pause().stop();
        AppLockPrefs.getPreferences(app()).edit()
                .putString("key_use_last_time", String.valueOf(System.currentTimeMillis() - 60_000)).apply();
        controller.restart().start().resume();
        idle();
    }

    /** A passcode 1234 set on an earlier run, and the user still logged in. */
    private void seedPasscode() {
        AppLockPrefs.setPasscode("1234", app());
        AppLockPrefs.setPasscodeSet(true, app());
        AppLockPrefs.setAlreadyLogin(true, app());
        AppLockPrefs.setAppStarted(true, app());
    }

    private void openSetPassword() {
        click(R.id.viewSetting);
        click(R.id.viewSetPass);
        assertTrue(top() instanceof SetPasswordFragment);
    }

    private void assertRejected() {
        assertTrue(top() instanceof LockScreenFragment);
        assertEquals(app().getString(R.string.incorrect_pass), ShadowToast.getTextOfLatestToast());
    }

    private LockPatternView patternView() {
        return top().getView().findViewById(R.id.lock_pattern_view);
    }

    private static List<Cell> cells(int... indices) {
        List<Cell> cells = new ArrayList<>();
        for (int i : indices) {
            cells.add(Cell.of(i / 3, i % 3));
        }
        return cells;
    }

    @Test
    public void firstStartSetsPasscodeAndReentryAsksForIt() {
        start();
        assertTrue(top() instanceof ChangePasscodeFragment2);
        typeDigits(top().getView(), "1234");
        TextView title = top().getView().findViewById(R.id.title);
        assertEquals(app().getString(R.string.text_06), title.getText().toString());
        typeDigits(top().getView(), "1234");
        assertEquals("1234", AppLockPrefs.getPasscode(app()));
        assertTrue(top() instanceof HomeFragment);

        leaveAndReturn();
        assertTrue(top() instanceof LockScreenFragment);
        typeDigits(top().getView(), "1111");
        assertRejected();
        typeDigits(top().getView(), "1234");
        assertTrue(top() instanceof HomeFragment);
    }

    /** Style 1 chosen in Settings > Set password > style: set-up on the PassCodeView keys, then its lock. */
    @Test
    public void classicPasscodeStyleSetUpAndLock() {
        seedPasscode();
        start();
        openSetPassword();
        click(R.id.viewStylePass);
        RecyclerView styles = top().getView().findViewById(R.id.listStyleLock);
        styles.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals(1, AppLockPrefs.getPasscodeStyle(app()));
        controller.get().onBackPressed();
        idle();
        click(R.id.viewChangePass);
        assertTrue(top() instanceof SetPasscodeFragment);
        TextView title = top().getView().findViewById(R.id.title);
        pressPassCodeKeys("123");
        assertEquals(app().getString(R.string.text_07), title.getText().toString());
        pressPassCodeKeys("4");
        assertEquals(app().getString(R.string.text_05), title.getText().toString());
        pressPassCodeKeys("5678");
        assertEquals(app().getString(R.string.text_06), title.getText().toString());
        pressPassCodeKeys("5678");
        assertEquals("5678", AppLockPrefs.getPasscode(app()));
        assertTrue(top() instanceof SetPasswordFragment);

        leaveAndReturn();
        View key = top().getView().findViewById(R.id.key_1);
        assertEquals(R.drawable.lock_key_rect, shadowOf(key.getBackground()).getCreatedFromResId());
        typeDigits(top().getView(), "1234");
        assertRejected();
        typeDigits(top().getView(), "5678");
        assertTrue(top() instanceof SetPasswordFragment);
    }

    private void pressPassCodeKeys(String digits) {
        ViewGroup pad = top().getView().findViewById(R.id.passcode_view);
        for (char c : digits.toCharArray()) {
            findButton(pad, String.valueOf(c)).performClick();
            idle();
        }
    }

    private static Button findButton(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.equals(((Button) child).getText().toString())) {
                return (Button) child;
            }
            if (child instanceof ViewGroup) {
                Button found = findButton((ViewGroup) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Settings > Set password > pattern: a drawn pattern is stored, then the lock takes it and no other. */
    @Test
    public void patternSetUpAndLock() {
        seedPasscode();
        start();
        openSetPassword();
        click(R.id.viewModern);
        assertTrue(top() instanceof ChangePatternClassicFragment);
        drawPattern(patternView(), 0, 1, 2, 5);
        drawPattern(patternView(), 0, 1, 2, 5);
        assertEquals(a_2.b(cells(0, 1, 2, 5)), AppLockPrefs.getPattern(app()));
        assertEquals(20, AppLockPrefs.getLockType(app()));

        leaveAndReturn();
        assertTrue(top() instanceof LockScreenFragment);
        drawPattern(patternView(), 0, 3, 6);
        assertRejected();
        drawPattern(patternView(), 0, 1, 2, 5);
        assertTrue(top() instanceof SetPasswordFragment);
    }

    /** The "display pattern" row decides whether the pattern lock shows the drawn path. */
    @Test
    public void displayPatternSwitchShowsOrHidesPath() {
        seedPasscode();
        AppLockPrefs.setPattern(a_2.b(cells(0, 4, 8)), app());
        AppLockPrefs.setLockType(20, app());
        start();
        openSetPassword();
        leaveAndReturn();
        assertTrue(patternView().isInStealthMode());
        drawPattern(patternView(), 0, 4, 8);
        click(R.id.viewDisplayPattern);
        leaveAndReturn();
        assertFalse(patternView().isInStealthMode());
        drawPattern(patternView(), 0, 4, 8);
        click(R.id.viewDisplayPattern);
        leaveAndReturn();
        assertTrue(patternView().isInStealthMode());
    }

    /** Keypad rules not met above: delete key, set-up vs lock completion, shuffled keys. */
    @Test
    public void keypadRules() {
        AppLockPrefs.setPasscode("2580", app());
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(app(), R.style.AppTheme));
        List<String> events = new ArrayList<>();
        PasscodeContract.OnSlotSelectedListener recorder = new PasscodeContract.OnSlotSelectedListener() {
            public void onSlotSelected(int index) { events.add("slot " + index); }
            public void onPasscodeChanged(String passcode) { events.add("changed " + passcode); }
            public void onWrongPasscode(String passcode) { events.add("wrong " + passcode); }
            public void onPasscodeComplete(String passcode) { events.add("complete " + passcode); }
        };

        View setUp = inflater.inflate(R.layout.core_passcode_layout, null);
        PasscodeSlotPresenter setUpPad = new PasscodeSlotPresenter(setUp);
        setUpPad.setListener(recorder);
        typeDigits(setUp, "12");
        setUp.findViewById(R.id.del_btn).performClick();
        ViewGroup dots = setUp.findViewById(R.id.idicator);
        assertTrue(dots.getChildAt(0).isSelected());
        assertFalse(dots.getChildAt(1).isSelected());
        typeDigits(setUp, "999");
        assertEquals(Arrays.asList("changed 1", "changed 12", "changed 1", "changed 19", "changed 199",
                "changed 1999", "complete 1999"), events);

        events.clear();
        View lock = inflater.inflate(R.layout.core_passcode_layout_classic, null);
        ClassicPasscodeView lockPad = new ClassicPasscodeView(lock, true, false);
        lockPad.setListener(recorder);
        lockPad.setOption(true);
        if (labels(lock, "0123456789").equals("0123456789")) {
            lockPad.setOption(true);
        }
        String order = labels(lock, "0123456789");
        assertNotEquals("0123456789", order);
        assertEquals(10, new HashSet<>(Arrays.asList(order.split(""))).size());
        String d = order.substring(0, 1);
        typeDigits(lock, "0000");
        typeDigits(lock, "" + order.indexOf('2') + order.indexOf('5') + order.indexOf('8') + order.indexOf('0'));
        assertEquals(Arrays.asList("changed " + d, "changed " + d + d, "changed " + d + d + d,
                "changed " + d + d + d + d, "wrong " + d + d + d + d, "changed 2", "changed 25", "changed 258",
                "changed 2580", "complete 2580"), events);
    }

    private static int keyId(int i) {
        return app().getResources().getIdentifier("key_" + i, "id", "com.bs.applock");
    }

    private static String labels(View root, String keys) {
        StringBuilder labels = new StringBuilder();
        for (char c : keys.toCharArray()) {
            labels.append(((TextView) root.findViewById(keyId(c - '0'))).getText());
        }
        return labels.toString();
    }
}
