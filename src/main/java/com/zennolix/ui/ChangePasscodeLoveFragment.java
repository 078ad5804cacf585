/*
 * Reuses the circle change-passcode flow but supplies a heart keypad and its own layout. The
 * parent's onViewCreated does the steps, input handling and first title, and this class then adds
 * its toolbar, ad and background. Its showToolbar and toolbar fields are separate from the
 * parent's private fields of the same names.
 */
package com.zennolix.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zennolix.lock.AppLockPrefs;
import com.zennolix.lock.PasscodeContract;
import com.zennolix.lock.modern.HeartKeypadView;
import com.bs.applock.R;
import com.bsoft.core.AdHelper;

public class ChangePasscodeLoveFragment extends ChangePasscodeCircleFragment {
    /**
     * Set only by this class's newInstance, so the toolbar setup below is driven from here and not
     * by the parent's flag.
     */
    private boolean showToolbar;

    private Toolbar toolbar;

    private HeartKeypadView inputView;

    /**
     * Only this class's flag is set; the parent's showToolbar stays false.
     */
    public static ChangePasscodeLoveFragment newInstance(boolean showToolbar) {
        ChangePasscodeLoveFragment fragment = new ChangePasscodeLoveFragment();
        fragment.showToolbar = showToolbar;
        return fragment;
    }

    private void loadAd() {
        AdHelper.create(requireActivity(), (FrameLayout) getView().findViewById(R.id.ad_view)).setAdUnitId(getString(R.string.smart_banner_ad_id)).load();
    }

    @Override
    protected PasscodeContract createPasscodeView() {
        // Called by the parent's onViewCreated, so the keypad used for input is built from this
        // class's layout.
        return new HeartKeypadView(getView());
    }

    @Override
    public void setupToolbar() {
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
        return inflater.inflate(R.layout.change_passcode_love_layout, container, false);
    }

    private int[] backgrounds = new int[]{R.drawable.s1, R.drawable.s2, R.drawable.s3, R.drawable.s4, R.drawable.s5, R.drawable.s6, R.drawable.s7, R.drawable.s8, R.drawable.s9, R.drawable.s10, R.drawable.s11, R.drawable.s12};

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The parent's onViewCreated builds the keypad through this class's createPasscodeView override
        // and shows the first title.
        super.onViewCreated(view, savedInstanceState);

        // Looked up here because the parent's toolbar field is private and not visible to this
        // class.
        toolbar = view.findViewById(R.id.toolbar);
        loadAd();
        // Overrides the parent's setupToolbar, so only this class's toolbar field is used.
        if (showToolbar) {
            setupToolbar();
        }
        // Index 1 or above picks from backgrounds, for example 5 shows s6; otherwise the green
        // color is used.
        if (AppLockPrefs.getBackgroundIndex(getContext()) >= 1)
            view.setBackground(getResources().getDrawable(backgrounds[AppLockPrefs.getBackgroundIndex(getContext())]));
        else
            view.setBackgroundColor(getResources().getColor(R.color.green_bg));

    }
}
