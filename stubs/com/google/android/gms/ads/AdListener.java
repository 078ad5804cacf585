// Stand-in for the outside ads library (package com.google.android.gms.ads); not the real one.
// It serves no ads.
package com.google.android.gms.ads;

public abstract class AdListener {

    /**
     * The real AdListener also has onAdLoaded and others.
     */
    public void onAdFailedToLoad(int errorCode) {
    }
}
