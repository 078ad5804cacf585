/*
 * Value object for one entry of a lock style picker. Type, style and image are fixed at
 * construction, and only the selected flag changes afterwards.
 */
package com.zennolix.model;

/**
 * A selectable lock style: its lock type (10 passcode, 20 pattern), its style number within that
 * type and its preview image.
 */
public class LockStyle {

    private int type;
    private int style;
    private int imageResource;
    /**
     * Starts false and changes only through setSelected, so whoever calls it must clear the
     * previous choice to keep a single selection.
     */
    private boolean selected;

    public LockStyle(int type, int style, int imageResource) {
        this.type = type;
        this.style = style;
        this.imageResource = imageResource;
    }

    public int getType() {
        return type;
    }

    public int getStyle() {
        return style;
    }

    public int getImageResource() {
        return imageResource;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
