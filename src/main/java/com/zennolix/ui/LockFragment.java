/*
 * Abstract fragment base whose subclasses each build and return a PasscodeContract view.
 */
package com.zennolix.ui;

import androidx.fragment.app.Fragment;

import com.zennolix.lock.PasscodeContract;

public abstract class LockFragment extends Fragment{
    protected abstract PasscodeContract createPasscodeView();
}
