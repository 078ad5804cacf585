/*
 * Hosts LockScreenFragment in main_container. It finishes either when the fragment reports an
 * unlock or when AppLockService sends message 11 through the static lockHandler. It shares state
 * with the service through static fields: it reads the package to lock on creation and sets
 * lockShowing. On unlock it writes the relock bookkeeping to AppLockPrefs, in the keys the relock
 * options read, before finishing.
 */
package com.zennolix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import com.zennolix.lock.AppLockPrefs;
import com.zennolix.service.AppLockService;
import com.zennolix.ui.LockScreenFragment;
import com.bs.applock.R;

/**
 * The lock AppLockService opens over a locked app (API 21 and up). It shows the lock screen of the
 * current lock type over the lock background; the right passcode, pattern or fingerprint records
 * the unlock for AppLockService.lockedPackage and finishes, which returns to the locked app.
 */
public class AppLockActivity extends AppCompatActivity {

    /**
     * AppLockService sends message 11 here on the first package change after it asked for the
     * lock, which finishes a lock that is still open.
     */
    public static Handler lockHandler;

    private Handler handler;
    private String lockedPackage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock);
        // Read once at creation, so a later change of the service's field does not change which
        // app this unlock is recorded for.
        lockedPackage = AppLockService.lockedPackage;
        // While the lock shows, and after it was passed, the service does not open it again for
        // the same app; a change of the foreground app clears this.
        AppLockService.lockShowing = true;

        // Bound to the main looper, so finish runs on the UI thread whatever thread sends the
        // message.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 11) {
                    finish();
                }
            }
        };
        // Replaces the handler of any earlier lock. onDestroy clears the field only if it still
        // holds this one.
        lockHandler = handler;

        // On recreation the fragment manager restores the fragment, so it is added only on the
        // first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, LockScreenFragment.newInstance(LockScreenFragment.MODE_NONE,
                            new LockScreenFragment.LockListener() {
                                @Override
                                public void onLockShown() {

                                }

                                @Override
                                public void onUnlocked() {
                                    // Both records are written before finish, so they are in the
                                    // preferences by the time the activity closes.
                                    markFirstAppLaunched();
                                    recordUnlockTime();
                                    finish();
                                }
                            }))
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer lock may already have put its own handler here.
        if (lockHandler == handler) {
            lockHandler = null;
        }
    }

    /**
     * Back leaves the locked app for the home screen without unlocking.
     */
    @Override
    public void onBackPressed() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        // super is not called, so the activity does not finish. NEW_TASK starts the home screen in
        // its own task.
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    /**
     * Relock option 1: the app is not asked for again until the screen turns off, which resets
     * the flag.
     */
    private void markFirstAppLaunched() {
        if (AppLockPrefs.getRelockOption(getApplicationContext()) == 1 && !lockedPackage.equals(getPackageName())) {
            // For example, the key for com.example.mail is start_first_appcom.example.mail. This
            // is the form of the keys that AppLockPrefs.resetFirstStartFlags sets back to false.
            String key = "start_first_app" + lockedPackage;
            AppLockPrefs.putBoolean(getApplicationContext(), key, true);
        }
    }

    /**
     * Relock option 2: the stamp is refreshed only after it expired, so unlocks within the delay
     * don't extend it.
     */
    private void recordUnlockTime() {
        long lockDuration = AppLockPrefs.getRelockDelay(getApplicationContext());
        long timeLockLast = AppLockPrefs.getLong(getApplicationContext(), lockedPackage + "time_last");
        long timeCurrent = System.currentTimeMillis();
        if (AppLockPrefs.getRelockOption(getApplicationContext()) == 2 && !lockedPackage.equals(getPackageName())
                && timeCurrent - timeLockLast > lockDuration) {
            AppLockPrefs.putLong(getApplicationContext(), lockedPackage + "time_last", System.currentTimeMillis());
        }
    }
}
