/*
 * Puts the boxed lock_key_rect background on the ten keys of the shared keypad presenter; all
 * behaviour comes from the base class.
 */
package com.zennolix.lock.classic;

import android.view.View;

import com.zennolix.lock.BasePasscodePresenter;
import com.bs.applock.R;

/**
 * Passcode style 1: the classic keypad of core_passcode_layout_classic, boxed keys.
 */
public class ClassicPasscodeView extends BasePasscodePresenter {

    public ClassicPasscodeView(View root) {
        // Set-up mode: no saved passcode is read and the icon view is hidden.
        this(root, false, false);
    }

    public ClassicPasscodeView(View root, boolean lockMode, boolean showIcon) {
        super(root, lockMode, showIcon);
        // Called after super returns, when keys has been filled.
        setKeyBackground(R.drawable.lock_key_rect);
    }
}
