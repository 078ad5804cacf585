// Stand-in for the outside ads library (package com.google.android.gms.ads.formats); not the real one.
// It serves no ads.
package com.google.android.gms.ads.formats;

public class i {

    /** Told of each unified native ad that loads (none here). */
    public interface a_2 {
        void a(UnifiedNativeAd ad);
    }
}
