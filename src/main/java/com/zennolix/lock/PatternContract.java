/*
 * Declares the calls a screen makes on a pattern presenter, and the listener that hears whether
 * each finished drawing matched the pattern from setPattern or the saved one.
 */
package com.zennolix.lock;

import android.widget.ImageView;

import locker.android.lockpattern.widget.LockPatternView;

/**
 * What a lock or set-up screen drives on a pattern view, whatever its style. A presenter wraps a
 * pattern layout that its caller inflated.
 */
public interface PatternContract {

    /**
     * Every callback goes to this one listener; setting another replaces it.
     */
    void setListener(PatternListener listener);

    /**
     * true shows the drawn path, false hides it while drawing.
     */
    void setOption(boolean patternVisible);

    /**
     * Colour of the drawn path.
     */
    void setColor(int color);

    /**
     * The view that shows the locked app's icon, or null where the layout has none.
     */
    ImageView getIconView();

    /**
     * The pattern that a drawing must match, as AppLockPrefs stores it; null matches nothing.
     */
    void setPattern(String pattern);

    /**
     * Drops the listener and whatever else the presenter holds.
     */
    void release();

    /**
     * Told after each finished drawing; the view still holds the drawn pattern.
     */
    interface PatternListener {
        /**
         * By the time this is called the view is already in its Correct display mode.
         */
        void onPatternCorrect(LockPatternView patternView);

        /**
         * While no pattern is set this is called for every drawing, and the drawing is left on the
         * view.
         */
        void onPatternWrong(LockPatternView patternView);
    }
}
