// Stand-in for the outside ads library (package com.google.android.gms.ads.formats); not the real one.
// It serves no ads.
package com.google.android.gms.ads.formats;

public abstract class NativeContentAd extends NativeAd {

    public interface OnContentAdLoadedListener {
        /**
         * Lacks the real class's asset getters, such as getHeadline.
         */
        void onContentAdLoaded(NativeContentAd contentAd);
    }
}
