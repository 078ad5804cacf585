/*
 * Forwards the context and text unchanged to DisplayUtil.showToast.
 */
package com.zennolix.customview;

import android.content.Context;

import com.zennolix.util.DisplayUtil;

public class ToastHelper {

    public static void show(Context context, String text) {
        DisplayUtil.showToast(context, text);
    }
}
