/*
 * Settings screen for when locked apps lock again, with three radio-style options stored in
 * AppLockPrefs as the numbers 1, 2 and 3. Option 1 only saves its number. Option 3 also resets the
 * relock time. Option 2 opens a dialog of five delays; picking one saves option 2, resets the
 * relock time, stores the delay in milliseconds and the list index, and updates the label and
 * icons. setupToolbar restores the saved option and delay label, and onStop dismisses any open
 * dialog.
 */
package com.zennolix.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import com.zennolix.lock.AppLockPrefs;
import com.zennolix.util.AppState;
import com.bs.applock.R;
import com.bsoft.core.AdHelper;

public class RelockTimeoutFragment extends NavigationFragment {
    private AppCompatImageView option1Icon, option2Icon, option3Icon;
    private TextView delayText;
    private AlertDialog dialog;
    /**
     * Indexed by the DELAY_INDEX constants and by the stored delay index.
     */
    String[] delayLabels;
    /**
     * Starts from the saved relock delay; a dialog pick overwrites it before it is stored.
     */
    long delayMillis;

    /**
     * Fills the icon for option 1, 2 or 3 and outlines the other two. Any other value, such as an
     * unset option 0, leaves all three icons unchanged.
     */
    private void updateOptionIcons(int index) {
        switch (index) {
            case 1:
                option1Icon.setImageResource(R.drawable.ic_rec_circular_button);
                option2Icon.setImageResource(R.drawable.ic_circle_outline);
                option3Icon.setImageResource(R.drawable.ic_circle_outline);
                break;
            case 2:
                option1Icon.setImageResource(R.drawable.ic_circle_outline);
                option2Icon.setImageResource(R.drawable.ic_rec_circular_button);
                option3Icon.setImageResource(R.drawable.ic_circle_outline);
                break;
            case 3:
                option1Icon.setImageResource(R.drawable.ic_circle_outline);
                option2Icon.setImageResource(R.drawable.ic_circle_outline);
                option3Icon.setImageResource(R.drawable.ic_rec_circular_button);
                break;
        }
    }

    private void initToolbar() {

        Toolbar toolbar = findViewFromRoot(R.id.toolbar);
        toolbar.setTitle(getString(R.string.relock_timeout));
        toolbar.setNavigationOnClickListener(view -> getActivity().onBackPressed());
        toolbar.inflateMenu(R.menu.menu_setting);
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);
        // Returns false for every item, so the click is not marked as consumed. Only the more-apps
        // item does anything.
        toolbar.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.action_more_app:
                    AppState.showMoreApps(getActivity().getSupportFragmentManager());
                    break;
            }
            return false;
        });
    }

    public static RelockTimeoutFragment newInstance() {
        return new RelockTimeoutFragment();
    }

    /**
     * Dialog rows follow delayLabels order, which matches the DELAY_INDEX constants. For example,
     * tapping the third row gives i = 2, which stores 60000 ms and index 2.
     */
    private void showDelayDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

        dialogBuilder.setTitle(getString(R.string.delay_to_lock));
        dialogBuilder.setItems(delayLabels, (DialogInterface dialogInterface, int i) -> {
            switch (i) {
                case DELAY_INDEX_10S:
                    delayMillis = 10000;
                    break;
                case DELAY_INDEX_30S:
                    delayMillis = 30000;
                    break;
                case DELAY_INDEX_1M:
                    delayMillis = 60000;
                    break;
                case DELAY_INDEX_3M:
                    delayMillis = 180000;
                    break;
                case DELAY_INDEX_5M:
                    delayMillis = 300000;
                    break;
            }
            // The option number is stored together with the delay, so choosing a delay also
            // selects option 2. The relock time is reset before the new delay is stored.
            AppLockPrefs.setRelockOption(2,getContext());
            AppLockPrefs.resetRelockTime(getContext());
            AppLockPrefs.setRelockDelay(getContext(),delayMillis);
            AppLockPrefs.setDelayIndex(getContext(),i);

            delayText.setText(delayLabels[i]);
            updateOptionIcons(2);
        });

        dialog = dialogBuilder.create();

        dialog.show();

    }

    /**
     * Positions in delayLabels; the chosen index is also what setDelayIndex stores.
     */
    final static public int DELAY_INDEX_10S = 0;
    final static public int DELAY_INDEX_30S = 1;
    final static public int DELAY_INDEX_1M = 2;
    final static public int DELAY_INDEX_3M = 3;
    final static public int DELAY_INDEX_5M = 4;

    @Override
    public void setupToolbar() {
        // init delay times
        delayLabels = new String[] {
                getString(R.string.time_delay_10s),
                getString(R.string.time_delay_30s),
                getString(R.string.time_delay_1m),
                getString(R.string.time_delay_3m),
                getString(R.string.time_delay_5m)
        };

        initToolbar();
        setupAdBanner(getView());

        // All three option rows route to onClick through this fragment as their listener.
        findViewFromRoot(R.id.viewLockOption1).setOnClickListener(this);
        findViewFromRoot(R.id.viewLockOption2).setOnClickListener(this);
        findViewFromRoot(R.id.viewLockOption3).setOnClickListener(this);

        option1Icon = findViewFromRoot(R.id.ivOption1);
        option2Icon = findViewFromRoot(R.id.ivOption2);
        option3Icon = findViewFromRoot(R.id.ivOption3);
        delayText = findViewFromRoot(R.id.tvTimeDelay);
        // init option
        int selectedOption = AppLockPrefs.getRelockOption(getContext());
        updateOptionIcons(selectedOption);

        delayMillis = AppLockPrefs.getRelockDelay(getContext());

        // The stored index must be 0 to 4, because it indexes delayLabels directly; here it is
        // only ever written from a dialog row.
        int delayIndex = AppLockPrefs.getDelayIndex(getContext()) ;
        delayText.setText(delayLabels[delayIndex]);
    }

    @Override
    public void onClick(View view) {
        // The base class handles the click first; only the three option rows are handled here.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.viewLockOption1:
                AppLockPrefs.setRelockOption(1,getContext());
                updateOptionIcons(1);
                break;
            case R.id.viewLockOption2:
                showDelayDialog();
                break;
            case R.id.viewLockOption3:
                // Resetting the relock time here, as in the delay dialog, restarts timing whenever
                // option 3 is chosen.
                AppLockPrefs.setRelockOption(3,getContext());
                AppLockPrefs.resetRelockTime(getContext());
                updateOptionIcons(3);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_relock_timeout, container, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing here keeps the dialog from outliving the screen when the fragment stops.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Khởi tạo và hiển thị quảng cáo
     */
    private void setupAdBanner(View view) {
        FrameLayout adContainer = view.findViewById(R.id.adView);
        AdHelper.create(requireActivity(), adContainer)
                .setAdUnitId(getString(R.string.smart_banner_ad_id))
                .load();
    }
}
