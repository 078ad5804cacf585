package com.zennolix.lock.modern;

import android.view.View;

/**
 * Passcode style 6: the circle keypad with heart keys and indicators, core_love_layout
 * (change_passcode_love_layout when setting up).
 */
public class HeartKeypadView extends CircleKeypadView {

    public HeartKeypadView(View root) {
        super(root);
    }

    public HeartKeypadView(View root, boolean lockMode) {
        super(root, lockMode);
    }

    public HeartKeypadView(View root, boolean lockMode, boolean showIcon) {
        super(root, lockMode, showIcon);
    }
}
