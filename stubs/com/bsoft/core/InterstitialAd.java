// Stand-in for the outside ad and dialog helper library (package com.bsoft.core); not the real one.
// It shows no ads.
package com.bsoft.core;

import android.content.Context;

/** A full-screen ad that never loads, so show() shows nothing. */
public class InterstitialAd {

    private InterstitialAd() {
    }

    public static InterstitialAd create(Context context) {
        return new InterstitialAd();
    }

    public InterstitialAd setAutoShow(boolean autoShow) {
        return this;
    }

    public InterstitialAd setTestMode(boolean testMode) {
        return this;
    }

    public InterstitialAd setAdUnitId(String adUnitId) {
        return this;
    }

    public void load() {
    }

    public void show() {
    }
}
