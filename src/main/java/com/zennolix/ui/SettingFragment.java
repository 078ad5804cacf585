/*
 * Main settings screen. Row taps either write toggles to AppLockPrefs or push the set-password and
 * relock-timeout screens. setupToolbar is the entry point: it wires the toolbar, banner, rows, a
 * back-stack listener that refreshes the mode label, the fingerprint row and finally the
 * interstitial, and onResume relies on switches assigned there. The dialog option is gated by the
 * usage-access permission, which hasUsageAccess checks through AppOpsManager, and onStop dismisses
 * any permission dialog still open.
 */
package com.zennolix.ui;


import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zennolix.fingerprint.FingerprintPrefs;
import com.zennolix.lock.AppLockPrefs;
import com.zennolix.util.AppState;
import com.zennolix.util.ConfigUtils;
import com.zennolix.util.DisplayUtil;
import com.zennolix.util.FingerprintCheck;
import com.zennolix.util.LockStyleRegistry;
import com.zennolix.util.Logger;
import com.zennolix.service.GuideUsageAccess;
import com.bs.applock.R;
import com.bsoft.core.AdHelper;
import com.bsoft.core.InterstitialAd;

public class SettingFragment extends NavigationFragment {

    private TextView modePassText;
    private SwitchCompat vibrateSwitch;
    private SwitchCompat soundSwitch;
    private TextView versionText;
    private SwitchCompat statusBarSwitch;
    /**
     * Request code sent with the usage-access settings intent in showUsagePermissionDialog.
     */
    private static final int REQUEST_USAGE_CODE = 1;
    /**
     * Holds the last permission dialog shown, so that onStop can dismiss it.
     */
    private AlertDialog dialog;
    private SwitchCompat fingerSwitch;
    private SwitchCompat usageAccessSwitch;
    private LinearLayout fingerRow;
    /**
     * Null until loadInterstitialAd runs at the end of setupToolbar; showInterstitialAd skips
     * showing while it is null.
     */
    private InterstitialAd interstitialAd = null;

    /**
     * Fills the adView container inside the given root with a banner; setupToolbar passes
     * getView().
     */
    private void loadBannerAd(View view) {
        FrameLayout adContainer = view.findViewById(R.id.adView);
        AdHelper.create(requireActivity(), adContainer)
                .setAdUnitId(getString(R.string.smart_banner_ad_id))
                .load();
    }

    private void loadInterstitialAd() {
        interstitialAd = InterstitialAd.create(context)
                .setAutoShow(false)
                .setAdUnitId(getString(R.string.full_ad_id));
        interstitialAd.load();

    }

    /**
     * Seeds the sound and vibrate switches from stored prefs. Like the other rows listed here,
     * their rows send taps to onClick.
     */
    private void initViews() {
        versionText = findViewFromRoot(R.id.tvVersion);
        // The version label is a fixed string, not read from the package.
        versionText.setText("5.1.2");
        findViewFromRoot(R.id.viewSetPass).setOnClickListener(this);
        findViewFromRoot(R.id.viewLockOption).setOnClickListener(this);
        findViewFromRoot(R.id.viewSoundWhenTouch).setOnClickListener(this);
        findViewFromRoot(R.id.viewVibrateWhenTouch).setOnClickListener(this);
        findViewFromRoot(R.id.viewVersion).setOnClickListener(this);
        findViewFromRoot(R.id.showDialog).setOnClickListener(this);

        modePassText = findViewFromRoot(R.id.tvModePass);
        vibrateSwitch = findViewFromRoot(R.id.scVibrate);
        soundSwitch = findViewFromRoot(R.id.scSound);
        boolean isVibrate = AppLockPrefs.isVibrateEnabled(getContext());
        boolean isSound = AppLockPrefs.isSoundEnabled(getContext());
        AppLockPrefs.isStatusBarEnabled(getContext());
        vibrateSwitch.setChecked(isVibrate);
        soundSwitch.setChecked(isSound);
    }

