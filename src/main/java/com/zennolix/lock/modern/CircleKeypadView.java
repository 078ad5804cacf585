/*
 * Gives the shared keypad presenter round keys by setting lock_key_circle on every digit key once
 * construction is done.
 */
package com.zennolix.lock.modern;

import android.view.View;

import com.zennolix.lock.BasePasscodePresenter;
import com.bs.applock.R;

/**
 * Passcode style 5: round keys, core_circle_keypad (change_passcode_circle_layout when setting up).
 */
public class CircleKeypadView extends BasePasscodePresenter {

    public CircleKeypadView(View root) {
        this(root, false, false);
    }

    public CircleKeypadView(View root, boolean lockMode) {
        // The icon view is hidden.
        this(root, lockMode, false);
    }

    public CircleKeypadView(View root, boolean lockMode, boolean showIcon) {
        super(root, lockMode, showIcon);
        // HeartKeypadView replaces this background straight after.
        setKeyBackground(R.drawable.lock_key_circle);
    }
}
