// Stand-in for the outside ad and dialog helper library (package com.bsoft.core); not the real one.
// It shows no ads.
package com.bsoft.core;

import android.content.Context;
import android.content.pm.PackageManager;

public class DialogUtils {

    /** Whether the PackageManager knows the package. */
    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