    private void initToolbar() {
        Toolbar toolbar = findViewFromRoot(R.id.toolbar);
        // Logs the toolbar reference before it is configured.
        Logger.log("TOOOOLLL Setting " + toolbar);
        toolbar.inflateMenu(R.menu.menu_setting);
        toolbar.setTitle(getString(R.string.setting));
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);
        toolbar.setNavigationOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());
        // Returning false reports every menu item as not consumed by this listener.
        toolbar.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.action_more_app) {
                AppState.showMoreApps(getActivity().getSupportFragmentManager());
            }
            return false;
        });
    }

    /**
     * Assigns fingerSwitch and usageAccessSwitch, which onResume reads, and seeds the fingerprint
     * switch from the stored pref.
     */
    private void setupFingerprintRow() {
        fingerRow = findViewFromRoot(R.id.viewEnableFinger);
        fingerSwitch = findViewFromRoot(R.id.enb_finger);
        fingerSwitch.setChecked(AppLockPrefs.isFingerprintEnabled(context));

        usageAccessSwitch = findViewFromRoot(R.id.enableDialog);

        // The row is shown only where FingerprintPrefs reports support; otherwise it is hidden and
        // gets no click listener.
        if (FingerprintPrefs.isFingerprintSupported(context)) {
            fingerRow.setVisibility(View.VISIBLE);
            // When fingerprints are enrolled, both branches flip the switch and store its new
            // state. They differ only in which system page opens when none are enrolled: the main
            // settings when FingerprintCheck.shouldOpenMainSettings() is true, the security
            // settings otherwise, each with a toast.
            fingerRow.setOnClickListener(v -> {
                if (FingerprintCheck.shouldOpenMainSettings()) {
                    if (FingerprintPrefs.hasEnrolledFingerprints(context)) {
                        fingerSwitch.setChecked(!fingerSwitch.isChecked());
                        AppLockPrefs.setFingerprintEnabled(context, fingerSwitch.isChecked());
                    } else {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(intent);
                        DisplayUtil.showToast(context, R.string.no_finger_resigt);
                    }
                } else {
                    if (FingerprintPrefs.hasEnrolledFingerprints(context)) {
                        fingerSwitch.setChecked(!fingerSwitch.isChecked());
                        AppLockPrefs.setFingerprintEnabled(context, fingerSwitch.isChecked());
                    } else {
                        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                        startActivity(intent);
                        DisplayUtil.showToast(context, R.string.no_finger_resigt);
                    }
                }
            });
        } else {
            fingerRow.setVisibility(View.GONE);
        }
    }


    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show();
        }
    }

    /**
     * Not cancelable, so it closes only through one of its two buttons. Permit opens the system
     * usage-access page with REQUEST_USAGE_CODE; the dialog-enabled pref is not changed here.
     */
    private void showUsagePermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.request_permit_usage));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.permit), (dialogInterface, i) -> {
            startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), REQUEST_USAGE_CODE);
            // show the usage access guide on top of the settings screen
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The guide service starts only from API M up to, but not including, P, and only
                // when this app may draw overlays.
                if (Settings.canDrawOverlays(context) && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    getActivity().startService(new Intent(getActivity(), GuideUsageAccess.class));
                }
            }
            dialogInterface.dismiss();
        });
        builder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss());
        dialog = builder.show();
    }

    /**
     * Looks up this app's uid from its own package entry and asks AppOpsManager for the
     * GET_USAGE_STATS mode. Only MODE_ALLOWED counts as access. Any other mode, a missing package
     * entry or a null package manager gives false.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean hasUsageAccess() {
        PackageManager packageManager = getActivity().getPackageManager();
        if (packageManager != null) {
            try {
                ApplicationInfo applicationInfo =
                        packageManager.getApplicationInfo(
                                getActivity().getPackageName(), 0);
                AppOpsManager appOpsManager =
                        (AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE);
                int mode =
                        appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                                applicationInfo.uid, applicationInfo.packageName);
                return (mode == AppOpsManager.MODE_ALLOWED);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }

        }
        return false;
    }

    /**
     * Any stored type other than PASSCODE_TYPE shows the pattern label.
     */
    private void updateModeLabel() {
        if (AppLockPrefs.getLockType(getContext()) == LockStyleRegistry.PASSCODE_TYPE) {
            modePassText.setText(getString(R.string.passcode));
        } else {
            modePassText.setText(getString(R.string.pattern));
        }
    }

    @Override
    public void setupToolbar() {
        initToolbar();
        loadBannerAd(getView());
        initViews();
        // Relabels the mode row whenever this fragment is on top again, for example after
        // SetPasswordFragment is popped following a mode switch.
        addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment f = getCurrentFragment();
                if (f instanceof SettingFragment) {
                    updateModeLabel();
                }
            }
        });
        setupFingerprintRow();

        loadInterstitialAd();
    }

    /**
     * Asks before turning the status-bar option off. OK unchecks the switch, stores false and then
     * calls ConfigUtils.updateStatusBar; Cancel only closes the dialog.
     */
    public void showStatusBarDialog() {
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(R.string.turn_off_status_bar)
                .setNegativeButton(R.string.cancel, (dialog, which) -> {

                })
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    statusBarSwitch.setChecked(false);
                    AppLockPrefs.setStatusBarEnabled(false, getContext());
                    ConfigUtils.updateStatusBar(getContext());
                })
                .show();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // From Lollipop on, the toggle runs only once usage access is granted; without it, the
            // permission dialog opens and the pref stays as it was. Below Lollipop no check is
            // made, since hasUsageAccess requires API 21. In both paths the stored pref, not the
            // switch, decides the new state, and the switch is set to match.
            case R.id.showDialog: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Logger.log("VERSIONNN22 " + hasUsageAccess());
                    if (!hasUsageAccess()) {
                        showUsagePermissionDialog();
                    } else {
                        if (AppLockPrefs.isDialogEnabled(context)) {
                            usageAccessSwitch.setChecked(false);
                            AppLockPrefs.setDialogEnabled(false, context);
                        } else {
                            usageAccessSwitch.setChecked(true);
                            AppLockPrefs.setDialogEnabled(true, context);
                        }
                        if (System.currentTimeMillis() % 1 == 0) {
                            showInterstitialAd();
                        }
                    }
                } else {
                    if (AppLockPrefs.isDialogEnabled(context)) {
                        usageAccessSwitch.setChecked(false);
                        AppLockPrefs.setDialogEnabled(false, context);
                    } else {
                        usageAccessSwitch.setChecked(true);
                        AppLockPrefs.setDialogEnabled(true, context);
                    }
                    if (System.currentTimeMillis() % 1 == 0) {
                        showInterstitialAd();
                    }
                }
            }

            break;
            // Both this screen and the set-password screen are pushed on top of this one; popping
            // either one fires the back-stack listener registered in setupToolbar.
            case R.id.viewLockOption:
                addFragment(RelockTimeoutFragment.newInstance(), true);
                if (System.currentTimeMillis() % 1 == 0) {
                    showInterstitialAd();
                }
                break;
            case R.id.viewSetPass:
                addFragment(SetPasswordFragment.newInstance(), true);
                if (System.currentTimeMillis() % 1 == 0) {
                    showInterstitialAd();
                }
                break;
            case R.id.viewSoundWhenTouch:
                // Sound and vibrate flip their switch first and store its new state.
                soundSwitch.setChecked(!soundSwitch.isChecked());
                AppLockPrefs.setSoundEnabled(soundSwitch.isChecked(), getContext());
                if (System.currentTimeMillis() % 1 == 0) {
                    showInterstitialAd();
                }
                break;
            case R.id.viewVibrateWhenTouch:
                vibrateSwitch.setChecked(!vibrateSwitch.isChecked());
                AppLockPrefs.setVibrateEnabled(vibrateSwitch.isChecked(), getContext());
                if (System.currentTimeMillis() % 1 == 0) {
                    showInterstitialAd();
                }
                break;


        }
    }

    /**
     * Inner class that builds a titleless, cancelable dialog from dialog_custom, whose OK button
     * only dismisses it. Because it is non-static, an instance needs an enclosing SettingFragment,
     * and the Dialog is built on the context passed in.
     */
    public class CustomDialog {

        public void showDialog(Context context) {
            final Dialog dialog = new Dialog(context);

            // tắt tiêu đề của Dialog

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setCancelable(true);

            // thiết lập layout cho Dialog

            dialog.setContentView(R.layout.dialog_custom);
            // Looked up after setContentView, so the custom layout is already in place when ok_btn
            // is searched.
            TextView ok = dialog.findViewById(R.id.ok_btn);

            ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                }

            });

            dialog.show();

        }

    }

    @androidx.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @androidx.annotation.Nullable ViewGroup container, @androidx.annotation.Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onResume() {
        // fingerSwitch and usageAccessSwitch are assigned in setupFingerprintRow, so setupToolbar
        // must have run before the first resume. Both are re-read here because fingerprints or
        // permissions may have changed in system settings in the meantime. When the enrolment check
        // fails, the switch shows off whatever the stored preference.
        if (FingerprintPrefs.hasEnrolledFingerprints(context)) {
            fingerSwitch.setChecked(AppLockPrefs.isFingerprintEnabled(context));
        } else {
            fingerSwitch.setChecked(false);
        }
        // The usage switch mirrors only the stored pref; the permission itself is not checked
        // again here.
        usageAccessSwitch.setChecked(AppLockPrefs.isDialogEnabled(context));
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The field still holds the dialog after it has been dismissed, so a later stop dismisses
        // it again.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
