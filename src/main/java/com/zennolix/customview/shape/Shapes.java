/*
 * Maps a shape index to its drawable resource.
 */
package com.zennolix.customview.shape;

import com.bs.applock.R;

/**
 * The shapes a picture keypad slot can show. A shape index is a position in ICONS.
 */
public class Shapes {

    /**
     * Twelve entries, indices 0 to 11. The default AppLockPrefs.SHAPE_INDICES uses only 0 to 9, so
     * the last two appear only in a slot given index 10 or 11.
     */
    public static final int[] ICONS = {
            R.drawable.shape_circle_red,
            R.drawable.shape_heart_pink,
            R.drawable.shape_star_yellow,
            R.drawable.shape_triangle_green,
            R.drawable.shape_diamond_blue,
            R.drawable.shape_square_orange,
            R.drawable.shape_ring_purple,
            R.drawable.shape_roundrect_teal,
            R.drawable.shape_lock_brown,
            R.drawable.shape_unlock_indigo,
            R.drawable.shape_heart_red,
            R.drawable.shape_star_cyan
    };
}
