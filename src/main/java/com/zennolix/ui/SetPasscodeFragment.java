/*
 * Changes or sets the passcode using a text-based PassCodeView from a library rather than a keypad
 * contract. The view reports every text change, and an entry is passed to handleInput only when
 * its length equals the length set in PasscodeFragment. handleInput then verifies the old code,
 * records a new one, or confirms and saves it, moving between steps through setStep. A successful
 * save shows a toast, pops the fragment and tells the callback once.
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
import com.zennolix.lock.classic.ClassicPasscodeView;
import com.zennolix.util.DisplayUtil;
import com.zennolix.util.Logger;
import com.bs.applock.R;
import com.bsoft.core.AdHelper;

import in.arjsna.passcodeview.PassCodeView;

public class SetPasscodeFragment extends PasscodeFragment {
    private PassCodeView passcodeView;
    private TextView titleView;

    private Toolbar toolbar;
    private boolean showToolbar;

    /**
     * Each step reads the step field that PasscodeFragment.onViewCreated set before any text could
     * arrive.
     */
    private void handleInput(String key) {
        switch (step) {
            case STEP_VERIFY_OLD:
                String savedPassword = AppLockPrefs.getPasscode(getActivity());

                // Compares the trimmed entry with the saved code; on a mismatch the step stays and
                // the field is cleared for another try.
                if (key.trim().equals(savedPassword)) {
                    setStep(STEP_ENTER_NEW);
                } else {
                    DisplayUtil.signalError(getActivity());
                    DisplayUtil.showToast(getActivity(), getString(R.string.error_old_passcode));
                    passcodeView.reset();
                }
                break;

            case STEP_ENTER_NEW:
                // Kept for the confirm step. For example, 4321 here and 4321 again saves it, while
                // 4312 shows the mismatch toast and returns to step 2.
                newPasscode = key;
                setStep(STEP_CONFIRM_NEW);
                break;

            case STEP_CONFIRM_NEW:
                if (key.trim().equals(newPasscode)) {
                    // Saved and announced before the pop, then the listener is told.
                    AppLockPrefs.setPasscode(key, getActivity());
                    DisplayUtil.showToast(getActivity(), getString(R.string.msg_change_passcode_successfully));
                    getFragmentManager().popBackStack();
                    if (listener != null) {
                        listener.onPasscodeSet(key);
                        // Cleared so onDestroy does not send null after a code was saved.
                        listener = null;
                    }
                } else {
                    DisplayUtil.signalError(getActivity());
                    DisplayUtil.showToast(getActivity(), getString(R.string.error_new_passcode_not_match));
                    // Going back to step 2 clears the field, so the first entry must be retyped
                    // too.
                    setStep(STEP_ENTER_NEW);
                }
                break;

        }
    }

    private void loadAd() {
        AdHelper.create(requireActivity(), (FrameLayout) getView().findViewById(R.id.ad_view)).setAdUnitId(getString(R.string.smart_banner_ad_id)).load();
    }

    /**
     * Maps steps 1 to 3 to prompts; other values change nothing.
     */
    private void updateTitle() {
        switch (step) {
            case STEP_VERIFY_OLD:

                titleView.setText(R.string.text_07);

                break;

            case STEP_ENTER_NEW:
                titleView.setText(R.string.text_05);

                break;

            case STEP_CONFIRM_NEW:
                titleView.setText(R.string.text_06);

                break;
        }
    }

    @Override
    protected void setStep(int step) {
        // Set before updateTitle reads it; the reset clears the finished entry so the next one
        // starts empty.
        this.step = step;
        passcodeView.reset();
        updateTitle();
    }

    @Override
    protected PasscodeContract createPasscodeView() {
        // Builds on the inflated root view, which exists only after onCreateView.
        return new ClassicPasscodeView(getView());
    }

    public void setupToolbar() {
        // Without a toolbar in the layout this does nothing; the back arrow uses the activity's
        // back handling.
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.change_pass));
            toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();

                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_passcode, container, false);
    }

    private int[] backgrounds = new int[]{R.drawable.s1, R.drawable.s2, R.drawable.s3, R.drawable.s4, R.drawable.s5, R.drawable.s6, R.drawable.s7, R.drawable.s8, R.drawable.s9, R.drawable.s10, R.drawable.s11, R.drawable.s12};

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Index 1 or above picks from backgrounds, so 6 shows s7; smaller values use the green
        // color.
        if (AppLockPrefs.getBackgroundIndex(getContext()) >= 1)
            view.setBackground(getResources().getDrawable(backgrounds[AppLockPrefs.getBackgroundIndex(getContext())]));
        else
            view.setBackgroundColor(getResources().getColor(R.color.green_bg));

        loadAd();
        titleView = view.findViewById(R.id.title);

        passcodeView = view.findViewById(R.id.passcode_view);

        // The listener fires on every change, including partial entries.
        passcodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                // Acts only on a full-length entry; shorter text is ignored until it reaches
                // passcodeLength.
                if (text.length() == passcodeLength) {
                    handleInput(text);
                }
            }
        });

        // The step was set in the super call, so the first prompt matches whether a passcode is
        // already saved.
        updateTitle();

        toolbar = view.findViewById(R.id.toolbar);
        // Without showToolbar this title stays; setupToolbar below replaces it with the change
        // title.
        toolbar.setTitle(getString(R.string.set_password));
        if (showToolbar) {
            setupToolbar();
        }
        Logger.log("CLASSSSSSS init");
    }

    public static SetPasscodeFragment newInstance(boolean showToolbar) {
        // The flag is set on the field, not in arguments, so a recreated fragment has it false.
        SetPasscodeFragment fragment = new SetPasscodeFragment();
        fragment.showToolbar = showToolbar;
        return fragment;
    }
}
