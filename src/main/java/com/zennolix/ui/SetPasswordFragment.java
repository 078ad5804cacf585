/*
 * Settings screen for the lock secret: it highlights passcode or pattern mode, opens setup screens
 * that change the secret or switch mode, and opens background-picture screens for some styles. A
 * mode switch starts when the non-stored mode is tapped: showStyleChooser clears that mode's
 * secret and pushes a setup screen, and saveStyle commits the new lock type and style only when
 * that screen reports a non-null secret. All rows are redrawn from AppLockPrefs whenever this
 * fragment returns to the top of the back stack. setupToolbar must run before any click handler,
 * because it assigns every view field and the interstitial ad.
 */
package com.zennolix.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zennolix.lock.AppLockPrefs;
import com.zennolix.util.AppState;
import com.zennolix.util.LockStyleRegistry;
import com.bs.applock.R;
import com.bsoft.core.InterstitialAd;
import com.bsoft.core.NativeAdLoader;

public class SetPasswordFragment extends NavigationFragment {

    /**
     * View fields from here on are assigned only in initViews, so each stays null until
     * setupToolbar has run.
     */
    private TextView stylePassText;
    private ImageView changePasswordIcon;
    private SwitchCompat displayPatternSwitch;
    private View changePictureRow;
    private ImageView changePictureIcon;
    private TextView changePictureText;
    private View patternContainer;
    private ImageView modernIcon;
    private NativeAdLoader nativeAd;
    /**
     * Built with auto-show off in loadInterstitialAd, so it only loads there and is shown on
     * demand. It stays null until setupToolbar reaches that call, which is why showInterstitialAd
     * checks for null.
     */
    private InterstitialAd interstitialAd = null;



    /**
     * Switches the lock to the mode opposite the stored one. It clears that mode's stored secret,
     * pushes the setup screen for style, and commits through saveStyle only when the callback
     * receives a non-null secret. A null result leaves the stored lock type as it was.
     */
    private void showStyleChooser(final int style) {
        PasscodeFragment passcodeFragment;
        // 20 comes from getOtherLockType when the stored mode is passcode, so this branch sets up a
        // pattern.
        if (getOtherLockType() == LockStyleRegistry.PATTERN_TYPE) {
            AppLockPrefs.setPattern(null, getContext());
            ChangePatternFragment f;
            // Only PATTERN_CLASSIC gets the classic pattern screen; every other style value,
            // unknown ones included, gets the picture pattern screen.
            if (style == LockStyleRegistry.PATTERN_CLASSIC) {
                f = new ChangePatternClassicFragment();
            } else {
                f = new ChangePatternPictureFragment();
            }
            f.setChangeMode(true);
            // style is captured as a final parameter, so the saved style is the one chosen when
            // the screen opened.
            f.setCallback(new ChangePatternFragment.PatternCallback() {
                @Override
                public void onPatternSet(String pattern) {
                    if (pattern != null) {
                        saveStyle(style);
                    }
                }
            });
            addFragment(f, true);
        } else {
            AppLockPrefs.setPasscode(null, getContext());
            // STYLE_MODERN has no case of its own. It and any unmatched value fall to default and
            // get ChangePasscodeFragment2, the same screen showStyleFragment opens for
            // STYLE_MODERN.
            switch (style) {
                case LockStyleRegistry.STYLE_IPHONE:

                    passcodeFragment = ChangePasscodePictureFragment.newInstance(true);
                    break;
                case LockStyleRegistry.STYLE_PREVIEW:
                    passcodeFragment = ChangePasscodeFragment.newInstance(true);
                    break;
                case LockStyleRegistry.STYLE_CIRCLE:
                    passcodeFragment = ChangePasscodeCircleFragment.newInstance(true);
                    break;
                case LockStyleRegistry.STYLE_LOVE:
                    passcodeFragment = ChangePasscodeLoveFragment.newInstance(true);
                    break;
                case LockStyleRegistry.STYLE_CLASSIC:
                    passcodeFragment = SetPasscodeFragment.newInstance(true);
                    break;

                default:
                    passcodeFragment = ChangePasscodeFragment2.newInstance(true);
                    break;
            }
            passcodeFragment.setListener(new PasscodeFragment.PasscodeCallback() {
                @Override
                public void onPasscodeSet(String passcode) {
                    if (passcode != null) {
                        saveStyle(style);
                    }
                }
            });
            addFragment(passcodeFragment, true);
        }
    }

