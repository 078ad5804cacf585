/*
 * Checks each drawing on a LockPatternView against an expected pattern string and tells one
 * listener the result. The view calls onPatternStart and onPatternDetected. A wrong drawing
 * checked against a set pattern is marked, and a clearPattern runnable is posted on the view with
 * a delay; a new drawing or release cancels it. expectedPattern is the only state the check reads:
 * it comes from the saved pattern in lock mode and from setPattern otherwise.
 */
package com.zennolix.lock;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bs.applock.R;

import java.util.List;

import locker.android.lockpattern.widget.LockPatternView;
import locker.android.lockpattern.widget.LockPatternUtils;

/**
 * The pattern matching that every pattern style shares. The presenter finds its parts by id in the
 * view its caller inflated: the pattern view lock_pattern_view, the message line lock_message and
 * the app icon lock_icon; the last two may be missing from a layout.
 *
 * A finished drawing is compared with the expected pattern: in lock mode (the constructors that
 * take flags) the saved one, in set-up mode whatever setPattern last set; null matches nothing.
 * In lock mode the drawn path shows only when the "display pattern" setting is on.
 */
public abstract class BasePatternPresenter implements PatternContract, LockPatternView.OnPatternListener {

    /**
     * How long a wrong drawing stays on screen before it is cleared.
     */
    private static final long WRONG_PATTERN_CLEAR_MS = 1000;

    protected final Context context;
    protected final boolean lockMode;
    protected LockPatternView patternView;
    protected TextView messageView;
    protected ImageView iconView;
    protected PatternListener listener;
    /**
     * Compared with equals to the string that LockPatternUtils.patternToString makes of a drawing.
     */
    protected String expectedPattern;

    /**
     * Posted on the pattern view and removed wherever a pending clear must not fire.
     */
    private final Runnable clearPattern = new Runnable() {
        @Override
        public void run() {
            patternView.clearPattern();
        }
    };

    /**
     * Set-up mode.
     */
    protected BasePatternPresenter(View root) {
        // In set-up mode expectedPattern stays null until setPattern is called, and the icon view
        // is hidden.
        this(root, false, false);
    }

    /**
     * @param lockMode true checks drawings against the saved pattern
     * @param showIcon false hides the app icon view
     */
    protected BasePatternPresenter(View root, boolean lockMode, boolean showIcon) {
        this.context = root.getContext();
        this.lockMode = lockMode;
        patternView = root.findViewById(R.id.lock_pattern_view);
        // From here on the view reports drawings to this presenter; release detaches it.
        patternView.setOnPatternListener(this);
        messageView = root.findViewById(R.id.lock_message);
        iconView = root.findViewById(R.id.lock_icon);
        if (iconView != null && !showIcon) {
            iconView.setVisibility(View.GONE);
        }
        if (lockMode) {
            expectedPattern = AppLockPrefs.getPattern(context);
            // Applies the saved display setting; set-up mode leaves the view as the layout built
            // it.
            setOption(AppLockPrefs.isPatternVisible(context));
            if (messageView != null) {
                messageView.setText(R.string.lock_draw_pattern);
            }
        }
    }

    @Override
    public void onPatternStart() {
        // Without this, a drawing started within a second of a wrong one would be wiped when the
        // pending clear fires.
        patternView.removeCallbacks(clearPattern);
        if (messageView != null && lockMode) {
            messageView.setText(R.string.lock_draw_pattern);
        }
    }

    /**
     * The listener is told while the view still holds the drawing, so it can read it. A wrong
     * drawing checked against a pattern shows red and is cleared after a moment.
     */
    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        // With expectedPattern null this is false, so the drawing goes to the wrong branch.
        if (LockPatternUtils.patternToString(pattern).equals(expectedPattern)) {
            patternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
            if (listener != null) {
                listener.onPatternCorrect(patternView);
            }
        } else {
            // With no expected pattern (set-up mode before setPattern) the drawing is neither
            // marked red nor cleared, so it stays on the view for the listener to read.
            if (expectedPattern != null) {
                patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                // The view is cleared 1000 ms later, unless onPatternStart or release removes the
                // runnable first.
                patternView.postDelayed(clearPattern, WRONG_PATTERN_CLEAR_MS);
                if (messageView != null) {
                    messageView.setText(R.string.incorrect_pass);
                }
            }
            if (listener != null) {
                // Called for every mismatch, including when no pattern is set.
                listener.onPatternWrong(patternView);
            }
        }
    }

    @Override
    public void setListener(PatternListener listener) {
        this.listener = listener;
    }

    @Override
    public void setOption(boolean patternVisible) {
        // Stealth mode hides the path, so true here turns stealth mode off.
        patternView.setInStealthMode(!patternVisible);
    }

    @Override
    public void setColor(int color) {
        patternView.setPathColor(color);
    }

    @Override
    public ImageView getIconView() {
        return iconView;
    }

    @Override
    public void setPattern(String pattern) {
        expectedPattern = pattern;
    }

    @Override
    public void release() {
        listener = null;
        // Without this, a pending clear would still run on the view after the presenter has let
        // go.
        patternView.removeCallbacks(clearPattern);
        patternView.setOnPatternListener(null);
    }
}
