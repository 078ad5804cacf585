/*
 * Builds the PasscodeSlotPresenter keypad and then gives its keys the lock_key_ring background.
 */
package com.zennolix.lock.classic;

import android.view.View;

import com.zennolix.lock.modern.PasscodeSlotPresenter;
import com.bs.applock.R;

/**
 * Passcode style 3: the layout of style 2 with each key drawn as a ring.
 */
public class PictureKeypadView extends PasscodeSlotPresenter {

    public PictureKeypadView(View root) {
        // Both flags are false, as in the other styles' one-argument constructors.
        this(root, false, false);
    }

    public PictureKeypadView(View root, boolean lockMode, boolean showIcon) {
        super(root, lockMode, showIcon);
        // Called after super returns, so it comes after any background the superclass constructor
        // set.
        setKeyBackground(R.drawable.lock_key_ring);
    }
}
