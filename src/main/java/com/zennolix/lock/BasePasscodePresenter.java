/*
 * Turns taps on a ten-key layout into a passcode entry of up to four digits, shows its progress on
 * the indicator children, and reports each change and each complete entry to one listener. onClick
 * is the single entry point: it sends the delete key to deleteDigit, and a digit key either to the
 * listener (edit mode) or to addDigit, which calls onEntryComplete on the fourth digit. The entry
 * lives only in this class and is cleared by reset or by a wrong code, never by a right one.
 * Subclasses change the keys only through setKeyBackground, bindKey and tintKey, which this class
 * calls when the digits move or the colour changes.
 */
package com.zennolix.lock;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bs.applock.R;

import java.util.Random;

/**
 * The key handling that every passcode style shares. The presenter finds its parts by id in the
 * view its caller inflated: the keys key_0 to key_9, the delete key del_btn, the entry indicators
 * (the children of idicator), the message line lock_message and the app icon lock_icon. All but
 * the keys may be missing from a layout. The styles differ only in their layouts, in the shape of
 * their keys (setKeyBackground) and in how a key shows its digit (bindKey).
 *
 * Lock mode (the constructors that take flags) checks a complete entry against the saved
 * passcode: right gives onPasscodeComplete, wrong gives onWrongPasscode and clears the entry.
 * Set-up mode (the one-argument constructors) reports every complete entry as complete.
 */
public abstract class BasePasscodePresenter implements PasscodeContract, View.OnClickListener {

    /**
     * addDigit ignores taps once the entry holds this many digits, and it checks the entry only at
     * exactly this length.
     */
    public static final int PASSCODE_LENGTH = 4;

    /**
     * Vibration length in milliseconds for each key tap.
     */
    private static final long KEY_VIBRATE_MS = 30;

