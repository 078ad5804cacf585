/*
 * The interface through which FingerprintHelper reports each outcome of a request. Only success
 * and code 566 errors end the request; failures and help messages arrive while it keeps listening.
 */
package com.zennolix.fingerprint;

import android.hardware.fingerprint.FingerprintManager;

/**
 * What FingerprintHelper reports to the lock screens. onFingerprintError carries a code that
 * tells the kind of answer: 456 a print that was not recognised, 843 a help message the user can
 * act on, 566 an error that ends listening, with the system's error id as type (7 is the
 * lockout).
 */
public interface FingerprintCallback {
    /**
     * The app may not use the sensor, or the device has none.
     */
    void onFingerprintUnsupported();

    /**
     * The device has a sensor but no fingerprint is enrolled.
     */
    void onNotRegistered();

    /**
     * The crypto object is the one the request was started with, and FingerprintHelper starts its
     * requests with none.
     */
    void onFingerprintAuthenticated(FingerprintManager.CryptoObject cryptoObject);

    /**
     * A print was read but not recognised; onFingerprintError with code 456 follows.
     */
    void onFingerprintFailed();

    void onFingerprintError(int type, int code, String message);
}
