/*
 * Gives the shared pattern presenter three constructors and adds nothing else.
 */
package com.zennolix.lock.classic;

import android.view.View;

import com.zennolix.lock.BasePatternPresenter;

/**
 * Pattern style 1: core_pattern_layout_classic (fragment_change_pattern_classic when setting up).
 */
public class ClassicPatternView extends BasePatternPresenter {

    /**
     * Set-up mode, with the icon view hidden.
     */
    public ClassicPatternView(View root) {
        super(root);
    }

    /**
     * The icon view is hidden.
     */
    public ClassicPatternView(View root, boolean lockMode) {
        super(root, lockMode, false);
    }

    public ClassicPatternView(View root, boolean lockMode, boolean showIcon) {
        super(root, lockMode, showIcon);
    }
}
