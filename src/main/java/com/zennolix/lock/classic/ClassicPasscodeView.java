package com.zennolix.lock.classic;

import android.view.View;

import com.zennolix.lock.BasePasscodePresenter;

/**
 * Passcode style 1: the classic keypad of core_passcode_layout_classic.
 */
public class ClassicPasscodeView extends BasePasscodePresenter {

    public ClassicPasscodeView(View root) {
        super(root);
    }

    public ClassicPasscodeView(View root, boolean lockMode, boolean showIcon) {
        super(root, lockMode, showIcon);
    }
}
