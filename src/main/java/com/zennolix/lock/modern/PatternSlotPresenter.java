/*
 * Pattern presenter for the modern layout that only forwards to BasePatternPresenter.
 */
package com.zennolix.lock.modern;

import android.view.View;

import com.zennolix.lock.BasePatternPresenter;

/**
 * Pattern style 2: core_pattern_layout_modern (fragment_change_pattern_picture when setting up).
 */
public class PatternSlotPresenter extends BasePatternPresenter {

    public PatternSlotPresenter(View root) {
        super(root);
    }

    /**
     * With only two arguments, showIcon is passed as false.
     */
    public PatternSlotPresenter(View root, boolean lockMode) {
        super(root, lockMode, false);
    }

    public PatternSlotPresenter(View root, boolean lockMode, boolean showIcon) {
        super(root, lockMode, showIcon);
    }
}
