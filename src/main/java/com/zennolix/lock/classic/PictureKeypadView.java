package com.zennolix.lock.classic;

import android.view.View;

import com.zennolix.lock.modern.PasscodeSlotPresenter;
import com.bs.applock.R;

/**
 * Passcode style 3: the layout of style 2 with each key drawn as a ring.
 */
public class PictureKeypadView extends PasscodeSlotPresenter {

    public PictureKeypadView(View root) {
        super(root);
        drawRingKeys();
    }

    public PictureKeypadView(View root, boolean lockMode, boolean showIcon) {
        super(root, lockMode, showIcon);
        drawRingKeys();
    }

    private void drawRingKeys() {
        for (View key : keys) {
            key.setBackgroundResource(R.drawable.lock_key_ring);
        }
    }
}
