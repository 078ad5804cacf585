/*
 * Shows the theme choices for the lock screen and saves the user's pick. setupToolbar sets up the
 * toolbar, a banner ad and a two-column RecyclerView backed by ThemeAdapter. Picking a theme saves
 * its index through AppLockPrefs, opens PreviewFragment for it and refreshes the list. A
 * back-stack listener calls onReturnedToList whenever SettingFragment is on top. onResume and
 * onClick also write the index through applyTheme, which only saves it.
 */
package com.zennolix.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.adapter.ThemeAdapter;
import com.zennolix.lock.AppLockPrefs;
import com.zennolix.util.DisplayUtil;
import com.bs.applock.R;
import com.bsoft.core.AdHelper;
import com.bsoft.core.InterstitialAd;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;

/**
 * Serves as the adapter's theme listener and as a click listener for views whose tag holds the
 * theme index as an Integer.
 */
public class ThemeFragment extends NavigationFragment implements View.OnClickListener, ThemeAdapter.OnThemeClickListener {
    RecyclerView recyclerView;
    private RecyclerView themeList;
    private int themeCount = 6;
    /**
     * Column count passed to the GridLayoutManager in setupRecycler.
     */
    private int spanCount = 2;

    /**
     * Adds PreviewFragment over main_container instead of replacing it and puts it on the back
     * stack under its class name, so Back comes back to this fragment.
     */
    private void showThemeDetail(int backgroundIndex) {
        PreviewFragment previewFragment = PreviewFragment.newInstance(backgroundIndex);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
        transaction.add(R.id.main_container, previewFragment).addToBackStack(previewFragment.getClass().getSimpleName()).commit();
    }

    private void loadBannerAd() {
        FrameLayout adContainer = findViewFromRoot(R.id.ad_view);
        AdHelper.create(requireActivity(), adContainer)
                .setAdUnitId(getString(R.string.smart_banner_ad_id))
                .load();
    }

    private InterstitialAd adController = null;

    /**
     * The same twelve drawables, in the same order, as LockScreenFragment's backgrounds, so an
     * index saved here selects the same picture there.
     */
    private int[] themeBackgrounds = new int[]{
            R.drawable.s1,
            R.drawable.s2,
            R.drawable.s3,
            R.drawable.s4,
            R.drawable.s5,
            R.drawable.s6,
            R.drawable.s7,
            R.drawable.s8,
            R.drawable.s9,
            R.drawable.s10,
            R.drawable.s11,
            R.drawable.s12
    };

    /**
     * Builds a GridView version of the list on the same list_theme id. Each cell is marked checked
     * when its position equals the saved background index.
     */
    private void setupThemeGrid() {
        GridView gridView = findViewFromRoot(R.id.list_theme);
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return themeBackgrounds.length;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ConstraintLayout item = null;
                if (convertView == null) {
                    item = (ConstraintLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_theme, null);
                } else {
                    item = (ConstraintLayout) convertView;
                }
                // The height is set on every bind so recycled cells get it too. It is 0.8 of the
                // first value from DisplayUtil.getScreenSize, so 1080 gives 864 px.
                item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (DisplayUtil.getScreenSize(getActivity())[0] * 0.5 * 1.6)));
                int selected = AppLockPrefs.getBackgroundIndex(getActivity());
                // Relies on the child order in item_theme: child 0 is the picture and child 1 is
                // the check mark.
                ImageView checkBox = (ImageView) item.getChildAt(1);
                ImageView imageView = (ImageView) item.getChildAt(0);
                if (selected == position) {
                    checkBox.setImageResource(R.drawable.ic_check_left_black_24dp);
                } else {
                    checkBox.setImageBitmap(null);
                }

                Glide.with(context).load(themeBackgrounds[position]).into(imageView);
                return item;
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            AppLockPrefs.saveTheme(position, context);
            showThemeDetail(position);
            if (position != AppLockPrefs.getBackgroundIndex(getActivity())) {
                applyTheme(position, false);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Saves the index before opening the preview, then refreshes the adapter so it rebinds with
     * the new saved index.
     */
    @Override
    public void onThemeSelected(int position) {
        AppLockPrefs.saveTheme(position, context);
        showThemeDetail(position);
        adapter.notifyDataSetChanged();
    }

    private Toolbar toolbar;

    private void initToolbar() {
        toolbar = findViewFromRoot(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);
        toolbar.setTitle(R.string.theme_collection);
        toolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
    }

    private void setupExtras() {

    }

    private ThemeAdapter adapter;

    private AdView adView;

    /**
     * Needs the fragment's view, because list_theme is looked up from the root. The adapter
     * reports taps to onThemeSelected.
     */
    private void setupRecycler() {
        recyclerView = findViewFromRoot(R.id.list_theme);
        adapter = new ThemeAdapter(context).setOnThemeClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
    }

    public static ThemeFragment newInstance() {
        return new ThemeFragment();
    }

    /**
     * The fragment's setup runs here. The toolbar, banner and list are bound first; a back-stack
     * listener is then added until the view is destroyed.
     */
    @Override
    public void setupToolbar() {
        adView = findViewFromRoot(R.id.adView);
        initToolbar();
        loadBannerAd();
        setupRecycler();
        // Runs on every back-stack change, but reacts only when SettingFragment is the current
        // fragment.
        addOnBackStackChangedListener(() -> {
            Fragment currentFragment = ThemeFragment.this.getCurrentFragment();
            if (currentFragment instanceof SettingFragment) {
                ThemeFragment.this.onReturnedToList();
            }
        });
        setupExtras();
    }

    /**
     * Calls super first, then saves the clicked view's tag as the theme index. A view without an
     * Integer tag fails the cast.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        applyTheme((int) v.getTag(), false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_theme, container, false);
    }

    /**
     * Writes the stored index back unchanged each time the screen resumes.
     */
    @Override
    public void onResume() {
        applyTheme(AppLockPrefs.getBackgroundIndex(getActivity()), true);
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void onReturnedToList() {

    }

    /**
     * Only saves the index; isOnCreate is never read.
     */
    private void applyTheme(int position, boolean isOnCreate) {
        AppLockPrefs.saveTheme(position, getActivity());
    }
}
