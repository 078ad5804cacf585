/*
 * Holds the shared change-pattern flow for its subclasses as a three-step state machine: verify
 * the stored pattern, enter a new one, confirm it. A subclass supplies the widget through
 * createPatternView, and onViewCreated wires it so both correct and wrong results reach
 * onPatternEntered. That method reads step, sets the next pattern on the widget and calls setStep.
 * On a confirmed new pattern it stores it in AppLockPrefs, pops the back stack and notifies
 * callback once; onDestroy sends null to a callback that was never notified. setChangeMode must be
 * called before the view is created to affect the title.
 */
package com.zennolix.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zennolix.lock.AppLockPrefs;
import com.zennolix.lock.PatternContract;
import com.zennolix.util.DisplayUtil;
import com.zennolix.util.Logger;
import com.bs.applock.R;

import locker.android.lockpattern.widget.LockPatternView;
import locker.android.lockpattern.widget.LockPatternUtils;

public abstract class ChangePatternFragment extends Fragment {

    /**
     * Step values are compared in updateTitle and onPatternEntered; 0, the field default, matches
     * none of them.
     */
    protected static final int STEP_VERIFY_OLD = 1;
    protected static final int STEP_ENTER_NEW = 2;
    protected static final int STEP_CONFIRM_NEW = 3;
    private TextView titleText;
    private boolean changeMode;
    private int[] backgrounds = {R.drawable.s1, R.drawable.s2, R.drawable.s3, R.drawable.s4, R.drawable.s5
            , R.drawable.s6, R.drawable.s7, R.drawable.s8, R.drawable.s9, R.drawable.s10, R.drawable.s11, R.drawable.s12};

    protected int step;
    protected PatternCallback callback;
    protected PatternContract patternView;

    private void setupToolbar() {
        Toolbar toolbar = getView().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.set_password);
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        Logger.log("CHANGEEEEEEEEEEE Pattern " + changeMode);

        // changeMode is read only here, during onViewCreated, so a later setChangeMode leaves the
        // title unchanged.
        if (changeMode) {
            toolbar.setTitle(getString(R.string.change_pass));
        }
    }

    public void setChangeMode(boolean changeMode) {
        this.changeMode = changeMode;
    }

    /**
     * Unlike ChangePasscodeFragment2 this does not clear the widget; onPatternEntered sets the
     * widget's pattern itself.
     */
    protected void setStep(int step) {
        this.step = step;
        updateTitle();
    }

    protected void updateTitle() {
        switch (step) {
            case STEP_VERIFY_OLD:
                titleText.setText(R.string.text_07);
                break;
            case STEP_ENTER_NEW:
                titleText.setText(R.string.text_05);
                break;
            case STEP_CONFIRM_NEW:
                titleText.setText(R.string.text_06);
                break;
        }
    }

    public boolean isChangeMode() {
        return changeMode;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("onDestroy");
        // callback is cleared after a successful save, so null reaches it only when the fragment
        // goes away without one.
        if (callback != null) {
            callback.onPatternSet(null);
        }
        if (patternView != null) {
            patternView.release();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created first because the listener and the step setup below both use it.
        patternView = createPatternView();
        setupToolbar();
        titleText = getView().findViewById(R.id.title);
        if (AppLockPrefs.getBackgroundIndex(getContext()) >= 1) {
            view.setBackground(getResources().getDrawable(backgrounds[AppLockPrefs.getBackgroundIndex(getContext())]));
        } else {
            view.setBackgroundColor(getResources().getColor(R.color.green_bg));
        }
        // Both outcomes funnel into onPatternEntered with the drawn pattern as a string; the
        // confirmed flag tells which one the widget reported.
        patternView.setListener(new PatternContract.PatternListener() {
            @Override
            public void onPatternWrong(LockPatternView view) {
                String pattern = LockPatternUtils.patternToString(view.getPattern());
                onPatternEntered(pattern, false);
            }

            @Override
            public void onPatternCorrect(LockPatternView view) {
                String pattern = LockPatternUtils.patternToString(view.getPattern());
                onPatternEntered(pattern, true);
            }
        });
        // With no stored pattern there is nothing to verify, so the flow starts at entering a new
        // one; otherwise the stored pattern is handed to the widget.
        if (AppLockPrefs.getPattern(getActivity()) == null) {
            step = STEP_ENTER_NEW;
        } else {
            step = STEP_VERIFY_OLD;
            patternView.setPattern(AppLockPrefs.getPattern(getActivity()));
        }
        updateTitle();
    }

    protected abstract PatternContract createPatternView();

    protected void onPatternEntered(String pattern, boolean confirmed) {
        // Any unconfirmed drawing signals an error first, whatever the step, and then the step
        // decides what else happens.
        if (!confirmed) {
            DisplayUtil.signalError(getActivity());
            Logger.log("DAYYYYY ");
        }
        switch (step) {
            case STEP_VERIFY_OLD:
                if (confirmed) {
                    setStep(STEP_ENTER_NEW);
                    // Clears the widget's pattern before a new one is drawn.
                    patternView.setPattern(null);
                } else {
                    DisplayUtil.showToast(getActivity(), R.string.error_old_passcode);
                }
                break;
            case STEP_ENTER_NEW:
                // The new drawing is handed to the widget before the confirm step, so that step
                // compares the next drawing against it.
                patternView.setPattern(pattern);
                setStep(STEP_CONFIRM_NEW);
                break;
            case STEP_CONFIRM_NEW:
                if (confirmed) {
                    AppLockPrefs.setPattern(pattern, getActivity());
                    DisplayUtil.showToast(getActivity(), R.string.msg_change_passcode_successfully);
                    // The pattern is saved before popping; callback then receives it and is
                    // cleared, so onDestroy will not send it null.
                    getFragmentManager().popBackStack();
                    if (callback != null) {
                        callback.onPatternSet(pattern);
                        callback = null;
                    }
                } else {
                    DisplayUtil.showToast(getActivity(), R.string.error_new_passcode_not_match);
                    // Goes back to entering a new pattern; the next drawing replaces the pattern
                    // handed to the widget.
                    setStep(STEP_ENTER_NEW);
                }
                break;
        }
    }

    public void setCallback(PatternCallback callback) {
        this.callback = callback;
    }


    /**
     * Receives the saved pattern string, or null when the fragment is destroyed without a save.
     */
    public interface PatternCallback {
        void onPatternSet(String pattern);
    }
}
