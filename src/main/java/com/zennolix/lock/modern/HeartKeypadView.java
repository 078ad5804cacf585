/*
 * Builds a circle keypad and then swaps every key's background for lock_key_heart.
 */
package com.zennolix.lock.modern;

import android.view.View;

import com.bs.applock.R;

/**
 * Passcode style 6: the circle keypad with heart keys and indicators, core_love_layout
 * (change_passcode_love_layout when setting up).
 */
public class HeartKeypadView extends CircleKeypadView {

    public HeartKeypadView(View root) {
        this(root, false, false);
    }

    public HeartKeypadView(View root, boolean lockMode) {
        this(root, lockMode, false);
    }

    public HeartKeypadView(View root, boolean lockMode, boolean showIcon) {
        super(root, lockMode, showIcon);
        // This runs after CircleKeypadView's own call, so each key first gets the circle drawable
        // and ends up with the heart.
        setKeyBackground(R.drawable.lock_key_heart);
    }
}
