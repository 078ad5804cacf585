/*
 * An alert dialog fragment with one button. The click is routed to the HomeFragment found beside
 * it in the same fragment manager, and the permission request and its result stay in HomeFragment.
 */
package com.zennolix.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zennolix.ui.HomeFragment;
import com.bs.applock.R;

/**
 * Shown by HomeFragment while the app may not draw over other apps. It cannot be dismissed; its
 * button asks HomeFragment to open the overlay permission setting, whose answer HomeFragment
 * handles.
 */
public class OverlayPermissionDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The fragment is looked up at click time, not when the dialog is built, so a HomeFragment
        // recreated in the meantime is still found.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.overlay_permission_title)
                .setMessage(R.string.overlay_permission_message)
                .setPositiveButton(R.string.overlay_permission_button,
                        (dialog, which) -> findHomeFragment().requestOverlayPermission())
                .create();
    }

    /**
     * HomeFragment shows this dialog in the fragment manager that holds HomeFragment itself.
     */
    private HomeFragment findHomeFragment() {
        // Returns the first HomeFragment in the list, or null if the manager holds none.
        for (Fragment fragment : getParentFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment) {
                return (HomeFragment) fragment;
            }
        }
        return null;
    }
}
