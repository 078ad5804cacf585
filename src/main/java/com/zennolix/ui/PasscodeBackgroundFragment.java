/*
 * Shows a grid of lock backgrounds and stores the tapped position through AppLockPrefs.saveTheme.
 * The grid is built in setupToolbar, with this fragment as the adapter's click listener.
 * onThemeSelected then saves the choice and rebinds every row.
 */
package com.zennolix.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.adapter.ThemeAdapter;
import com.zennolix.lock.AppLockPrefs;
import com.bs.applock.R;

/**
 * Chooses the lock background picture (Set password > Change picture, passcode style 2). Shows the
 * twelve lock backgrounds; the one tapped is saved as the background index that every lock screen
 * reads, and the check mark moves to it.
 */
public class PasscodeBackgroundFragment extends NavigationFragment implements ThemeAdapter.OnThemeClickListener {

    /**
     * Columns of the grid, as on the theme screen.
     */
    private int spanCount = 2;
    private ThemeAdapter adapter;

    public static PasscodeBackgroundFragment newInstance() {
        return new PasscodeBackgroundFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_lock_background, container, false);
    }

    @Override
    public void setupToolbar() {
        Toolbar toolbar = findViewFromRoot(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);
        toolbar.setTitle(R.string.lock_background_title);
        // The back arrow goes through the activity's back handling, so it pops this screen just as
        // the system back key does.
        toolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());

        RecyclerView recyclerView = findViewFromRoot(R.id.list_background);
        // setOnThemeClickListener returns the adapter, so this one chained call both builds the
        // adapter and wires it.
        adapter = new ThemeAdapter(context).setOnThemeClickListener(this);
        recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onThemeSelected(int position) {
        // The stored value is the adapter position, so the adapter's item order decides which
        // index each background is saved under.
        AppLockPrefs.saveTheme(position, context);
        // Every row is rebound, not only the old and the new choice.
        adapter.notifyDataSetChanged();
    }
}
