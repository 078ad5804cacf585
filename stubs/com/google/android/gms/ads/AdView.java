// Stand-in for the outside ads library (package com.google.android.gms.ads); not the real one.
// It serves no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A banner slot that stays empty. */
public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        // Ignores attrs; the real AdView reads adSize and adUnitId.
        super(context, attrs);
    }
}
