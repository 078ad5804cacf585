/*
 * Plugs the classic pattern widget into the change-pattern flow of ChangePatternFragment. It
 * inflates its own layout, hands the base class a ClassicPatternView, and after the base setup
 * repaints the background and loads a banner ad.
 */
package com.zennolix.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.zennolix.lock.AppLockPrefs;
import com.zennolix.lock.PatternContract;
import com.zennolix.lock.classic.ClassicPatternView;
import com.bs.applock.R;
import com.bsoft.core.AdHelper;

public class ChangePatternClassicFragment extends ChangePatternFragment {

    private int[] backgrounds = {R.drawable.s1, R.drawable.s2, R.drawable.s3, R.drawable.s4, R.drawable.s5
            , R.drawable.s6, R.drawable.s7, R.drawable.s8, R.drawable.s9, R.drawable.s10, R.drawable.s11, R.drawable.s12};


    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_pattern_classic, container, false);
    }

    /**
     * Loads the banner ad into ad_view. The base class sets up the toolbar.
     */
    private void loadAd() {
        AdHelper.create(requireActivity(), (FrameLayout) getView().findViewById(R.id.ad_view))
                .setAdUnitId(getString(R.string.smart_banner_ad_id))
                .load();
    }

    @Override
    protected PatternContract createPatternView() {
        // The base class calls this from onViewCreated, after the layout exists, so getView is
        // already set.
        return new ClassicPatternView(getView());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // super runs first, so the pattern view, toolbar, title and starting step are in place
        // before the background is painted again and the ad loads.
        super.onViewCreated(view, savedInstanceState);
        // Same background rule as the base class: index 1 or above picks from backgrounds,
        // otherwise the green color.
        if (AppLockPrefs.getBackgroundIndex(getContext()) >= 1) {
            view.setBackground(getResources().getDrawable(backgrounds[AppLockPrefs.getBackgroundIndex(getContext())]));
        } else {
            view.setBackgroundColor(getResources().getColor(R.color.green_bg));
        }

        loadAd();
    }
}
