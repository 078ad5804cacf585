/*
 * Shows a lock screen that a passcode, pattern or fingerprint must clear. setupToolbar, the host's
 * setup hook, hides the toolbar, loads a banner ad, reads the fingerprint settings and builds the
 * screen. setupLockScreen stacks the passcode or pattern view, picked by the saved lock type and
 * style, under a fingerprint panel in one frame and shows one at a time. A complete passcode, a
 * correct pattern or an authenticated fingerprint all end in unlockAndFinish, which pops this
 * fragment when mode is MODE_NONE. A fingerprint lockout starts a countdown service, and its ticks
 * reach onTick because this fragment registers itself with CountTimeManager.
 */
package com.zennolix.ui;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zennolix.View.SwirlView;
import com.zennolix.customview.ToastHelper;
import com.zennolix.fingerprint.FingerprintCallback;
import com.zennolix.fingerprint.FingerprintHelper;
import com.zennolix.fingerprint.FingerprintPrefs;
import com.zennolix.lock.AppLockPrefs;
import com.zennolix.lock.PasscodeContract;
import com.zennolix.lock.PatternContract;
import com.zennolix.lock.classic.ClassicPasscodeView;
import com.zennolix.lock.classic.ClassicPatternView;
import com.zennolix.lock.classic.PictureKeypadView;
import com.zennolix.lock.modern.CircleKeypadView;
import com.zennolix.lock.modern.HeartKeypadView;
import com.zennolix.lock.modern.ImageKeypadView;
import com.zennolix.lock.modern.PasscodeSlotPresenter;
import com.zennolix.lock.modern.PatternSlotPresenter;
import com.zennolix.service.CountTimeListener;
import com.zennolix.service.CountTimeManager;
import com.zennolix.service.CountTimeService;
import com.zennolix.util.DisplayUtil;
import com.zennolix.util.LockStyleRegistry;
import com.zennolix.util.Logger;
import com.bs.applock.R;
import com.bsoft.core.AdHelper;

import locker.android.lockpattern.widget.LockPatternView;

/**
 * Implements the fingerprint and countdown callbacks itself, so both report straight into this
 * fragment's views and unlock path.
 */
public class LockScreenFragment extends NavigationFragment implements FingerprintCallback, CountTimeListener {
    /**
     * Optional observer passed to newInstance. onLockShown fires at the end of setupLockScreen,
     * and onUnlocked fires after a successful unlock in MODE_NONE.
     */
    public interface LockListener {
        void onLockShown();

        void onUnlocked();
    }

    /**
     * unlockAndFinish acts only in this mode. With any other mode value, a correct passcode,
     * pattern or fingerprint leaves the screen in place and notifies no listener.
     */
    public static final int MODE_NONE = 0;
    /**
     * Set in the lockout branch of onFingerprintError, where it starts CountTimeService.
     */
    private Intent countdownIntent;
    /**
     * Builds the passcode view for lockStyle, which setupLockScreen sets first. Each style pairs a
     * layout with its keypad presenter, and lockStyle must match one of the six cases because
     * passcodeLock is used right after the switch.
     */
    private void setupPasscodeView() {
        switch (lockStyle) {
            case LockStyleRegistry.STYLE_CLASSIC:
                passcodeView = inflater.inflate(R.layout.core_passcode_layout_classic, null);
                passcodeLock = new ClassicPasscodeView(passcodeView, true, true);
                break;
            case LockStyleRegistry.STYLE_MODERN:
                passcodeView = inflater.inflate(R.layout.core_passcode_layout, null);
                passcodeLock = new PasscodeSlotPresenter(passcodeView, true, true);
                break;
            case LockStyleRegistry.STYLE_IPHONE:
                // With a null root the attach flag has no effect, so this still returns the
                // inflated layout itself, as in the cases above.
                passcodeView = inflater.inflate(R.layout.core_passcode_layout, null, true);
                passcodeLock = new PictureKeypadView(passcodeView, true, true);
                break;
            case LockStyleRegistry.STYLE_PREVIEW:
                passcodeView = inflater.inflate(R.layout.core_pass_layout, null, true);
                passcodeLock = new ImageKeypadView(passcodeView, true);
                break;
            case LockStyleRegistry.STYLE_CIRCLE:
                passcodeView = inflater.inflate(R.layout.core_circle_keypad, null, true);
                passcodeLock = new CircleKeypadView(passcodeView, true);
                break;
            case LockStyleRegistry.STYLE_LOVE:
                passcodeView = inflater.inflate(R.layout.core_love_layout, null, true);
                passcodeLock = new HeartKeypadView(passcodeView, true);
                break;

        }
        passcodeLock.setColor(AppLockPrefs.getPasscodeColor(getContext()));
        // Only two callbacks act. A wrong code signals an error and shows a toast.
        // onPasscodeComplete unlocks directly, without comparing the value here.
        passcodeLock.setListener(new PasscodeContract.OnSlotSelectedListener() {
            @Override
            public void onSlotSelected(int index) {

            }

            @Override
            public void onPasscodeChanged(String value) {

            }

            @Override
            public void onWrongPasscode(String value) {
                DisplayUtil.signalError(getContext());
                ToastHelper.show(getContext(), getString(R.string.incorrect_pass));
            }

            @Override
            public void onPasscodeComplete(String value) {
                unlockAndFinish();
            }
        });
        // currentView is what setupLockScreen adds to the frame and what the switch button hides
        // or shows.
        currentView = passcodeView;
    }

