/*
 * Passcode presenter for the modern keypad that adds nothing of its own. Both constructors hand
 * their arguments straight to BasePasscodePresenter, which does all the work.
 */
package com.zennolix.lock.modern;

import android.view.View;

import com.zennolix.lock.BasePasscodePresenter;

/**
 * Passcode style 2: the modern keypad of core_passcode_layout (fragment_change_passcode_picture
 * when setting up), plain digits without key outlines.
 */
public class PasscodeSlotPresenter extends BasePasscodePresenter {

    public PasscodeSlotPresenter(View root) {
        super(root);
    }

    public PasscodeSlotPresenter(View root, boolean lockMode, boolean showIcon) {
        super(root, lockMode, showIcon);
    }
}