    /**
     * Commits a finished mode switch: it flips the stored lock type, stores style under the new
     * mode and marks the password as changed. It is called only from the two setup callbacks in
     * showStyleChooser, after a non-null secret arrives.
     */
    private void saveStyle(int style) {
        // This must be read before setLockType. Afterwards the stored mode has flipped and
        // getOtherLockType would return the other value.
        int lockType = getOtherLockType();

        AppLockPrefs.setLockType(lockType, getActivity().getApplicationContext());
        // Any other type stores a pattern style.
        if (lockType == LockStyleRegistry.PASSCODE_TYPE) {
            AppLockPrefs.setPasscodeStyle(style, getActivity().getApplicationContext());
        } else {
            AppLockPrefs.setPatternStyle(style, getActivity().getApplicationContext());
        }
        AppLockPrefs.setPasswordChanged(true, getActivity().getApplicationContext());
    }

    /**
     * Reopens setup for the current mode and its stored style, to change the secret without
     * switching mode. It also overwrites the selectedStyle field.
     */
    private void showStyleFragment() {
        Fragment fragment = null;
        if (AppLockPrefs.getLockType(getContext()) == LockStyleRegistry.PASSCODE_TYPE) {
            selectedStyle = AppLockPrefs.getPasscodeStyle(getContext());
            switch (selectedStyle) {
                case LockStyleRegistry.STYLE_CLASSIC:
                    fragment = SetPasscodeFragment.newInstance(true);
                    break;
                case LockStyleRegistry.STYLE_MODERN:
                    fragment = ChangePasscodeFragment2.newInstance(true);
                    break;
                case LockStyleRegistry.STYLE_IPHONE:
                    fragment = ChangePasscodePictureFragment.newInstance(true);
                    break;
                case LockStyleRegistry.STYLE_PREVIEW:
                    fragment = ChangePasscodeFragment.newInstance(true);
                    break;
                case LockStyleRegistry.STYLE_CIRCLE:
                    fragment = ChangePasscodeCircleFragment.newInstance(true);
                    break;
                case LockStyleRegistry.STYLE_LOVE:
                    fragment = ChangePasscodeLoveFragment.newInstance(true);
                    break;
            }
        } else {
            selectedStyle = AppLockPrefs.getPatternStyle(getContext());
            switch (selectedStyle) {
                case LockStyleRegistry.PATTERN_CLASSIC: {
                    ChangePatternFragment f = new ChangePatternClassicFragment();
                    f.setChangeMode(true);
                    fragment = f;

                    break;
                }
                case LockStyleRegistry.PATTERN_MODERN: {
                    ChangePatternFragment f = new ChangePatternPictureFragment();
                    f.setChangeMode(true);
                    fragment = f;
                    break;
                }
            }
        }
        // The screen is built first and then dropped if a lock or pattern setup screen is already
        // on top, so a quick second tap does not stack a second copy.
        Fragment f = getCurrentFragment();
        if (f instanceof LockFragment || f instanceof ChangePatternFragment) {
            return;
        }
        addFragment(fragment, true);
    }

    /**
     * Opens the picture screen for the stored mode. In passcode mode only STYLE_MODERN (background
     * screen) and STYLE_PREVIEW (picture setup) open anything; other passcode styles do nothing.
     * In pattern mode the background screen opens whatever the pattern style is.
     */
    private void showPictureFragment() {

        // Returns early when a background screen is already on top, so a double tap adds it only
        // once.
        Fragment f = getCurrentFragment();
        if (f instanceof PasscodeBackgroundFragment || f instanceof PatternBackgroundFragment) {
            return;
        }
        if (AppLockPrefs.getLockType(getContext()) == LockStyleRegistry.PASSCODE_TYPE) {
            int selectedStyle = AppLockPrefs.getPasscodeStyle(getContext());
            switch (selectedStyle) {
                case LockStyleRegistry.STYLE_MODERN:
                    addFragment(PasscodeBackgroundFragment.newInstance(), true);
                    break;
                case LockStyleRegistry.STYLE_PREVIEW:
                    addFragment(PictureSetupFragment.newInstance(), true);
                    break;
            }
        } else {
            addFragment(PatternBackgroundFragment.newInstance(), true);
        }

    }

    /**
     * Any stored value other than PASSCODE_TYPE maps to PASSCODE_TYPE. For example, a stored
     * PATTERN_TYPE gives PASSCODE_TYPE and a stored PASSCODE_TYPE gives PATTERN_TYPE.
     */
    private int getOtherLockType() {
        if (AppLockPrefs.getLockType(getActivity().getApplicationContext()) == LockStyleRegistry.PASSCODE_TYPE) {
            return LockStyleRegistry.PATTERN_TYPE;
        }
        return LockStyleRegistry.PASSCODE_TYPE;
    }