    /**
     * Works like setupPasscodeView for the pattern lock. lockStyle must match one of the two
     * pattern cases, since patternLock is used right after the switch.
     */
    private void setupPatternView() {
        switch (lockStyle) {
            case LockStyleRegistry.PATTERN_CLASSIC:
                passcodeView = inflater.inflate(R.layout.core_pattern_layout_classic, null);
                patternLock = new ClassicPatternView(passcodeView, true);
                break;
            case LockStyleRegistry.PATTERN_MODERN:
                passcodeView = inflater.inflate(R.layout.core_pattern_layout_modern, null);
                patternLock = new PatternSlotPresenter(passcodeView, true);
                break;

        }

        patternLock.setColor(AppLockPrefs.getPatternColor(getContext()));
        // A wrong pattern gets the same error signal and toast as a wrong passcode.
        patternLock.setListener(new PatternContract.PatternListener() {
            @Override
            public void onPatternWrong(LockPatternView lockPatternView) {
                DisplayUtil.signalError(getContext());
                ToastHelper.show(getContext(), getString(R.string.incorrect_pass));
            }

            @Override
            public void onPatternCorrect(LockPatternView lockPatternView) {
                unlockAndFinish();
            }
        });
        currentView = passcodeView;
    }

    /**
     * Created only when fingerprintEnabled is true and null otherwise. The lifecycle methods and
     * the switch button check that flag before using it.
     */
    private FingerprintHelper fingerprintHelper;
    private PatternContract patternLock;
    private PasscodeContract passcodeLock;
    private FrameLayout contentFrame;
    private View passcodeView;
    private View unlockView;
    private boolean fingerprintEnabled;
    /**
     * Together with fingerprintEnabled, this decides whether the fingerprint panel can start
     * visible and whether the switch button is offered.
     */
    private boolean fingerprintSupported;
    private LayoutInflater inflater;
    private View currentView;

