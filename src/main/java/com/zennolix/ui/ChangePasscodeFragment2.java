/*
 * Drives a three-step passcode change on a picture slot keypad: verify the stored passcode, take a
 * new one, then confirm it. onViewCreated builds the PasscodeSlotPresenter and routes each
 * completed entry to handlePasscode. handlePasscode compares the entry, moves step through setStep
 * and, on a matching confirmation, saves it to AppLockPrefs and pops the back stack. step,
 * newPasscode and listener are kept by PasscodeFragment and shared across calls. setStep needs
 * passcodeView and titleText, so it works only once onViewCreated has run.
 */
package com.zennolix.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zennolix.lock.AppLockPrefs;
import com.zennolix.lock.PasscodeContract;
import com.zennolix.lock.modern.PasscodeSlotPresenter;
import com.zennolix.util.DisplayUtil;
import com.zennolix.util.Logger;
import com.bs.applock.R;
import com.bsoft.core.AdHelper;

public class ChangePasscodeFragment2 extends PasscodeFragment {

    private StringBuilder buffer = new StringBuilder();
    private TextView titleText;
    private static final long ANIMATION_DURATION = 200L;
    private Toolbar toolbar;
    private boolean fromChange;
    /**
     * Indexed directly by the saved background index: a saved value from 1 to 11 picks s2 to s12,
     * while 0 or less falls through to the plain green color.
     */
    private int[] backgrounds = {R.drawable.s1, R.drawable.s2, R.drawable.s3, R.drawable.s4, R.drawable.s5
            , R.drawable.s6, R.drawable.s7, R.drawable.s8, R.drawable.s9, R.drawable.s10, R.drawable.s11, R.drawable.s12};


    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_passcode_picture, container, false);
    }

    /**
     * Called once per completed entry. Each branch either advances step or stays, and every step
     * change goes through setStep so the slots are cleared and the title follows.
     */
    private void handlePasscode(String passcode) {
        buffer = new StringBuilder();
        switch (step) {
            // verify the current passcode
            case STEP_VERIFY_OLD:
                String oldPasscode = AppLockPrefs.getPasscode(getActivity());
                // Trimmed before comparing, so spaces around the entered string do not cause a
                // mismatch with the stored passcode.
                if (passcode.trim().equals(oldPasscode)) {
                    setStep(STEP_ENTER_NEW);
                } else {
                    DisplayUtil.signalError(getActivity());
                    DisplayUtil.showToast(getActivity(), R.string.error_old_passcode);
                    passcodeView.reset();
                }
                break;

            // enter the new passcode
            case STEP_ENTER_NEW:
                // Kept as entered; the confirm branch compares the next entry against it.
                newPasscode = passcode;
                setStep(STEP_CONFIRM_NEW);
                break;

            // confirm the new passcode
            case STEP_CONFIRM_NEW:
                if (passcode.trim().equals(newPasscode)) {
                    AppLockPrefs.setPasscode(passcode, getActivity());
                    // The listener is called after the pop and then cleared, so it is notified at
                    // most once.
                    getFragmentManager().popBackStack();
                    if (listener != null) {
                        listener.onPasscodeSet(passcode);
                        listener = null;
                    }
                    DisplayUtil.showToast(getActivity(), R.string.msg_change_passcode_successfully);
                } else {
                    DisplayUtil.signalError(getActivity());
                    DisplayUtil.showToast(getActivity(), R.string.error_new_passcode_not_match);
                    // A mismatch drops back to entering a new passcode rather than to
                    // verification; newPasscode is overwritten by the next entry.
                    setStep(STEP_ENTER_NEW);
                }
                break;
        }
    }

    @Override
    protected void setStep(int step) {
        this.step = step;
        // Clearing the slots on each step change means the next entry starts empty, for example
        // after a failed confirmation.
        passcodeView.reset();
        updateTitle();

    }

    private void setupAd() {
        AdHelper.create(requireActivity(), (FrameLayout) getView().findViewById(R.id.ad_view))
                .setAdUnitId(getString(R.string.smart_banner_ad_id))
                .load();
    }

    private PasscodeSlotPresenter passcodeView;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.set_password));
        setupAd();
        // An index of 3 shows backgrounds[3], the s4 drawable; the index is read from AppLockPrefs
        // twice.
        if (AppLockPrefs.getBackgroundIndex(getContext()) >= 1) {
            view.setBackground(getResources().getDrawable(backgrounds[AppLockPrefs.getBackgroundIndex(getContext())]));
        } else {
            view.setBackgroundColor(getResources().getColor(R.color.green_bg));
        }

        // fromChange comes from newInstance's arguments, so a recreated fragment keeps the change
        // title and back arrow.
        fromChange = getArguments() != null && getArguments().getBoolean("fromChange");
        Logger.log("CHANGEEEEEEEEEEE Picture " + fromChange);

        // Only the change flow gets the change title and back arrow; otherwise the toolbar keeps
        // the set-password title from above.
        if (fromChange) {
            updateToolbar();
        }
        titleText = view.findViewById(R.id.title);
        // createPasscodeView builds a new presenter on each call, so the result is cast and kept here
        // once.
        passcodeView = (PasscodeSlotPresenter) createPasscodeView();
        // Only a completed entry matters here; slot taps and partial changes are ignored.
        passcodeView.setListener(new PasscodeContract.OnSlotSelectedListener() {

            @Override
            public void onPasscodeComplete(String passcode) {
                handlePasscode(passcode);
            }

            @Override
            public void onSlotSelected(int index) {

            }

            @Override
            public void onPasscodeChanged(String passcode) {

            }

            @Override
            public void onWrongPasscode(String passcode) {

            }
        });
        // Shows the title for whatever step the base class holds on entry.
        updateTitle();

    }

    private void updateTitle() {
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

    public void updateToolbar() {
        Logger.log("TOOOLLBARR " + toolbar);
        // toolbar is null until onViewCreated, so an earlier call does nothing.
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.change_pass));
            toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });
        }
    }

    /**
     * fromChange goes into the arguments, which the system keeps when it recreates the fragment.
     */
    public static ChangePasscodeFragment2 newInstance(boolean fromChange) {
        ChangePasscodeFragment2 fragment = new ChangePasscodeFragment2();
        Bundle arguments = new Bundle();
        // The key must match the one read back in onViewCreated.
        arguments.putBoolean("fromChange", fromChange);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected PasscodeContract createPasscodeView() {
        // Reads getView, so it gives a usable presenter only once onCreateView has returned.
        return new PasscodeSlotPresenter(getView());
    }
}
