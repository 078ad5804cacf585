/*
 * Previews the lock screen over a chosen background, building whichever passcode or pattern view
 * AppLockPrefs selects. A fingerprint layer is stacked above it in contentFrame, and a toggle icon
 * switches between the two layers. setupToolbar drives setup: it creates the inflater, then reads
 * the fingerprint flags, then calls setupView, then registers for CountTimeManager ticks. A
 * correct passcode, a correct pattern and a fingerprint match all go through onUnlockSuccess,
 * which pops the back stack and notifies the Listener, but only while retryCount is 0. A
 * fingerprint lockout starts CountTimeService, and onTick shows the countdown and restarts
 * listening when it reaches zero. Sensor listening starts in onResume and stops in onStop.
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
import androidx.viewpager.widget.ViewPager;

import com.zennolix.View.SwirlView;
import com.zennolix.customview.ToastHelper;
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
import com.zennolix.fingerprint.FingerprintCallback;
import com.zennolix.fingerprint.FingerprintHelper;
import com.zennolix.fingerprint.FingerprintPrefs;
import com.zennolix.util.DisplayUtil;
import com.zennolix.util.LockStyleRegistry;
import com.zennolix.util.Logger;
import com.zennolix.service.CountTimeListener;
import com.zennolix.service.CountTimeManager;
import com.zennolix.service.CountTimeService;
import com.bs.applock.R;

import locker.android.lockpattern.widget.LockPatternView;

public class PreviewFragment extends NavigationFragment implements FingerprintCallback, CountTimeListener {
    private Toolbar toolbar;
    private PasscodeContract passcodeHandler;
    private PatternContract patternHandler;
    private FrameLayout contentFrame;
    private LayoutInflater layoutInflater;
    private View fingerprintLayout;
    private SwirlView swirlView;
    private Toolbar actionToolbar;
    private TextView countDownText;
    private TextView titleText;

    /**
     * Read from FingerprintPrefs in initFingerprint. fingerprintHelper is created only when this
     * is true, so most helper calls check it first.
     */
    private boolean fingerprintEnabled;
    private boolean hasFingerprint;
    private FingerprintHelper fingerprintHelper;
    /**
     * Set when a lockout error arrives and cleared when the countdown reaches zero. It keeps the
     * delayed reset after a not-recognized error from overwriting the lockout message.
     */
    private boolean tooManyAttempts;

    /**
     * Style id read from AppLockPrefs; it is read as a passcode style or a pattern style depending
     * on the lock type.
     */
    private int lockStyle;

    // index of the background to preview
    private int position;

    private View passcodeLayout;
    private View patternLayout;
    /**
     * Points at whichever lock layout setupPasscode or setupPattern built. The toggle and the
     * initial visibility logic swap it against fingerprintLayout.
     */
    private View activeView;

    private Intent serviceIntent;

    /**
     * onUnlockSuccess acts only while this is 0; getRetryCount exposes it.
     */
    private int retryCount;
    /**
     * Only stored and returned through setDelay and getDelay.
     */
    private int delay;

    public static final int DEFAULT_POSITION = 0;

    /**
     * The position goes into the fragment arguments, so it survives system recreation of the
     * fragment.
     */
    public static PreviewFragment newInstance(int position) {
        PreviewFragment fragment = new PreviewFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    private int[] backgroundDrawables = {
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
     * lockStyle must be 1 to 6. Any other value leaves passcodeHandler null, and setOption
     * then throws NullPointerException.
     */
    private void setupPasscode() {
        switch (lockStyle) {
            case LockStyleRegistry.STYLE_CLASSIC:
                passcodeLayout = layoutInflater.inflate(R.layout.core_passcode_layout_classic, null);
                passcodeHandler = new ClassicPasscodeView(passcodeLayout, true, true);
                break;

            case LockStyleRegistry.STYLE_MODERN:
                passcodeLayout = layoutInflater.inflate(R.layout.core_passcode_layout, null);
                passcodeHandler = new PasscodeSlotPresenter(passcodeLayout, true, true);
                break;

            case LockStyleRegistry.STYLE_IPHONE:
                // With a null root the attachToRoot flag is ignored, so the layout comes back
                // unattached, as in the cases without the flag.
                passcodeLayout = layoutInflater.inflate(R.layout.core_passcode_layout, null, true);
                passcodeHandler = new PictureKeypadView(passcodeLayout, true, true);
                break;

            case LockStyleRegistry.STYLE_PREVIEW:
                passcodeLayout = layoutInflater.inflate(R.layout.core_pass_layout, null, true);
                passcodeHandler = new ImageKeypadView(passcodeLayout, true);
                break;

            case LockStyleRegistry.STYLE_CIRCLE:
                passcodeLayout = layoutInflater.inflate(R.layout.core_circle_keypad, null, true);
                passcodeHandler = new CircleKeypadView(passcodeLayout, true);
                break;

            case LockStyleRegistry.STYLE_LOVE:
                passcodeLayout = layoutInflater.inflate(R.layout.core_love_layout, null, true);
                passcodeHandler = new HeartKeypadView(passcodeLayout, true);
                break;
        }

        // The random-keypad preference is applied before the listener is set, so the preview keys
        // match the real lock screen's setting.
        boolean isRandomKeypad = AppLockPrefs.isRandomKeypad(getContext());
        passcodeHandler.setOption(isRandomKeypad);

        // onPasscodeComplete is treated as success and unlocks. A wrong passcode signals an error
        // and shows a toast. Slot selection and passcode changes are ignored in the preview.
        passcodeHandler.setListener(new PasscodeContract.OnSlotSelectedListener() {
            @Override
            public void onSlotSelected(int index) {

            }

            @Override
            public void onWrongPasscode(String passcode) {
                DisplayUtil.signalError(getContext());
                ToastHelper.show(getContext(), getString(R.string.incorrect_pass));
            }

            @Override
            public void onPasscodeChanged(String passcode) {

            }

            @Override
            public void onPasscodeComplete(String passcode) {
                onUnlockSuccess();
            }
        });

        activeView = passcodeLayout;
    }

    // setup pattern lockStyle
    private void setupPattern() {
        switch (lockStyle) {
            case LockStyleRegistry.PATTERN_CLASSIC:
                patternLayout = layoutInflater.inflate(R.layout.core_pattern_layout_classic, null);
                patternHandler = new ClassicPatternView(patternLayout, true);
                break;
            case LockStyleRegistry.PATTERN_MODERN:
                patternLayout = layoutInflater.inflate(R.layout.core_pattern_layout_modern, null);
                patternHandler = new PatternSlotPresenter(patternLayout, true);
                break;
        }

        // check pattern visibility
        boolean patternVisible = AppLockPrefs.isPatternVisible(getContext());
        // The pattern-visibility preference decides whether the drawn path is shown.
        patternHandler.setOption(patternVisible);
        patternHandler.setListener(new PatternContract.PatternListener() {
            @Override
            public void onPatternCorrect(LockPatternView lockPatternView) {
                onUnlockSuccess();
            }

            @Override
            public void onPatternWrong(LockPatternView lockPatternView) {
                DisplayUtil.signalError(getContext());
                ToastHelper.show(getContext(), getString(R.string.incorrect_pass));
            }
        });

        activeView = patternLayout;
    }

    private ViewGroup.LayoutParams createFullSizeParams() {
        ViewGroup.LayoutParams params = new ViewPager.LayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        return params;
    }

    /**
     * Sets the background, builds the fingerprint layer, then the lock view, then picks which
     * layer is visible. Both fingerprintLayout and lockStyle must be set before their later uses.
     */
    private void setupView() {
        // The previewed position is saved as the theme as soon as the preview is built, before any
        // unlock.
        AppLockPrefs.saveTheme(position,context);

        contentFrame = findViewFromRoot(R.id.viewContent);

        LinearLayout lockScreenLayout = findViewFromRoot(R.id.viewAppLock);

        // For example, position 0 takes the else branch and gets the green colour, while position
        // 5 uses s6.
        if (position >= 1) {
            lockScreenLayout.setBackground(getResources().getDrawable(backgroundDrawables[position]));
        } else {
            lockScreenLayout.setBackgroundColor(getResources().getColor(R.color.green_bg));
        }

        int lockType = AppLockPrefs.getLockType(context);

        // add fingerprint
        fingerprintLayout = layoutInflater.inflate(R.layout.slide_to_unlock, null);
        titleText = fingerprintLayout.findViewById(R.id.text_unlock);
        countDownText = fingerprintLayout.findViewById(R.id.count_down_view);
        countDownText.setText(null);

        // swirlView is assigned only on API 21 and up and stays null below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Init fingerprint Icon
            swirlView = fingerprintLayout.findViewById(R.id.icon_finger);
            swirlView.setState(SwirlView.State.ON);
        }

        boolean fingerprintActivated = AppLockPrefs.isFingerprintEnabled(context);

        // The toggle is shown only when a fingerprint is enrolled and the fingerprint option in
        // AppLockPrefs is on; otherwise it is invisible and cannot be tapped.
        final ImageView switchIcon = getView().findViewById(R.id.change_style_icon);

        if (hasFingerprint && fingerprintActivated) {
            switchIcon.setBackground(getResources().getDrawable(R.drawable.ic_dialpad_white_24dp));
        } else {
            switchIcon.setVisibility(View.INVISIBLE);
        }

        // Tapping with the lock view showing brings up the fingerprint layer, sets the dialpad
        // icon and starts listening if both fingerprint flags allow. Tapping again shows the lock
        // view, sets the fingerprint icon and stops listening.
        switchIcon.setOnClickListener(view -> {
            if (fingerprintLayout.getVisibility() != View.VISIBLE) {
                fingerprintLayout.setVisibility(View.VISIBLE);
                switchIcon.setBackground(getResources().getDrawable(R.drawable.ic_dialpad_white_24dp));
                activeView.setVisibility(View.INVISIBLE);
                if (fingerprintEnabled && AppLockPrefs.isFingerprintEnabled(context)) {
                    fingerprintHelper.startListening();
                }
            } else {
                fingerprintLayout.setVisibility(View.INVISIBLE);
                activeView.setVisibility(View.VISIBLE);
                switchIcon.setBackground(getResources().getDrawable(R.drawable.ic_fingerprint_white_24dp));
                if (fingerprintEnabled)
                    fingerprintHelper.stopListening();
            }
        });

        // lockType must be PASSCODE_TYPE or PATTERN_TYPE. Any other value leaves activeView null
        // for the addView below.
        switch (lockType) {
            case LockStyleRegistry.PASSCODE_TYPE:
                // lockStyle must be assigned before setupPasscode or setupPattern, which switch on
                // it.
                lockStyle = AppLockPrefs.getPasscodeStyle(getContext());
                setupPasscode();
                break;
            case LockStyleRegistry.PATTERN_TYPE:
                lockStyle = AppLockPrefs.getPatternStyle(getContext());
                setupPattern();
                break;
        }

        // The fingerprint layer is added after the lock view, so the FrameLayout draws it on top.
        contentFrame.addView(activeView);

        contentFrame.addView(fingerprintLayout);

        // The fingerprint layer is shown first only when FingerprintPrefs reports the feature on,
        // a fingerprint is enrolled and AppLockPrefs has it enabled. In the outer else branch only
        // the fingerprint layer is hidden, and the lock view keeps its inflated visibility.
        if (fingerprintEnabled && hasFingerprint) {
            if (AppLockPrefs.isFingerprintEnabled(context)) {
                fingerprintLayout.setVisibility(View.VISIBLE);
                activeView.setVisibility(View.INVISIBLE);
                fingerprintHelper.startListening();
            } else {
                activeView.setVisibility(View.VISIBLE);
                fingerprintLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            fingerprintLayout.setVisibility(View.INVISIBLE);
        }

        // notify listener
        if(listener != null) {
            listener.onLockViewReady();
        }
    }

    /**
     * Receives unlock and ready callbacks; a null value is skipped at each call.
     */
    private Listener listener;

    /**
     * Must run before setupView, which reads both flags and may call
     * fingerprintHelper.startListening().
     */
    private void initFingerprint() {
        fingerprintEnabled = FingerprintPrefs.isFingerprintEnabled(context);
        hasFingerprint = FingerprintPrefs.hasEnrolledFingerprints(context);
        if (fingerprintEnabled) {
            fingerprintHelper = FingerprintHelper.create(context, this);
        }
    }

    /**
     * Listening stops before the back stack pops, so the sensor is not held after leaving. The pop
     * needs an attached activity, but the Listener is told of the unlock even without one.
     */
    private void onUnlockSuccess() {
        if(retryCount == 0) {
            if (getActivity() != null) {
                if (fingerprintEnabled) {
                    fingerprintHelper.stopListening();
                }

                // Go back!
                getActivity().getSupportFragmentManager().popBackStack();
            }
            if(listener != null) {
                listener.onUnlocked();
            }
        }
    }

    @Override
    public void setupToolbar() {
        layoutInflater = LayoutInflater.from(context);

        initFingerprint();

        // Add passcodeHandler
        setupView();

        CountTimeManager.getInstance().setListener(this);
    }

    public int getDelay() {
        return delay;
    }

    public int getRetryCount() {
        return retryCount;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With no arguments, or no "position" key, DEFAULT_POSITION (0) is used, which gives the
        // green background.
        position = getArguments() != null ? getArguments().getInt("position", DEFAULT_POSITION) : DEFAULT_POSITION;
        Logger.log("xxxxxxxxxx","position" + position);
        return inflater.inflate(R.layout.fragment_preview_app, container, false);
    }

    @Override
    public void onDestroy() {
        // Ticks that would reach this screen end with it.
        CountTimeManager.getInstance().release(context, this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // start listening for fingerprint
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

    public void setDelay(int value) {
        delay = value;
    }

    @Override
    public void onTick(int time) {
        if(time <= 0) {
            titleText.setText(R.string.use_finger);
            swirlView.setState(SwirlView.State.ON, true);
            tooManyAttempts = false;
            countDownText.setText(null);
            fingerprintHelper.stopListening();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fingerprintHelper.startListening();
                }
            }, 100);
        } else {

            // format time
            int minutes = 0;
            int seconds = time;
            String timeStr = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
            countDownText.setText(timeStr);
        }
    }

    @Override
    public void onFingerprintUnsupported() {
        DisplayUtil.showToast(context, "Your device not support FingerPrint !");
    }

    @Override
    public void onFingerprintAuthenticated(FingerprintManager.CryptoObject cryptoObject) {
        onUnlockSuccess();
    }

    @Override
    public void onFingerprintError(int errMsgId, int code, String errString) {
        if (!isAdded())
            return;

        switch (code) {
            // Shows "not recognized" with the error swirl, then after 500 ms restores the normal
            // prompt, unless a lockout arrived in the meantime.
            case 456:
                // fingerprint not recognized
                titleText.setText(R.string.fingerprint_not_recognized);
                swirlView.setState(SwirlView.State.ERROR, true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!tooManyAttempts) {
                            swirlView.setState(SwirlView.State.ON, true);
                            titleText.setText(R.string.use_finger);
                        }
                    }
                }, 500);
                break;
            // Only a lockout errMsgId shows the too-many-attempts message and starts
            // CountTimeService, whose ticks come back through onTick. Other errors under this code
            // restore the prompt.
            case 566:
                Logger.error("xxxxxxxx", errString);
                Logger.error("xxxxxxxx", "NON_RECOVERABLE_ERROR: " + code);
                if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                    titleText.setText(R.string.too_many_attemts);
                    tooManyAttempts = true;
                    swirlView.setState(SwirlView.State.ERROR, true);

                    // start service
                    serviceIntent = new Intent(context, CountTimeService.class);
                    context.startService(serviceIntent);
                } else {
                    titleText.setText(R.string.use_finger);
                }
                break;
            // This case is only logged; the screen does not change.
            case 843:
                Logger.error("xxxxxxxx", "RECOVERABLE_ERROR" + errString);
                break;
        }
    }

    @Override
    public void onFingerprintFailed() {
    }

    @Override
    public void onNotRegistered() {
        DisplayUtil.showToast(context, R.string.not_registered);
    }

    /**
     * onLockViewReady fires at the end of setupView. onUnlocked fires after any successful
     * passcode, pattern or fingerprint while retryCount is 0.
     */
    public interface Listener {
        void onUnlocked();
        void onLockViewReady();
    }
}
