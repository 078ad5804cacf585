/*
 * Declares the calls a screen makes on a passcode keypad presenter, and the callbacks it gets back
 * through OnSlotSelectedListener. The screen sets a listener and may then shuffle, tint and reset
 * the keypad; release ends the pairing.
 */
package com.zennolix.lock;

import android.widget.ImageView;

/**
 * What a lock or set-up screen drives on a passcode keypad, whatever its style. A presenter wraps a
 * keypad layout that its caller inflated.
 */
public interface PasscodeContract {

    /**
     * Every callback goes to this one listener; setting another replaces it.
     */
    void setListener(OnSlotSelectedListener listener);

    /**
     * true shuffles the digits over the keys, false puts them back in order.
     */
    void setOption(boolean randomKeypad);

    /**
     * Clears the entry.
     */
    void reset();

    /**
     * Tints the entry indicators and the digits.
     */
    void setColor(int color);

    /**
     * The view that shows the locked app's icon, or null where the layout has none.
     */
    ImageView getIconView();

    /**
     * Drops the listener and whatever else the presenter holds.
     */
    void release();

    /**
     * For the digit that completes an entry, onPasscodeChanged comes first, then exactly one of
     * onPasscodeComplete or onWrongPasscode.
     */
    interface OnSlotSelectedListener {
        /**
         * A key was tapped in edit mode; index is the digit (slot) of that key.
         */
        void onSlotSelected(int index);

        /**
         * A digit was added or deleted; passcode is the entry so far.
         */
        void onPasscodeChanged(String passcode);

        /**
         * In lock mode: a complete entry that is not the saved passcode. The entry is cleared.
         */
        void onWrongPasscode(String passcode);

        /**
         * In lock mode: the saved passcode was entered. In set-up mode: any complete entry.
         */
        void onPasscodeComplete(String passcode);
    }
}
