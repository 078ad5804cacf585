// Stand-in for the outside ad and dialog helper library (package com.bsoft.core); not the real one.
// It shows no ads.
package com.bsoft.core;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The exit prompt. No ad is shown in it: showExitDialog asks "Exit the app?" and calls the
 * ExitCallback on yes.
 */
public class NativeAdBuilder {
    private final Context context;
    private final ExitCallback exitCallback;
    private final boolean cancelable;

    private NativeAdBuilder(Builder builder) {
        this.context = builder.context;
        this.exitCallback = builder.exitCallback;
        this.cancelable = builder.cancelable;
    }

    /** Always shows the dialog, so it always returns true. */
    public boolean showExitDialog() {
        new AlertDialog.Builder(context)
                .setMessage("Exit the app?")
                .setCancelable(cancelable)
                .setPositiveButton("Yes", (dialog, which) -> {
                    if (exitCallback != null) {
                        exitCallback.onExit();
                    }
                })
                .setNegativeButton("No", null)
                .show();
        return true;
    }

    public static class Builder {
        private final Context context;
        private final ExitCallback exitCallback;
        private boolean cancelable = true;

        public Builder(Context context, String adUnitId, ExitCallback exitCallback) {
            this.context = context;
            this.exitCallback = exitCallback;
        }

        public Builder setTestMode(boolean testMode) {
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public NativeAdBuilder build() {
            return new NativeAdBuilder(this);
        }
    }
}
