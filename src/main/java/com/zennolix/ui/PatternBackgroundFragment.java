/*
 * Same screen and behaviour as PasscodeBackgroundFragment, under its own class.
 */
package com.zennolix.ui;

/**
 * The lock background chooser opened from Set password > Change picture in pattern mode. The
 * background is shared by both lock types, so this is the passcode one under its own name.
 */
public class PatternBackgroundFragment extends PasscodeBackgroundFragment {

    /**
     * Static factories are not inherited polymorphically, so this one is needed to get an instance
     * of this class.
     */
    public static PatternBackgroundFragment newInstance() {
        return new PatternBackgroundFragment();
    }
}
