/*
 * Runs one FingerprintManager authentication at a time. startListening checks permission, sensor
 * and enrolment through FingerprintPrefs before it starts a request, and stopListening cancels the
 * request. An AuthCallback per request turns the system's answers into FingerprintCallback calls
 * with the codes below. The helper and its callbacks share the cancellationSignal field, which
 * tells whether a request is running.
 */
package com.zennolix.fingerprint;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;

import com.bs.applock.R;

/**
 * Listens to the system's fingerprint sensor for a lock screen and passes the answers on to its
 * FingerprintCallback. Answers arrive on the main thread.
 */
public class FingerprintHelper {
    // codes passed to FingerprintCallback.onFingerprintError, as the lock screens switch on them
    private static final int CODE_NOT_RECOGNIZED = 456;
    private static final int CODE_HELP = 843;
    private static final int CODE_ERROR = 566;

    private final Context context;
    private final FingerprintCallback callback;
    // the signal of the request now running, null while not listening
    private CancellationSignal cancellationSignal;

    private FingerprintHelper(Context context, FingerprintCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static FingerprintHelper create(Context context, FingerprintCallback callback) {
        return new FingerprintHelper(context, callback);
    }

    /**
     * Asks the system to authenticate. Without the permission or a sensor the callback gets
     * onFingerprintUnsupported, with no print enrolled onNotRegistered. While a request is
     * already running nothing new is started.
     */
    public void startListening() {
        // isFingerprintSupported is false below Android 6.0, so the FingerprintManager lookup
        // further down is only reached where that class exists.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED
                || !FingerprintPrefs.isFingerprintSupported(context)) {
            callback.onFingerprintUnsupported();
            return;
        }
        if (!FingerprintPrefs.hasEnrolledFingerprints(context)) {
            callback.onNotRegistered();
            return;
        }
        // Checked after the support tests, so a second call while listening still reports an
        // unsupported or unenrolled device but never starts a second request.
        if (cancellationSignal != null) {
            return;
        }
        FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
        cancellationSignal = new CancellationSignal();
        // No crypto object and flags 0. The callback keeps its own signal so it can compare it
        // with the field later.
        fingerprintManager.authenticate(null, cancellationSignal, 0, new AuthCallback(cancellationSignal), null);
    }

    /**
     * Cancels the running request, if any.
     */
    public void stopListening() {
        if (cancellationSignal != null) {
            CancellationSignal signal = cancellationSignal;
            // The field is cleared before cancel, so whatever the cancelled request still reports
            // cannot clear a request started afterwards.
            cancellationSignal = null;
            signal.cancel();
        }
    }

    /**
     * One per request. A request ends with success or an error; only then, and only if it is
     * still the running one, is the helper marked as not listening.
     */
    private class AuthCallback extends FingerprintManager.AuthenticationCallback {
        private final CancellationSignal signal;

        AuthCallback(CancellationSignal signal) {
            this.signal = signal;
        }

        private void finish() {
            // For example: start A, stop, start B. When A's error arrives the field holds B's
            // signal, so B stays marked as running.
            if (cancellationSignal == signal) {
                cancellationSignal = null;
            }
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            // The field is cleared before the callback, so the callback may call startListening
            // again at once.
            finish();
            callback.onFingerprintAuthenticated(result.getCryptoObject());
        }

        @Override
        public void onAuthenticationFailed() {
            // A failed read does not end the request and the sensor keeps listening, so the field
            // is left set.
            callback.onFingerprintFailed();
            callback.onFingerprintError(0, CODE_NOT_RECOGNIZED, context.getString(R.string.fingerprint_not_recognized));
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            callback.onFingerprintError(helpMsgId, CODE_HELP, String.valueOf(helpString));
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            finish();
            callback.onFingerprintError(errMsgId, CODE_ERROR, String.valueOf(errString));
        }
    }
}
