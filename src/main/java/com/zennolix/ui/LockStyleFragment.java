/*
 * Settings screen that shows the available lock styles for one lock type in a two-column grid.
 * newInstance stores the lock type, and setupToolbar uses it once the layout from onCreateView
 * exists. setupToolbar titles the toolbar, loads the banner, builds the LockStyleAdapter for that
 * type and attaches it to the grid. It also registers a back-stack listener that redraws the grid
 * whenever this fragment is current again.
 */
package com.zennolix.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.adapter.LockStyleAdapter;
import com.bs.applock.R;
import com.bsoft.core.AdHelper;

public class LockStyleFragment extends NavigationFragment {
    private Toolbar toolbar;
    private RecyclerView styleList;
    private LockStyleAdapter adapter;
    private int lockType;

    /**
     * The lock type goes into a plain field, not into arguments, so a fragment recreated by the system
     * starts with lock type 0.
     */
    public static LockStyleFragment newInstance(int lockType) {
        LockStyleFragment fragment = new LockStyleFragment();
        fragment.lockType = lockType;
        return fragment;
    }

    /**
     * The back arrow forwards to the activity's own back handling, so leaving this screen follows
     * the normal back-stack path.
     */
    private void initToolbar() {
        toolbar = findViewFromRoot(R.id.toolbar);
        toolbar.setTitle(getString(R.string.option_lock_style));
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);
        toolbar.setNavigationOnClickListener(view -> getActivity().onBackPressed());
    }

    @Override
    public void setupToolbar() {
        initToolbar();
        setupAdBanner(getView());
        adapter = new LockStyleAdapter(getContext(), lockType);
        styleList = findViewFromRoot(R.id.listStyleLock);
        GridLayoutManager layout = new GridLayoutManager(getActivity(), 2);
        styleList.setLayoutManager(layout);
        styleList.setAdapter(adapter);
        // The listener runs on every back-stack change. It only redraws when getCurrentFragment()
        // reports a LockStyleFragment, so the grid reflects changes made while another screen was
        // on top.
        addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment currentFragment = getCurrentFragment();
                if (currentFragment instanceof LockStyleFragment) {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_option_lock_style, container, false);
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
