/*
 * Sets the picture keypad for a passcode change whose entry flow lives in ChangePasscodeFragment2.
 * After the parent's onViewCreated, this class looks up the toolbar, titles it, sets the
 * background, sets up the toolbar when asked, and loads a banner ad. updateToolbar then replaces
 * the first title with the change title and adds a back arrow.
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
import com.zennolix.lock.classic.PictureKeypadView;
import com.zennolix.util.Logger;
import com.bs.applock.R;
import com.bsoft.core.AdHelper;

public class ChangePasscodePictureFragment extends ChangePasscodeFragment2 {
    /**
     * Written only by newInstance, and not kept across fragment recreation.
     */
    private boolean showToolbar;

    private Toolbar toolbar;

    public static ChangePasscodePictureFragment newInstance(boolean showToolbar) {
        ChangePasscodePictureFragment fragment = new ChangePasscodePictureFragment();
        fragment.showToolbar = showToolbar;
        return fragment;
    }

    private void setupAd() {
        AdHelper.create(requireActivity(), (FrameLayout) getView().findViewById(R.id.ad_view)).setAdUnitId(getString(R.string.smart_banner_ad_id)).load();
    }

    @Override
    protected PasscodeContract createPasscodeView() {
        // Needs the inflated root view, so it is usable only after onCreateView.
        return new PictureKeypadView(getView());
    }

    @Override
    public void updateToolbar() {
        // Replaces the set-password title set in onViewCreated and routes the back arrow to the
        // activity's back handling.
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.change_pass));
            toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);
            toolbar.setNavigationOnClickListener(v -> {
                getActivity().onBackPressed();
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_passcode_picture, container, false);
    }

    private int[] backgrounds = new int[]{R.drawable.s1, R.drawable.s2, R.drawable.s3, R.drawable.s4, R.drawable.s5, R.drawable.s6, R.drawable.s7, R.drawable.s8, R.drawable.s9, R.drawable.s10, R.drawable.s11, R.drawable.s12};

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar);
        // The layout must contain a toolbar, because its title is set here with no null check.
        toolbar.setTitle(getString(R.string.set_password));
        // For example, a stored index of 4 shows s5; an index below 1 uses the green color.
        if (AppLockPrefs.getBackgroundIndex(getContext()) >= 1)
            view.setBackground(getResources().getDrawable(backgrounds[AppLockPrefs.getBackgroundIndex(getContext())]));
        else
            view.setBackgroundColor(getResources().getColor(R.color.green_bg));
        Logger.log("CHANGEEEEEEEEEEE PasscodeIphone " + showToolbar);
        // When shown, the toolbar title becomes the change title; otherwise the set-password title
        // stays.
        if (showToolbar) updateToolbar();
        setupAd();
    }
}
