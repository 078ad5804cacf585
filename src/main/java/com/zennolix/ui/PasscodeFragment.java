/*
 * Holds the shared state of the passcode screens: the current step, the first new entry and the
 * expected length. onViewCreated starts the flow at verify when a passcode is saved and at entry
 * when none is. Subclasses provide setStep. The callback is told of a saved code, or gets null
 * when the fragment is destroyed while still holding it.
 */
package com.zennolix.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.zennolix.lock.AppLockPrefs;
import com.zennolix.lock.BasePasscodePresenter;

public abstract class PasscodeFragment extends LockFragment {
    /**
     * Step values the subclasses switch on: 1 checks the saved code, 2 takes a new one, 3 confirms
     * it.
     */
    protected static final int STEP_VERIFY_OLD = 1;
    protected static final int STEP_ENTER_NEW = 2;
    protected static final int STEP_CONFIRM_NEW = 3;

    protected String newPasscode;
    protected int step;

    protected int passcodeLength;

    protected abstract void setStep(int step);

    /**
     * Subclasses clear this after a successful change, so it is still set at destroy time only
     * when no code was saved.
     */
    protected PasscodeCallback listener;

    public void setListener(PasscodeCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("onDestroy");
        if (listener != null) {
            // Signals that the screen closed without a new passcode.
            listener.onPasscodeSet(null);
        }
    }

    public interface PasscodeCallback {
        void onPasscodeSet(String passcode);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no saved passcode there is nothing to verify, so the flow starts at entering a new
        // one.
        if (AppLockPrefs.getPasscode(getActivity()) == null) {
            step = STEP_ENTER_NEW;
        } else {
            step = STEP_VERIFY_OLD;
        }

        // Passcodes are four characters long
        passcodeLength = BasePasscodePresenter.PASSCODE_LENGTH;
    }
}
