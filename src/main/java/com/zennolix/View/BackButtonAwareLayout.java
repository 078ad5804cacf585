/*
 * A FrameLayout that takes the back key out of normal dispatch and reports it to one listener set
 * with setBackButtonListener. Until a listener is set, the key goes through the usual dispatch.
 */
package com.zennolix.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * Root of the overlay lock (lock_screen_layout). An overlay window has no activity to receive the
 * back key, so this layout catches it and tells its listener.
 */
public class BackButtonAwareLayout extends FrameLayout {

    public interface BackButtonListener {
        void onBackButtonEvent();
    }

    private BackButtonListener backButtonListener;

    public BackButtonAwareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackButtonListener(BackButtonListener listener) {
        backButtonListener = listener;
    }

    /**
     * The back key is reported once, on its release, and consumed; other keys go on as usual.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && backButtonListener != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                backButtonListener.onBackButtonEvent();
            }
            // Both the press and the release are consumed, so no child sees either, and a single
            // press gives exactly one listener call.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