    private TextView hintText;
    private TextView countdownText;
    /**
     * Indexed by the saved background index. setupLockScreen reads it only for indexes of 1 or
     * more, so index 0 means the plain green colour.
     */
    private int[] backgrounds = new int[]{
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
     * Assigned only on Lollipop (API 21) and later.
     */
    private SwirlView fingerIcon;
    /**
     * Needs inflater, the fingerprint flags and the fragment's view to be ready, and setupToolbar
     * provides them first. Inside, the lock view is built before both views go into the frame, and
     * visibility is set only after both are added.
     */
    private void setupLockScreen() {
        contentFrame = findViewFromRoot(R.id.viewContent);
        LinearLayout lnLockScreen = findViewFromRoot(R.id.viewAppLock);
        // For example, a saved index of 3 shows backgrounds[3], while a saved 0 takes the else
        // branch and shows the green colour.
        if (AppLockPrefs.getBackgroundIndex(context) >= 1) {
            lnLockScreen.setBackground(getResources().getDrawable(backgrounds[AppLockPrefs.getBackgroundIndex(context)]));
        } else {
            lnLockScreen.setBackgroundColor(getResources().getColor(R.color.green_bg));

        }
        int lockType = AppLockPrefs.getLockType(context);
        unlockView = inflater.inflate(R.layout.slide_to_unlock, null);
        hintText = unlockView.findViewById(R.id.text_unlock);
        countdownText = unlockView.findViewById(R.id.count_down_view);
        // Cleared so that no timer shows until a lockout produces ticks.
        countdownText.setText(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fingerIcon = unlockView.findViewById(R.id.icon_finger);
            fingerIcon.setState(SwirlView.State.ON);
        }
        ImageView changeStyleLock = getView().findViewById(R.id.change_style_lock);
        // The button is offered only when the device supports fingerprint and the user has turned
        // it on in the app. Otherwise it is invisible and not clickable, but it still gets the
        // listener below.
        if (fingerprintSupported && AppLockPrefs.isFingerprintEnabled(context)) {
            changeStyleLock.setImageResource(R.drawable.ic_dialpad_white_24dp);
        } else {
            changeStyleLock.setVisibility(View.INVISIBLE);
            changeStyleLock.setClickable(false);

        }
        // Toggles between the fingerprint view and the passcode/pattern view
        changeStyleLock.setOnClickListener(v -> {
            // Listening starts only while the fingerprint panel is shown and stops when the lock
            // view returns. The icon shows the dialpad on the panel and the fingerprint on the
            // lock view.
            if (unlockView.getVisibility() != View.VISIBLE) {
                unlockView.setVisibility(View.VISIBLE);
                changeStyleLock.setImageResource(R.drawable.ic_dialpad_white_24dp);
                currentView.setVisibility(View.INVISIBLE);
                if (fingerprintEnabled && AppLockPrefs.isFingerprintEnabled(context)) {
                    fingerprintHelper.startListening();
                }
            } else {
                unlockView.setVisibility(View.INVISIBLE);
                currentView.setVisibility(View.VISIBLE);
                changeStyleLock.setImageResource(R.drawable.ic_fingerprint_white_24dp);
                if (fingerprintEnabled) {
                    fingerprintHelper.stopListening();
                }
            }
        });
        // 20: pattern lock, 10: passcode lock
        switch (lockType) {
            // lockStyle is set before each setup call because both setup methods switch on it.
            case LockStyleRegistry.PATTERN_TYPE:
                lockStyle = AppLockPrefs.getPatternStyle(getContext());
                setupPatternView();
                break;

            case LockStyleRegistry.PASSCODE_TYPE:
                lockStyle = AppLockPrefs.getPasscodeStyle(getContext());
                setupPasscodeView();
                break;
            default:
                break;
        }
        // The lock view goes in first and the fingerprint panel on top of it. The visibility code
        // below decides which one is seen.
        contentFrame.addView(currentView);
        contentFrame.addView(unlockView);
        // The panel starts visible, with listening started at once, only when fingerprint is
        // enabled and supported and also switched on in AppLockPrefs. In every other case the
        // panel is hidden and the lock view stays visible.
        if (fingerprintEnabled && fingerprintSupported) {
            if (!AppLockPrefs.isFingerprintEnabled(context)) {
                currentView.setVisibility(View.VISIBLE);
                unlockView.setVisibility(View.INVISIBLE);
            } else {
                unlockView.setVisibility(View.VISIBLE);
                currentView.setVisibility(View.INVISIBLE);
                fingerprintHelper.startListening();
            }
        } else {
            unlockView.setVisibility(View.INVISIBLE);
        }
        if (listener != null) {
            listener.onLockShown();
        }


    }

    /**
     * Must run before setupLockScreen, which reads both flags and may start the helper created
     * here.
     */
    private void loadFingerprintSettings() {
        fingerprintEnabled = FingerprintPrefs.isFingerprintEnabled(context);
        fingerprintSupported = FingerprintPrefs.isFingerprintSupported(context);
        if (fingerprintEnabled) {
            fingerprintHelper = FingerprintHelper.create(context, this);
        }
    }

    /**
     * Shared end of every successful unlock. It stops fingerprint listening before popping this
     * fragment. The pop needs an attached activity, but the listener is told even without one.
     */
    private void unlockAndFinish() {
        if (mode == MODE_NONE) {
            if (getActivity() != null) {
                if (fingerprintEnabled) {
                    fingerprintHelper.stopListening();
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
            if (listener != null) {
                listener.onUnlocked();
            }
        }
    }

    /**
     * Only shows a toast and leaves the visible view unchanged.
     */
    @Override
    public void onNotRegistered() {
        DisplayUtil.showToast(context, R.string.not_registered);
    }

    private LockListener listener;

    private Toolbar toolbar;

    /**
     * The whole screen setup runs from this hook. The inflater must be set before setupLockScreen
     * inflates, the fingerprint settings must be loaded before it reads them, and the countdown
     * listener is registered last.
     */
    @Override
    public void setupToolbar() {
        toolbar = findViewFromRoot(R.id.toolbar);
        toolbar.removeAllViews();
        toolbar.setVisibility(View.GONE);
        inflater = LayoutInflater.from(context);
        setupAdBanner(getView());
        loadFingerprintSettings();
        setupLockScreen();
        CountTimeManager.getInstance().setListener(this);
    }

    /**
     * Style constant read from AppLockPrefs for the current lock type. It is compared against
     * passcode styles or pattern styles depending on that type.
     */
    private int lockStyle;
    /**
     * Set only through newInstance; see MODE_NONE.
     */
    private int mode;
    /**
     * Kept for callers through the getter and setter and never read inside this class.
     */
    private int retryCount;

    public int getRetryCount() {
        return retryCount;
    }

    public int getMode() {
        return mode;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_start_app, container, false);
    }

    @Override
    public void onDestroy() {
        // Ticks that would reach this screen end with it.
        CountTimeManager.getInstance().release(context, this);
        super.onDestroy();
    }

    /**
     * Restarts listening each time the screen returns, but only when both fingerprint flags allow
     * it. This pairs with onStop, which stops listening.
     */
    @Override
    public void onResume() {
        if (fingerprintEnabled && AppLockPrefs.isFingerprintEnabled(context)) {
            fingerprintHelper.startListening();
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        if (fingerprintEnabled) {
            fingerprintHelper.stopListening();
        }
        super.onStop();
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Sets mode and listener as plain fields on the new instance.
     */
    public static LockScreenFragment newInstance(int mode, LockListener lockListener) {
        LockScreenFragment lockFragment = new LockScreenFragment();
        lockFragment.mode = mode;
        lockFragment.listener = lockListener;
        return lockFragment;
    }

    @Override
    public void onFingerprintUnsupported() {
        DisplayUtil.showToast(context, "Your device not support FingerPrint !");
    }

    @Override
    public void onFingerprintAuthenticated(FingerprintManager.CryptoObject result) {
        unlockAndFinish();
    }

    /**
     * Does nothing, so a failed read changes no view through this callback.
     */
    @Override
    public void onFingerprintFailed() {

    }

    /**
     * True from a lockout in onFingerprintError until onTick reaches zero. It stops the delayed
     * not-recognized reset from overwriting the lockout message.
     */
    private boolean lockedOut;
    /**
     * At zero or below the lockout ends: the hint, icon and timer are reset, and listening is
     * stopped, then restarted 100 ms later. Otherwise the minutes are fixed at 00, so 25 shows
     * 00:25 and 75 shows 00:75.
     */
    @Override
    public void onTick(int seconds) {
        if (seconds <= 0) {
            hintText.setText(R.string.use_finger);
            fingerIcon.setState(SwirlView.State.ON, true);
            lockedOut = false;
            countdownText.setText(null);
            fingerprintHelper.stopListening();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fingerprintHelper.startListening();
                }
            }, 100);

        } else {

            countdownText.setText(String.format("%02d", 0) + ":" + String.format("%02d", seconds));
        }
    }

    /**
     * Loads a banner into the given view's ad_view frame. requireActivity throws if the fragment
     * is not attached.
     */
    private void setupAdBanner(View view) {
        FrameLayout adContainer = view.findViewById(R.id.ad_view);
        AdHelper.create(requireActivity(), adContainer)
                .setAdUnitId(view.getContext().getString(R.string.smart_banner_ad_id))
                .load();
    }

    @Override
    public void onFingerprintError(int type, int code, String message) {
        // Returns early once the fragment is detached, because every branch below touches views or
        // string resources.
        if (!isAdded()) {
            return;
        }
        switch (code) {
            case 843: // recoverable error
                Logger.log("xxxxxxxx", "RECOVERABLE_ERROR" + message);
                break;
            case 566: // non-recoverable error
                Logger.log("xxxxxxxx", message);
                Logger.log("xxxxxxxx", "NON_RECOVERABLE_ERROR: " + code);
                // Only a lockout starts CountTimeService, and the service's ticks then come back
                // through onTick. Other non-recoverable errors just restore the normal hint.
                if (type == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                    hintText.setText(R.string.too_many_attemts);
                    lockedOut = true;
                    fingerIcon.setState(SwirlView.State.ERROR, true);
                    countdownIntent = new Intent(context, CountTimeService.class);
                    context.startService(countdownIntent);
                } else {
                    hintText.setText(R.string.use_finger);
                }
                break;
            case 456: // fingerprint not recognized
                hintText.setText(R.string.fingerprint_not_recognized);
                fingerIcon.setState(SwirlView.State.ERROR, true);
                // After 500 ms the icon and hint return to normal, unless a lockout began in the
                // meantime.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (lockedOut) {
                            return;
                        }
                        fingerIcon.setState(SwirlView.State.ON, true);
                        hintText.setText(R.string.use_finger);

                    }
                }, 500);
                break;
            default:
        }
    }

}
