// Stand-in for the outside ad and dialog helper library (package com.bsoft.core); not the real one.
// It shows no ads.
package com.bsoft.core;

import android.content.Context;
import android.widget.FrameLayout;

/** A native ad slot that stays empty: load() puts nothing into the container. */
public class NativeAdLoader {

    private NativeAdLoader() {
    }

    public void load() {
    }

    public static class NativeAdBuilder {

        public NativeAdBuilder(Context context) {
        }

        public NativeAdBuilder setAdContainer(FrameLayout container) {
            return this;
        }

        public NativeAdBuilder setLayout(int layoutId) {
            return this;
        }

        public NativeAdBuilder setAdUnitId(String adUnitId) {
            return this;
        }

        public NativeAdLoader build() {
            return new NativeAdLoader();
        }
    }
}
