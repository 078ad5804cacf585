// Stand-in for the outside ads library (package com.google.android.gms.ads.formats); not the real one.
// It serves no ads.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {

    /** Told of each unified native ad that loads (none here). */
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public abstract String getHeadline();

    public abstract String getCallToAction();

    public abstract NativeAd.Image getIcon();

    public abstract Double getStarRating();

    public abstract String getAdvertiser();
}
