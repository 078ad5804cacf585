// Stand-in for the outside ad and dialog helper library (package com.bsoft.core); not the real one.
// It shows no ads.
package com.bsoft.core;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

/** Holds the native ads handed to it; getNativeAds returns the same live list each time. */
public class AdManager {
    private static AdManager instance;

    private final List<UnifiedNativeAd> nativeAds = new ArrayList<>();

    private AdManager() {
    }

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void addNativeAd(UnifiedNativeAd nativeAd) {
        nativeAds.add(nativeAd);
    }

    public List<UnifiedNativeAd> getNativeAds() {
        return nativeAds;
    }

    public void clear() {
        nativeAds.clear();
    }
}
