// Stand-in for the outside ads library (package com.google.android.gms.ads); not the real one.
// It serves no ads.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        /**
         * Always empty; the real builder also takes keywords.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
