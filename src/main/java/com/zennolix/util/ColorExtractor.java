/*
 * Reduces a bitmap to one colour by averaging the red, green and blue channels of its mostly
 * opaque pixels.
 */
package com.zennolix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.bs.applock.R;

public class ColorExtractor {

    /**
     * The average colour of the icon's opaque pixels, fully opaque. An icon with no opaque pixel
     * gives the app's green.
     */
    public static int extractColor(Bitmap bitmap, Context context) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The sums are long so that a large bitmap's channel totals cannot overflow.
        long red = 0, green = 0, blue = 0;
        int count = 0;
        for (int pixel : pixels) {
            // Pixels below half alpha are skipped, so transparent borders do not pull the average
            // toward black.
            if (Color.alpha(pixel) < 128) {
                continue;
            }
            red += Color.red(pixel);
            green += Color.green(pixel);
            blue += Color.blue(pixel);
            count++;
        }
        if (count == 0) {
            return ContextCompat.getColor(context, R.color.green);
        }
        // Integer division truncates: pixels (200,100,0) and (101,50,51) average to (150,75,25).
        return Color.rgb((int) (red / count), (int) (green / count), (int) (blue / count));
    }
}
