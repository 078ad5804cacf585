/*
 * Hosts all screens in main_container, loads ads, and decides between passcode setup, the lock
 * screen and the home list. onCreate sets HomeFragment as the root, runs the lock check on the
 * first start, then builds the exit-dialog native ad and loads native and interstitial ads.
 * onResume repeats the lock check, and onStop clears the session's alreadyLogin flag, so a later
 * resume shows the lock screen unless the app was used within 3 seconds or AppState.skipLock is
 * set. Setup and lock fragments are added on top of HomeFragment with back-stack entries, so
 * popping them reveals the home list.
 */
package com.zennolix.activity;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zennolix.lock.AppLockPrefs;
import com.zennolix.ui.ChangePasscodeFragment2;
import com.zennolix.ui.HomeFragment;
import com.zennolix.ui.LockScreenFragment;
import com.zennolix.ui.PasscodeFragment;
import com.zennolix.ui.SettingFragment;
import com.zennolix.util.AppState;
import com.zennolix.util.Logger;
import com.bs.applock.R;
import com.bsoft.core.AdManager;
import com.bsoft.core.ExitCallback;
import com.bsoft.core.InterstitialAd;
import com.bsoft.core.NativeAdBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;

public class MainActivity extends AppCompatActivity
{
    private static final int NATIVE_AD_COUNT = 3;

    private NativeAdBuilder nativeAd;
    private InterstitialAd interstitialAd;
    private HomeFragment homeFragment;
    private int adLoadCount = 0;
    private void loadNativeAd () {
        AdLoader adLoader = new AdLoader.Builder(this, getString(R.string.native_advance_id)).forUnifiedNativeAd(unifiedNativeAd -> {
            // Each loaded ad goes into the shared AdManager, which onDestroy clears.
            AdManager.getInstance().addNativeAd(unifiedNativeAd);
            adLoadCount++;
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad (int errorCode) {
                // On failure the count jumps straight to NATIVE_AD_COUNT, the same value it reaches
                // after all requested ads load.
                adLoadCount = NATIVE_AD_COUNT;
            }
        }).build();
        // NATIVE_AD_COUNT is the number of ads requested in this one call.
        adLoader.loadAds(new AdRequest.Builder().build(), NATIVE_AD_COUNT);
    }

