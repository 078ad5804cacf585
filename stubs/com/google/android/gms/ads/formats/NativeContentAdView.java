// Stand-in for the outside ads library (package com.google.android.gms.ads.formats); not the real one.
// It serves no ads.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A plain frame that layouts can hold; it shows only its children. */
public class NativeContentAdView extends FrameLayout {

    public NativeContentAdView(Context context, AttributeSet attrs) {
        // Unlike the real view, it takes no asset views or ad.
        super(context, attrs);
    }
}
