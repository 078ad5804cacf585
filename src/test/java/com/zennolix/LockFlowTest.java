/*
 * Drives MainActivity under Robolectric through the app's own lock: first-run passcode set-up, the
 * classic passcode style, the pattern lock with and without a visible path, and a photo shown on a
 * passcode key. Each test builds the activity through start(), then reads whichever fragment sits
 * in main_container via top(), so every assertion follows the fragment transactions the clicks
 * cause. leaveAndReturn() pauses and stops the activity, backdates the last-use stamp in
 * AppLockPrefs, and resumes it, which is what brings the lock screen up. Prefs seeded before
 * start() stand in for an earlier run, so the order seed, start, navigate matters.
 */
package com.zennolix;

import static com.zennolix.TestSupport.app;
import static com.zennolix.TestSupport.drawPattern;
import static com.zennolix.TestSupport.idle;
import static com.zennolix.TestSupport.typeDigits;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.applock.R;
import com.zennolix.activity.MainActivity;
import com.zennolix.lock.AppLockPrefs;
import com.zennolix.ui.ChangePasscodeFragment2;
import com.zennolix.ui.ChangePatternClassicFragment;
import com.zennolix.ui.HomeFragment;
import com.zennolix.ui.LockScreenFragment;
import com.zennolix.ui.SetPasscodeFragment;
import com.zennolix.ui.SetPasswordFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import locker.android.lockpattern.widget.LockPatternView;
import locker.android.lockpattern.widget.LockPatternView.Cell;
import locker.android.lockpattern.widget.LockPatternUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The app's own lock: passcode and pattern set-up, the lock screen on re-entry, and the picture keys. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LockFlowTest {

    /**
     * Created anew by start() in each test; every helper that reads a screen goes through it, so
     * none may run before start().
     */
    private ActivityController<MainActivity> controller;

    private void start() {
        // setup() runs create, start and resume in one go; idle() then drains the fragment
        // transactions the activity posts, so top() sees the settled first screen.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    private Fragment top() {
        // Gives the fragment currently shown in main_container, or null before the first
        // transaction has run.
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private void click(int id) {
        // Looks the id up in whichever fragment is on top at that moment, so a click only reaches
        // views of the current screen; idle() lets the resulting navigation settle before the next
        // lookup.
        top().getView().findViewById(id).performClick();
        idle();
    }

    /** Leaves the app and comes back later than the 3 s in which MainActivity skips the lock. */
    private void leaveAndReturn() {
        controller.pause().stop();
        // Written after stop() and before restart(), so the resume reads a stamp 60,000 ms old,
        // far beyond the 3 s grace, and the lock screen is shown.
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
        // Settings first, then its set-password row; the assertion fails early if navigation lands
        // anywhere else.
        click(R.id.viewSetting);
        click(R.id.viewSetPass);
        assertTrue(top() instanceof SetPasswordFragment);
    }

    private void assertRejected() {
        // A refusal leaves the lock screen on top and raises the incorrect_pass toast; both must
        // hold.
        assertTrue(top() instanceof LockScreenFragment);
        assertEquals(app().getString(R.string.incorrect_pass), ShadowToast.getTextOfLatestToast());
    }

    private LockPatternView patternView() {
        return top().getView().findViewById(R.id.lock_pattern_view);
    }

    /**
     * Maps an index 0–8 of the 3×3 grid to row i / 3 and column i % 3, e.g. 5 becomes row 1,
     * column 2, and 0, 1, 2, 5 is the top row then down the right.
     */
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
        // With nothing seeded, the first screen is passcode set-up; the first 1234 moves the title
        // to text_06, the second matches it, stores the code and opens Home.
        assertTrue(top() instanceof ChangePasscodeFragment2);
        typeDigits(top().getView(), "1234");
        TextView title = top().getView().findViewById(R.id.title);
        assertEquals(app().getString(R.string.text_06), title.getText().toString());
        typeDigits(top().getView(), "1234");
        assertEquals("1234", AppLockPrefs.getPasscode(app()));
        assertTrue(top() instanceof HomeFragment);

        leaveAndReturn();
        assertTrue(top() instanceof LockScreenFragment);
        // 1111 differs from the stored 1234, so the lock must stay.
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
        // Row 0 of the style list is style 1, which the next line checks in the prefs.
        styles.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals(1, AppLockPrefs.getPasscodeStyle(app()));
        // Back leaves the style list for the set-password screen, where the change-passcode row
        // lives.
        controller.get().onBackPressed();
        idle();
        click(R.id.viewChangePass);
        assertTrue(top() instanceof SetPasscodeFragment);
        TextView title = top().getView().findViewById(R.id.title);
        // Three keys of the seeded 1234 leave the title at text_07; the fourth completes it and
        // moves to text_05, then 5678 is entered (text_06) and entered again to store it.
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
        // Style 1 must carry through to the lock: its keys are built from lock_key_rect.
        assertEquals(R.drawable.lock_key_rect, shadowOf(key.getBackground()).getCreatedFromResId());
        typeDigits(top().getView(), "1234");
        assertRejected();
        typeDigits(top().getView(), "5678");
        assertTrue(top() instanceof SetPasswordFragment);
    }

    /**
     * Presses the buttons inside passcode_view by their label, one per digit, idling after each so
     * that press's effect lands before the next.
     */
    private void pressPassCodeKeys(String digits) {
        ViewGroup pad = top().getView().findViewById(R.id.passcode_view);
        for (char c : digits.toCharArray()) {
            findButton(pad, String.valueOf(c)).performClick();
            idle();
        }
    }

    /**
     * Depth-first search through nested groups; gives the first Button whose text equals the
     * label, or null when none does.
     */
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
        // The same pattern drawn twice confirms it; only then is it stored, with lock type 20.
        drawPattern(patternView(), 0, 1, 2, 5);
        drawPattern(patternView(), 0, 1, 2, 5);
        assertEquals(LockPatternUtils.patternToString(cells(0, 1, 2, 5)), AppLockPrefs.getPattern(app()));
        assertEquals(20, AppLockPrefs.getLockType(app()));

        leaveAndReturn();
        assertTrue(top() instanceof LockScreenFragment);
        // Down the left column, which differs from 0, 1, 2, 5, so it is refused.
        drawPattern(patternView(), 0, 3, 6);
        assertRejected();
        drawPattern(patternView(), 0, 1, 2, 5);
        assertTrue(top() instanceof SetPasswordFragment);
    }

    /** The "display pattern" row decides whether the pattern lock shows the drawn path. */
    @Test
    public void displayPatternSwitchShowsOrHidesPath() {
        seedPasscode();
        // Seeds a diagonal pattern and lock type 20 so the return lands on the pattern lock; with
        // the row untouched the path is hidden.
        AppLockPrefs.setPattern(LockPatternUtils.patternToString(cells(0, 4, 8)), app());
        AppLockPrefs.setLockType(20, app());
        start();
        openSetPassword();
        leaveAndReturn();
        assertTrue(patternView().isInStealthMode());
        // Drawing the right pattern clears the lock so the display-pattern row can be clicked;
        // each click flips the setting seen on the next return.
        drawPattern(patternView(), 0, 4, 8);
        click(R.id.viewDisplayPattern);
        leaveAndReturn();
        assertFalse(patternView().isInStealthMode());
        drawPattern(patternView(), 0, 4, 8);
        click(R.id.viewDisplayPattern);
        leaveAndReturn();
        assertTrue(patternView().isInStealthMode());
    }

    /** Style 4: a photo p5.jpg taken sideways (EXIF 90°) is on key 5 of the lock, 200 px high before the turn. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureKeyShowsThePhotoScaledAndTurned() throws IOException {
        seedPasscode();
        AppLockPrefs.setPasscodeStyle(4, app());
        // An 800 × 400 picture, left half red, right half blue; saved as JPEG, so colours are
        // checked against thresholds, not exact values.
        Bitmap photo = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(photo).drawRect(0, 0, 400, 400, red);   // the left half red
        File file = new File(app().getFilesDir(), "p5.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Marks the file as turned 90°, so the key must rotate the decoded image.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        start();
        leaveAndReturn();
        Bitmap shown = ((BitmapDrawable) TestSupport.keyPicture(top().getView(), 5).getDrawable()).getBitmap();
        // 800 × 400 scaled to 200 high is 400 × 200; a quarter turn clockwise makes it 200 wide
        // and 400 high, and the left edge moves to the top.
        assertEquals(200, shown.getWidth());   // 400 x 200, then turned a quarter clockwise
        assertEquals(400, shown.getHeight());
        // Point (100, 100) lies in the top half, from the red left; (100, 300) lies in the bottom
        // half, from the blue right.
        assertTrue("the left half is on top", Color.red(shown.getPixel(100, 100)) > 200);
        assertTrue(Color.red(shown.getPixel(100, 300)) < 60);
    }
}