    private void showInitialScreen() {
        String pass = AppLockPrefs.getPasscode(getApplication());
        // A null passcode means none has been saved yet, so the setup screen is shown instead of
        // the lock screen.
        if (pass == null) {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_container);
            // Stops a second setup screen from being stacked when the check runs again while one
            // is already showing.
            if (current instanceof ChangePasscodeFragment2) return;
            PasscodeFragment fragment = ChangePasscodeFragment2.newInstance(false);
            fragment.setListener(new PasscodeFragment.PasscodeCallback() {
                @Override
                public void onPasscodeSet(String passcode) {
                    if (passcode != null) {
                        AppLockPrefs.startLockService(getApplication());
                        AppLockPrefs.setAlreadyLogin(true, getApplication());
                        AppLockPrefs.setPasscodeSet(true, getApplication());
                        // Default apps are locked only when a HomeFragment exists and, on API 21
                        // and above, usage-stats access has been granted.
                        if (homeFragment != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && homeFragment.hasUsageStatsPermission()))) {
                            homeFragment.lockDefaultApps();
                        }
                        // Pops the setup fragment, uncovering the HomeFragment that
                        // replaceFragment placed beneath it.
                        getSupportFragmentManager().popBackStack();
                    }
                }
            });
            addFragment(fragment, false);
        } else {
            AppLockPrefs.startLockService(getApplication());
        }
    }

    private void loadInterstitialAd () {
        interstitialAd = InterstitialAd.create(this).setTestMode(false).setAdUnitId(getString(R.string.full_ad_id));
        interstitialAd.load();
    }

    private void checkLockScreen() {
        boolean passcodeSet = AppLockPrefs.isPasscodeSet(this);
        boolean alreadyLogin = AppLockPrefs.isAlreadyLogin(this);
        Logger.log("xxx ", "onResume "+ passcodeSet +" "+alreadyLogin);
        // No passcode leads to setup; a passcode with no login in this session leads to the lock
        // screen; otherwise nothing is shown.
        if (!passcodeSet) {
            showInitialScreen();
        } else if (!alreadyLogin) {
            if (getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof LockScreenFragment) {
                return;
            }
            SharedPreferences preferences = AppLockPrefs.getPreferences(this);
            String last = preferences
                    .getString("key_use_last_time", "0");
            // A stored "0" gives a duration equal to the current epoch milliseconds, far above
            // 3000, so the lock shows; a time stored 2000 ms ago gives 2000 and skips it.
            long dur = (System.currentTimeMillis() - Long.parseLong(last));
            Logger.log("SPACEEEEEEEEEE " + dur + " ");
            // No lock screen when the app was used less than 3 seconds ago
            if (dur < 3000 || AppState.skipLock) {
                return;
            }
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_container);
            if (current instanceof LockScreenFragment) {
                return;
            }
            // The settings screen is left uncovered by the lock screen.
            if (current instanceof SettingFragment) return;

            Fragment lockFragment = LockScreenFragment.newInstance(LockScreenFragment.MODE_NONE,
                    new LockScreenFragment.LockListener() {
                        @Override
                        public void onUnlocked() {
                            // Marks the session as unlocked, so resumes before the next onStop
                            // skip the lock screen.
                            AppLockPrefs.setAlreadyLogin(true, getApplicationContext());
                            if (!HomeFragment.appsLoaded && homeFragment != null){
                                homeFragment.getProgressBar().setVisibility(View.VISIBLE);
                            }
                            homeFragment.updateMenuVisibility(true);
                        }

                        @Override
                        public void onLockShown() {
                            homeFragment.updateMenuVisibility(false);
                        }
                    });

            addFragment(lockFragment, false);
            if (AppState.skipLock){
                AppState.skipLock = false;
            }
        }
    }

    public void replaceFragment(Fragment fragment, boolean animation) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animation) {
            transaction.setCustomAnimations(R.anim.slide_right_enter,
                    R.anim.slide_right_exit,
                    R.anim.slide_right_enter,
                    R.anim.slide_right_exit);
        }

        // Replace without a back-stack entry makes HomeFragment the root, so back from it goes
        // through the drawer, search and exit-dialog logic instead of popping.
        transaction.replace(R.id.main_container, fragment).commit();
    }

    private void resetAdState() {

    }


    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (current instanceof ChangePasscodeFragment2) {
            Logger.log("INFOOOOOOOOORRRR " + getSupportFragmentManager().getBackStackEntryCount());
        }
        if (current == null) return;
        // Back on home closes an open drawer first, then an open search, and only then tries the
        // exit dialog; the interstitial is shown when showExitDialog returns true.
        if (current instanceof HomeFragment) {
            HomeFragment home = (HomeFragment) current;
            if (home.getDrawerLayout().isDrawerOpen(Gravity.START)) {
                home.getDrawerLayout().closeDrawer(Gravity.START);
            } else if (home.getSearchView().isSearchOpen()) {
                home.getSearchView().closeSearch();
            } else if (nativeAd.showExitDialog()) {
                Logger.log("xxxxxxxxxxxxx", "bbbbbbbb");
                if (interstitialAd != null){
                    interstitialAd.show();
                }
            }
        } else if ((current instanceof LockScreenFragment && ((LockScreenFragment) current).getMode() == LockScreenFragment.MODE_NONE) ||
                (current instanceof ChangePasscodeFragment2 && getSupportFragmentManager().getBackStackEntryCount() <= 2)) {
            Logger.log("VAOOOOOOOOOOOOO");
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        homeFragment = HomeFragment.newInstance();
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (current instanceof HomeFragment) {
            Logger.log("HOMEUTILLLLLLLLLLL Home ");
        }
        // HomeFragment goes in first as the root, so the setup or lock fragment added next sits
        // above it.
        replaceFragment(homeFragment, true);
        // Before the started flag is set, onCreate runs the lock check itself; the following
        // onResume also runs it because the flag is set on the next line.
        if (!AppLockPrefs.isAppStarted(getApplicationContext())) {
            checkLockScreen();
        }
        AppLockPrefs.setAppStarted(true, getApplicationContext());

        nativeAd = new NativeAdBuilder.Builder(this, getString(R.string.native_advance_id), new ExitCallback() {
            @Override
            public void onExit () {
                // Finishing from the exit dialog's callback closes the app's main screen.
                finish();
            }
        }).setTestMode(false).setCancelable(false).build();
        loadNativeAd();
        loadInterstitialAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        {
            AdManager.getInstance().clear();
            // Resetting appsLoaded makes the next activity instance treat the app list as not yet
            // loaded.
            HomeFragment.appsLoaded = false;
        }
        // Writing "0" keeps the 3-second window from suppressing the lock screen on the next
        // launch.
        AppLockPrefs.getPreferences(this).edit().putString("key_use_last_time", "0").apply();
    }

    @Override
    protected void onResume() {

        super.onResume();
        if (AppLockPrefs.isAppStarted(getApplicationContext())) {
            checkLockScreen();
        }
    }

    @Override
    protected void onStop() {
        Logger.log("xxxx", "onStop");
        super.onStop();
        if (AppState.skipLock) {
            AppState.skipLock = false;
        }
        // Clearing the login flag on every stop makes the next onResume run the lock path, subject
        // to the 3-second and skipLock checks.
        AppLockPrefs.setAlreadyLogin(false, this);
    }

    public void addFragment(Fragment fragment, boolean animation) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animation) {
            transaction.setCustomAnimations(R.anim.slide_right_enter,
                    R.anim.slide_right_exit,
                    R.anim.slide_right_enter,
                    R.anim.slide_right_exit);
        }
        // Each added fragment gets a back-stack entry named after its class, and onBackPressed
        // reads the entry count to decide when to finish.
        transaction.add(R.id.main_container, fragment)
                   .addToBackStack(fragment.getClass().getSimpleName())
                   .commit();
    }
}