    /**
     * Entry i of this table is the id of key i, so keys[i] starts as the key that shows digit i.
     */
    private static final int[] KEY_IDS = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
            R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};

    protected final Context context;
    protected final boolean lockMode;
    /**
     * keys[i] is the key at position i; every slot must be filled, since the constructor and
     * setKeyBackground use each one without a null check.
     */
    protected final View[] keys = new View[10];
    /**
     * digits[i] is the digit on key i: in order, unless setOption(true) shuffled them.
     */
    protected final int[] digits = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    protected View deleteKey;
    protected ViewGroup indicator;
    protected TextView messageView;
    protected ImageView iconView;
    /**
     * May be null; every call through it is guarded.
     */
    protected OnSlotSelectedListener listener;
    /**
     * The code a complete entry is checked against. Lock mode takes the saved passcode.
     */
    protected String expectedPasscode;
    /**
     * In edit mode a key tap reports its slot instead of entering a digit.
     */
    protected boolean editable;

    /**
     * The digits entered so far, as characters; only addDigit, deleteDigit and reset change it,
     * and only addDigit makes it longer.
     */
    private final StringBuilder entry = new StringBuilder();

    /**
     * Set-up mode.
     */
    protected BasePasscodePresenter(View root) {
        // Two false flags: no saved passcode is read, and any icon view is hidden.
        this(root, false, false);
    }

    /**
     * @param lockMode true checks complete entries against the saved passcode
     * @param showIcon false hides the app icon view
     */
    protected BasePasscodePresenter(View root, boolean lockMode, boolean showIcon) {
        this.context = root.getContext();
        this.lockMode = lockMode;
        if (lockMode) {
            // Read once here, so a passcode saved later is not seen by this presenter.
            expectedPasscode = AppLockPrefs.getPasscode(context);
        }
        for (int i = 0; i < keys.length; i++) {
            keys[i] = root.findViewById(KEY_IDS[i]);
            // This throws if an id is missing, so every style's layout must hold all ten keys.
            keys[i].setOnClickListener(this);
        }
        deleteKey = root.findViewById(R.id.del_btn);
        if (deleteKey != null) {
            deleteKey.setOnClickListener(this);
        }
        indicator = root.findViewById(R.id.idicator);
        messageView = root.findViewById(R.id.lock_message);
        iconView = root.findViewById(R.id.lock_icon);
        if (iconView != null && !showIcon) {
            iconView.setVisibility(View.GONE);
        }
        // In lock mode this sets the prompt; the indicator pass then clears any selected state the
        // layout started with.
        showPrompt();
        updateIndicator();
    }

    /**
     * Gives every digit key the drawable resId as its background: the key shape of a style whose
     * layout shares the plain keypad (lock_keys_plain).
     */
    protected void setKeyBackground(int resId) {
        // Subclass constructors call this after this constructor has filled keys.
        for (View key : keys) {
            key.setBackgroundResource(resId);
        }
    }

    /**
     * Shows digit on the key at position. Keys that are TextViews show it as their text. The
     * layouts already show the digits in order, so this runs only when the digits move.
     */
    protected void bindKey(int position, int digit) {
        if (keys[position] instanceof TextView) {
            ((TextView) keys[position]).setText(String.valueOf(digit));
        }
    }

    /**
     * Tints the key at position; keys that are TextViews get the colour on their text.
     */
    protected void tintKey(int position, int color) {
        if (keys[position] instanceof TextView) {
            ((TextView) keys[position]).setTextColor(color);
        }
    }

    /**
     * Pushes digits onto the keys one position at a time; setOption calls it after every change of
     * order.
     */
    protected final void bindKeys() {
        for (int i = 0; i < keys.length; i++) {
            bindKey(i, digits[i]);
        }
    }

    @Override
    public void onClick(View view) {
        // The delete key is matched first and in edit mode as well, so it always removes a digit.
        if (view == deleteKey) {
            playKeyFeedback(view);
            deleteDigit();
            return;
        }
        for (int i = 0; i < keys.length; i++) {
            // Views are matched by identity; a view that is neither the delete key nor a digit key
            // is ignored.
            if (view == keys[i]) {
                playKeyFeedback(view);
                if (editable) {
                    if (listener != null) {
                        // The digit shown is reported, not the position: after a shuffle, the key
                        // at position 3 that shows 7 reports 7.
                        listener.onSlotSelected(digits[i]);
                    }
                } else {
                    addDigit(digits[i]);
                }
                return;
            }
        }
    }

    private void addDigit(int digit) {
        // A fifth tap is dropped; after a right code the entry stays full, so further taps do
        // nothing until reset.
        if (entry.length() >= PASSCODE_LENGTH) {
            return;
        }
        // This runs before the digit is added, so the first tap after a wrong entry replaces the
        // incorrect message with the prompt.
        showPrompt();
        entry.append(digit);
        updateIndicator();
        String passcode = entry.toString();
        if (listener != null) {
            // For the fourth digit this report comes before the complete or wrong call, e.g.
            // onPasscodeChanged("1234") and then onEntryComplete("1234").
            listener.onPasscodeChanged(passcode);
        }
        if (entry.length() == PASSCODE_LENGTH) {
            onEntryComplete(passcode);
        }
    }

    private void deleteDigit() {
        // With an empty entry there is nothing to delete and no report is made.
        if (entry.length() == 0) {
            return;
        }
        entry.deleteCharAt(entry.length() - 1);
        updateIndicator();
        if (listener != null) {
            listener.onPasscodeChanged(entry.toString());
        }
    }

    /**
     * Lock mode, or a code given through an expected passcode, checks the entry; a null expected
     * code then matches nothing. Otherwise every complete entry is complete.
     */
    private void onEntryComplete(String passcode) {
        if (lockMode || expectedPasscode != null) {
            // equals with a null expected code is false, so a null code sends every entry to the
            // wrong branch.
            if (passcode.equals(expectedPasscode)) {
                if (listener != null) {
                    listener.onPasscodeComplete(passcode);
                }
            } else {
                // The entry is cleared before the listener hears of it and without an
                // onPasscodeChanged report, so the listener sees the wrong code only through this
                // call.
                reset();
                if (messageView != null) {
                    messageView.setText(R.string.incorrect_pass);
                }
                if (listener != null) {
                    listener.onWrongPasscode(passcode);
                }
            }
        } else if (listener != null) {
            listener.onPasscodeComplete(passcode);
        }
    }

    private void showPrompt() {
        // In set-up mode the message is left to the caller.
        if (messageView != null && lockMode) {
            messageView.setText(R.string.lock_enter_passcode);
        }
    }

    private void updateIndicator() {
        if (indicator == null) {
            return;
        }
        for (int i = 0; i < indicator.getChildCount(); i++) {
            // With two digits entered, children 0 and 1 are selected and the rest are cleared;
            // children past the fourth are never selected.
            indicator.getChildAt(i).setSelected(i < entry.length());
        }
    }

    /**
     * The touch sound when the sound setting is on, a short vibration when the vibrate setting is
     * on. The keys' own system click is off in the layouts, so the setting alone decides.
     */
    private void playKeyFeedback(View view) {
        // The settings are read on every tap, so a change takes effect at once.
        if (AppLockPrefs.isSoundEnabled(context)) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, -1f);
            }
        }
        if (AppLockPrefs.isVibrateEnabled(context)) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(KEY_VIBRATE_MS);
            }
        }
    }

    @Override
    public void setListener(OnSlotSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Shuffles the digits over the keys, or puts them back in order.
     */
    @Override
    public void setOption(boolean randomKeypad) {
        // The digits go back to 0 to 9 first, so false restores the order and each shuffle starts
        // from the same order.
        for (int i = 0; i < digits.length; i++) {
            digits[i] = i;
        }
        if (randomKeypad) {
            Random random = new Random();
            // Each place, from the end down, swaps with a random place at or before it, so every
            // order of the ten digits is equally likely; e.g. at i = 9, j = 4 swaps 9 and 4.
            for (int i = digits.length - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int digit = digits[i];
                digits[i] = digits[j];
                digits[j] = digit;
            }
        }
        // This also runs for false, so the keys show the plain order again.
        bindKeys();
    }

    @Override
    public void reset() {
        // This neither tells the listener nor changes the message.
        entry.setLength(0);
        updateIndicator();
    }

    @Override
    public void setColor(int color) {
        if (indicator != null) {
            for (int i = 0; i < indicator.getChildCount(); i++) {
                View dot = indicator.getChildAt(i);
                // Indicator children that are not ImageViews keep their colour.
                if (dot instanceof ImageView) {
                    ((ImageView) dot).setColorFilter(color);
                }
            }
        }
        for (int i = 0; i < keys.length; i++) {
            tintKey(i, color);
        }
        // Only a delete key that is a TextView takes the colour.
        if (deleteKey instanceof TextView) {
            ((TextView) deleteKey).setTextColor(color);
        }
    }

    @Override
    public ImageView getIconView() {
        return iconView;
    }

    @Override
    public void release() {
        // The keys still send their clicks here, so taps after release change the entry but reach
        // no listener.
        listener = null;
    }
}
