/*
 * Base for fragments placed in the activity's main container. It offers add and replace
 * transactions that push onto the back stack, and a lookup of whatever fragment is now in the
 * container. It keeps the attached Context for getContext, and calls setupToolbar once the view
 * exists. It can hold one back-stack listener and removes it when the view is destroyed.
 */
package com.zennolix.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bs.applock.R;

abstract class NavigationFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach and kept after detach; getContext prefers it over the framework value.
     */
    protected Context context = null;

    /**
     * Adds on top of the current container content, so the previous fragment's view stays beneath;
     * the back stack entry is named by the class's simple name.
     */
    public void addFragment(Fragment fragment, boolean isAnim) {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        if (isAnim) {
            // The same enter and exit animations serve both the forward move and the pop.
            fragmentTransaction.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
        }
        fragmentTransaction.add(R.id.main_container, fragment).addToBackStack(fragment.getClass().getSimpleName()).commit();
    }

    public void replaceFragment(Fragment fragment, boolean isAnim) {
        // Unlike addFragment, this removes the current container fragment's view, and popping the
        // back stack restores it.
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        if (isAnim) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
        }
        fragmentTransaction.replace(R.id.main_container, fragment).addToBackStack(fragment.getClass().getSimpleName()).commit();
    }

    protected <T extends View> T findViewFromRoot(int id) {
        // Valid only while the view exists, between onCreateView and onDestroyView; before that
        // getView() is null.
        return getView().findViewById(id);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public Context getContext() {
        // Falls back to the framework context before the first onAttach.
        return context != null ? context : super.getContext();
    }

    public Fragment getCurrentFragment() {
        // Returns null when the fragment is not attached to an activity.
        return getActivity() != null ? getActivity().getSupportFragmentManager().findFragmentById(R.id.main_container) : null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every subclass gets its toolbar set up right after the view is created.
        setupToolbar();
    }

    public abstract void setupToolbar();

    /**
     * The one listener onDestroyView will remove; a second call to addOnBackStackChangedListener
     * replaces this reference.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * Adds the listener to the activity's fragment manager until this fragment's view is
     * destroyed, so a screen opened again does not leave its earlier listener behind.
     */
    protected void addOnBackStackChangedListener(FragmentManager.OnBackStackChangedListener listener) {
        backStackListener = listener;
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(listener);
    }

    @Override
    public void onDestroyView() {
        if (backStackListener != null) {
            // Removed before super.onDestroyView so it stops receiving back-stack changes once the
            // view is gone.
            getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
            backStackListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
