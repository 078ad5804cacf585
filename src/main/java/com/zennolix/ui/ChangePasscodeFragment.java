/*
 * Carries out the same verify, enter and confirm passcode change as the circle variant, but on an
 * image keypad with its own layout. handleInput receives each finished entry from the keypad and
 * moves through the step kept in PasscodeFragment. Each move goes through setStep, which clears
 * the keypad and updates the title. After a confirmed match it saves the code, keeps the current
 * lock type, pops the fragment and tells the callback once. The keypad is built before the toolbar
 * and ad in onViewCreated, and the title is shown last, after the step is known.
 */
package com.zennolix.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zennolix.lock.AppLockPrefs;
import com.zennolix.lock.PasscodeContract;
import com.zennolix.lock.modern.ImageKeypadView;
import com.zennolix.util.DisplayUtil;
import com.bs.applock.R;
import com.bsoft.core.AdHelper;

public class ChangePasscodeFragment extends PasscodeFragment {

    private ImageKeypadView inputView;
    private TextView titleView;
    private StringBuilder buffer = new StringBuilder();

    private boolean showToolbar;

    private Toolbar toolbar;

    private static final long DELAY_MS = 200;

    /**
     * Receives the full entry from the keypad; each step either advances, reports an error, or
     * does nothing for an unknown step.
     */
    private void handleInput(String key) {
        buffer = new StringBuilder();

        switch (step) {
            case STEP_VERIFY_OLD:
                String savedPassword = AppLockPrefs.getPasscode(getActivity());
                // Compares the trimmed entry with the saved code; on failure the step stays at
                // verify, the device signals an error and the entry is cleared.
                if (key.trim().equals(savedPassword)) {
                    setStep(STEP_ENTER_NEW);
                } else {
                    DisplayUtil.signalError(getActivity());
                    DisplayUtil.showToast(getActivity(), R.string.error_old_passcode);
                    inputView.reset();
                }
                break;

            case STEP_ENTER_NEW:
                // Held for the confirm step; moving to step 3 clears the keypad so the same code
                // has to be typed again.
                newPasscode = key;
                setStep(STEP_CONFIRM_NEW);
                break;

            case STEP_CONFIRM_NEW:
                if (key.trim().equals(newPasscode)) {

                    // The current lock type is read and then written back before and after the
                    // passcode is saved, so the saved lock type stays what it was.
                    int lockType = AppLockPrefs.getLockType(getContext());

                    AppLockPrefs.setLockType(lockType, getContext());


                    AppLockPrefs.setPasscode(key, getActivity());

                    getFragmentManager().popBackStack();
                    AppLockPrefs.setLockType(lockType, getActivity());

                    // Nulling the listener after a successful change stops
                    // PasscodeFragment.onDestroy from also sending it null.
                    if (listener != null) {
                        listener.onPasscodeSet(key);
                        listener = null;
                    }
                    DisplayUtil.showToast(getActivity(), R.string.msg_change_passcode_successfully);
                } else {
                    DisplayUtil.signalError(getActivity());
                    DisplayUtil.showToast(getActivity(), R.string.error_new_passcode_not_match);
                    // A mismatch returns to the enter step. For example, 5678 followed by 5687
                    // shows the mismatch toast and both entries must be made again.
                    setStep(STEP_ENTER_NEW);
                }
                break;
        }
    }

    private void loadAd() {
        AdHelper.create(requireActivity(), (FrameLayout) getView().findViewById(R.id.ad_view)).setAdUnitId(getString(R.string.smart_banner_ad_id)).load();
    }

    /**
     * Chooses the prompt from the step value; values other than 1 to 3 leave the text unchanged.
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
        // Stores the step before updateTitle reads it; inputView must already be set, so this
        // cannot run before onViewCreated.
        this.step = step;
        inputView.reset();
        updateTitle();
    }

    @Override
    protected PasscodeContract createPasscodeView() {
        Log.e("base", "corepicture");
        // Built on the inflated root view, which exists only after onCreateView.
        return new ImageKeypadView(getView());
    }

    public void setupToolbar() {
        // Only runs its setup when the layout has a toolbar; the back arrow defers to the
        // activity's back handling.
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
        return inflater.inflate(R.layout.change_pass_layout, container, false);
    }

    /**
     * Drawables chosen by the stored background index.
     */
    private int[] backgrounds = new int[]{R.drawable.s1, R.drawable.s2, R.drawable.s3, R.drawable.s4, R.drawable.s5, R.drawable.s6, R.drawable.s7, R.drawable.s8, R.drawable.s9, R.drawable.s10, R.drawable.s11, R.drawable.s12};

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = view.findViewById(R.id.title);
        // Created from getView(), which already holds the inflated layout at this point in
        // onViewCreated.
        inputView = (ImageKeypadView) createPasscodeView();
        toolbar = view.findViewById(R.id.toolbar);
        loadAd();
        // Indexes of 1 or more select from the array, so 2 shows s3. Smaller values use the green
        // color.
        if (AppLockPrefs.getBackgroundIndex(getContext()) >= 1)
            view.setBackground(getResources().getDrawable(backgrounds[AppLockPrefs.getBackgroundIndex(getContext())]));
        else
            view.setBackgroundColor(getResources().getColor(R.color.green_bg));
        // The flag is set only by newInstance and is not saved in arguments.
        if (showToolbar) setupToolbar();
        // Only the completion event drives the flow; the other three callbacks are left empty.
        inputView.setListener(new PasscodeContract.OnSlotSelectedListener() {
            @Override
            public void onSlotSelected(final int slot) {

            }

            @Override
            public void onPasscodeComplete(String key) {
                handleInput(key);
            }

            @Override
            public void onPasscodeChanged(String key) {

            }

            @Override
            public void onWrongPasscode(String key) {

            }
        });

        // Runs after the super call, which set the step from whether a passcode is saved.
        updateTitle();
    }

    /**
     * Sets the flag on the field directly, so a fragment the system recreates starts with it
     * false.
     */
    public static ChangePasscodeFragment newInstance(boolean showToolbar) {
        ChangePasscodeFragment fragment = new ChangePasscodeFragment();
        fragment.showToolbar = showToolbar;
        return fragment;
    }
}