    /**
     * Starts loading a full-screen ad without showing it; showInterstitialAd shows it later, after
     * certain clicks.
     */
    private void loadInterstitialAd() {
        interstitialAd = InterstitialAd.create(context)
                .setAutoShow(false)
                .setAdUnitId(getString(R.string.full_ad_id));
        interstitialAd.load();

    }

    private void initViews() {
        stylePassText = findViewFromRoot(R.id.tvStylePass);
        changePasswordIcon = findViewFromRoot(R.id.ivChangePassword);
        findViewFromRoot(R.id.viewChangePass).setOnClickListener(this);
        findViewFromRoot(R.id.viewStylePass).setOnClickListener(this);
        displayPatternSwitch = findViewFromRoot(R.id.scDisplayPattern);
        displayPatternSwitch.setChecked(AppLockPrefs.isPatternVisible(getContext()));
        changePictureRow = findViewFromRoot(R.id.viewChangePicture);
        changePictureRow.setOnClickListener(this);
        changePictureIcon = findViewFromRoot(R.id.ivChangePicture);
        changePictureText = findViewFromRoot(R.id.tvChangePicture);
        patternContainer = findViewFromRoot(R.id.viewDisplayPattern);
        patternContainer.setOnClickListener(this);
        modernIcon = findViewFromRoot(R.id.ivModern);
        classicIcon = findViewFromRoot(R.id.ivClassic);
        findViewFromRoot(R.id.viewModern).setOnClickListener(this);
        findViewFromRoot(R.id.viewClassic).setOnClickListener(this);
        // classicIcon, modernIcon and patternContainer must already be assigned here, because
        // updatePasswordLabel calls selectPasscodeMode or selectPatternMode, and both write to
        // them.
        updatePasswordLabel();
        updatePictureRow();
        updatePasswordIcon();
        // Child screens are pushed on top of this fragment. When one is popped and this fragment
        // is on top again, the three rows are redrawn from the stored prefs. This also puts the
        // mode highlight back on the stored mode if a mode switch was left without a secret.
        addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment f = getCurrentFragment();
                if (f instanceof SetPasswordFragment) {
                    updatePasswordLabel();
                    updatePictureRow();
                    updatePasswordIcon();
                }
            }
        });
        // The native ad is loaded into the viewAds container using the core library's layout.
        nativeAd = new NativeAdLoader.NativeAdBuilder(context).setAdContainer((FrameLayout) findViewFromRoot(R.id.viewAds)).setLayout(R.layout.lib_core_admob_native).setAdUnitId(getString(R.string.native_advance_id)).build();
        nativeAd.load();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewFromRoot(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_setting);
        toolbar.setTitle(getString(R.string.set_password));
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow pops the top entry of the activity's fragment back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.action_more_app) {
                    AppState.showMoreApps(getActivity().getSupportFragmentManager());
                }
                // Returning false reports the item as not consumed by this listener.
                return false;
            }
        });
    }

    public static SetPasswordFragment newInstance() {
        return new SetPasswordFragment();
    }

    /**
     * The mode highlighted on screen, set by selectPasscodeMode or selectPatternMode and passed to
     * LockStyleFragment. It can differ from the stored lock type while a mode switch waits for its
     * setup screen.
     */
    private int passwordMode;
    private View changePassRow;

    /**
     * Highlights passcode mode. If the stored mode is pattern, it also starts the switch through
     * showStyleChooser with the stored passcode style. When called from updatePasswordLabel the
     * stored mode already matches, so only the icons and the pattern-display row change.
     */
    private void selectPasscodeMode() {
        passwordMode = LockStyleRegistry.PASSCODE_TYPE;
        if (passwordMode != AppLockPrefs.getLockType(getContext())) {
            showStyleChooser(AppLockPrefs.getPasscodeStyle(getContext()));
        }
        // The show-pattern toggle applies only to pattern mode, so its row is hidden here and
        // shown again in selectPatternMode.
        patternContainer.setVisibility(View.GONE);
        modernIcon.setImageResource(R.drawable.ic_change_password_pattern_dark);
        classicIcon.setImageResource(R.drawable.ic_passcode_green);
    }

    private ImageView classicIcon;
    /**
     * Written by showStyleFragment and by the change-picture click. updatePictureRow and
     * showPictureFragment declare locals of the same name and leave this field alone.
     */
    private int selectedStyle;

    /**
     * Mirror of selectPasscodeMode for pattern mode: it starts a switch with the stored pattern
     * style only when the stored mode is passcode.
     */
    private void selectPatternMode() {
        passwordMode = LockStyleRegistry.PATTERN_TYPE;
        if (passwordMode != AppLockPrefs.getLockType(getContext())) {
            showStyleChooser(AppLockPrefs.getPatternStyle(getContext()));
        }

        patternContainer.setVisibility(View.VISIBLE);
        modernIcon.setImageResource(R.drawable.ic_change_password_pattern_green);
        classicIcon.setImageResource(R.drawable.ic_passcode);
    }

    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show();
        }
    }

    /**
     * Reads the style of the stored mode: the passcode style by default, replaced by the pattern
     * style in pattern mode. Styles 2 and 4, the same values onClick accepts for opening a picture
     * screen, draw the row in black; every other value draws it in the dark colour.
     */
    private void updatePictureRow() {
        int selectedStyle = AppLockPrefs.getPasscodeStyle(getContext());
        if (AppLockPrefs.getLockType(getContext()) == LockStyleRegistry.PATTERN_TYPE) {
            selectedStyle = AppLockPrefs.getPatternStyle(getContext());
        }
        switch (selectedStyle) {
            case 2:
            case 4:
                changePictureText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                changePictureIcon.setImageResource(R.drawable.ic_change_picture_black);
                break;
            default:
                changePictureText.setTextColor(ContextCompat.getColor(getContext(), R.color.dark));
                changePictureIcon.setImageResource(R.drawable.ic_change_picture);
                break;
        }
    }

    private void updatePasswordIcon() {
        if (AppLockPrefs.getLockType(getContext()) == LockStyleRegistry.PASSCODE_TYPE) {
            changePasswordIcon.setImageResource(R.drawable.ic_passscode_black);
        } else {
            changePasswordIcon.setImageResource(R.drawable.ic_change_password_pattern_black);
        }
    }

    /**
     * Refreshes the label and the mode highlight from the stored lock type. Any value other than
     * PASSCODE_TYPE is shown as pattern.
     */
    private void updatePasswordLabel() {
        if (AppLockPrefs.getLockType(getContext()) == LockStyleRegistry.PASSCODE_TYPE) {
            stylePassText.setText(getString(R.string.passcode));
            selectPasscodeMode();
        } else {
            stylePassText.setText(getString(R.string.pattern));
            selectPatternMode();
        }
    }

    /**
     * Views come first because updatePasswordLabel, run inside initViews, needs them. The
     * interstitial is loaded last, so a click handled before then finds it null and skips the ad.
     */
    @Override
    public void setupToolbar() {
        initViews();
        initToolbar();
        loadInterstitialAd();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.viewChangePass:
                // Reopens setup for the current mode, so the secret changes without a mode switch.
                showStyleFragment();
                if (System.currentTimeMillis() % 1 == 0) {
                    showInterstitialAd();
                }
                break;
            case R.id.viewChangePicture:
                // Uses the same style choice as updatePictureRow but stores it in the field. Only
                // styles 2 and 4 open a picture screen; any other style goes straight to the ad
                // step.
                selectedStyle = AppLockPrefs.getPasscodeStyle(getContext());
                if (AppLockPrefs.getLockType(getContext()) == LockStyleRegistry.PATTERN_TYPE) {
                    selectedStyle = AppLockPrefs.getPatternStyle(getContext());
                }
                switch (selectedStyle) {
                    case 2:
                    case 4:
                        showPictureFragment();
                        break;
                }
                if (System.currentTimeMillis() % 1 == 0) {
                    showInterstitialAd();
                }
                break;
            case R.id.viewClassic:
                // viewClassic selects passcode mode, and viewModern below selects pattern mode, as
                // the icons set in those methods show.
                selectPasscodeMode();
                if (System.currentTimeMillis() % 1 == 0) {
                    showInterstitialAd();
                }
                break;
            case R.id.viewDisplayPattern:
                // The switch is flipped first and its new state is what gets stored, so the view
                // and the pref stay equal.
                displayPatternSwitch.setChecked(!displayPatternSwitch.isChecked());
                AppLockPrefs.setPatternVisible(displayPatternSwitch.isChecked(), getContext());
                if (System.currentTimeMillis() % 1 == 0) {
                    showInterstitialAd();
                }
                break;
            case R.id.viewModern:
                selectPatternMode();
                if (System.currentTimeMillis() % 1 == 0) {
                    showInterstitialAd();
                }

                break;
            case R.id.viewStylePass:
                Fragment f = getCurrentFragment();
                // Guards against stacking a second style chooser. The highlighted passwordMode is
                // passed rather than the stored type.
                if (f instanceof LockStyleFragment) {
                    return;
                }
                addFragment(LockStyleFragment.newInstance(passwordMode), true);
                // Here the ad is shown only when the current time in milliseconds is even.
                if (System.currentTimeMillis() % 2 == 0) {
                    showInterstitialAd();
                }
                break;
        }
    }

    @androidx.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @androidx.annotation.Nullable ViewGroup container, @androidx.annotation.Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_set_password, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
