// Stand-in for the outside ad and dialog helper library (package com.bsoft.core); not the real one.
// It shows no ads.
package com.bsoft.core;

import android.app.Activity;
import android.widget.FrameLayout;

/** A banner loader that puts nothing into its container. */
public class AdHelper {

    private AdHelper() {
    }

    public static AdHelper create(Activity activity, FrameLayout container) {
        return new AdHelper();
    }

    public AdHelper setAdUnitId(String adUnitId) {
        return this;
    }

    public void load() {
    }
}
