/*
 * Draws each digit key as a picture with its digit on top, taken per slot from p<slot>.jpg or from
 * a shape. pictures holds the loaded bitmaps by slot: bindKey reads them, reloadSlot and
 * setSlotShape replace them and recycle the old ones, and release recycles whatever is left.
 * positionOf maps a slot to the key that now shows it, so the pictures follow the digits when
 * setOption shuffles. Each constructor calls refresh once after super returns.
 */
package com.zennolix.lock.modern;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolix.customview.shape.Shapes;
import com.zennolix.lock.AppLockPrefs;
import com.zennolix.lock.BasePasscodePresenter;
import com.zennolix.util.BitmapLoader;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;

/**
 * Passcode style 4: each key shows a picture for its digit (slot), core_pass_layout
 * (change_pass_layout when setting up, fragment_change_picture when choosing the pictures). A key
 * holds an ImageView and, above it, a TextView with the digit. Slot i shows the file p&lt;i&gt;.jpg
 * of the app's files dir when it exists, else the shape Shapes.ICONS[AppLockPrefs.SHAPE_INDICES[i]].
 */
public class ImageKeypadView extends BasePasscodePresenter {

    /**
     * PictureSetupFragment stores the shape indices here as a JSON array.
     */
    private static final String SHAPE_INDICES_KEY = "index_test";
    /**
     * Passed as the second argument of BitmapLoader.loadBitmap for every picture file.
     */
    private static final int PICTURE_SIZE = 200;

    /**
     * Indexed by slot (digit), not by key position; null means the slot shows its shape. Bitmaps
     * stored here are recycled by this class when they are replaced or released.
     */
    private final Bitmap[] pictures = new Bitmap[10];

    public ImageKeypadView(View root) {
        super(root);
        // Field initializers run only after super returns, so pictures exists from this point on;
        // the base constructor binds no keys.
        refresh();
    }

    public ImageKeypadView(View root, boolean lockMode) {
        super(root, lockMode, false);
        refresh();
    }

    public ImageKeypadView(View root, boolean lockMode, boolean showIcon) {
        super(root, lockMode, showIcon);
        refresh();
    }

    /**
     * Child 0 of each key must be an ImageView and child 1 a TextView. Through bindKeys this
     * override also runs on every setOption, so the pictures move with their digits.
     */
    @Override
    protected void bindKey(int position, int digit) {
        ViewGroup key = (ViewGroup) keys[position];
        ImageView image = (ImageView) key.getChildAt(0);
        if (pictures[digit] != null) {
            image.setImageBitmap(pictures[digit]);
        } else {
            image.setImageResource(Shapes.ICONS[AppLockPrefs.SHAPE_INDICES[digit]]);
        }
        ((TextView) key.getChildAt(1)).setText(String.valueOf(digit));
    }

    /**
     * Only the digit label takes the colour; the picture is left as it is.
     */
    @Override
    protected void tintKey(int position, int color) {
        ((TextView) ((ViewGroup) keys[position]).getChildAt(1)).setTextColor(color);
    }

    /**
     * In edit mode a tap on a key reports its slot through onSlotSelected instead of entering a
     * digit.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * May return null where the layout has no lock_message.
     */
    public TextView getMessageView() {
        return messageView;
    }

    /**
     * Complete entries are checked against passcode from now on; null, outside lock mode, takes
     * every complete entry.
     */
    public void setExpectedPasscode(String passcode) {
        // With lockMode false and null, every complete entry is accepted; in lock mode a null code
        // matches nothing.
        expectedPasscode = passcode;
    }

    /**
     * Reads the stored shape choice again and reloads every slot.
     */
    public void refresh() {
        // The shape indices are read first, so slots without a picture show the shapes that were
        // just stored.
        readShapeIndices();
        for (int slot = 0; slot < pictures.length; slot++) {
            reloadSlot(slot);
        }
    }

    /**
     * Loads the slot's picture file again and shows it, or the slot's shape when there is none.
     */
    public void reloadSlot(int slot) {
        Bitmap old = pictures[slot];
        // Slot 3, for example, reads p3.jpg.
        File file = new File(context.getFilesDir(), "p" + slot + ".jpg");
        // A null from the loader also falls back to the shape in bindKey.
        pictures[slot] = file.exists() ? new BitmapLoader(context).loadBitmap(file.getPath(), PICTURE_SIZE) : null;
        // After a shuffle a slot may sit on another key; with digits starting {3, 0, ...}, slot 3
        // is bound at position 0.
        bindKey(positionOf(slot), slot);
        // Both branches of bindKey replace the image, so the old bitmap is no longer shown when it
        // is recycled.
        if (old != null) {
            old.recycle();
        }
    }

    /**
     * Shows shape shapeIndex of Shapes.ICONS in the slot, in place of its picture.
     */
    public void setSlotShape(int slot, int shapeIndex) {
        // SHAPE_INDICES and the picture file are left as they are, so a later bindKey, refresh or
        // reloadSlot shows the stored shape or the picture again instead of shapeIndex.
        Bitmap old = pictures[slot];
        pictures[slot] = null;
        ViewGroup key = (ViewGroup) keys[positionOf(slot)];
        ((ImageView) key.getChildAt(0)).setImageResource(Shapes.ICONS[shapeIndex]);
        if (old != null) {
            old.recycle();
        }
    }

    /**
     * setOption keeps digits an order of 0 to 9, so slots 0 to 9 are always found; the fallback
     * gives the unshuffled position.
     */
    private int positionOf(int slot) {
        for (int i = 0; i < digits.length; i++) {
            if (digits[i] == slot) {
                return i;
            }
        }
        return slot;
    }

    /**
     * Takes the shape indices that PictureSetupFragment stored, once a shape was chosen.
     */
    private void readShapeIndices() {
        // With the flag off, SHAPE_INDICES keep their current values.
        if (!AppLockPrefs.isShapesChanged(context)) {
            return;
        }
        String json = AppLockPrefs.getPreferences(context).getString(SHAPE_INDICES_KEY, null);
        if (json == null) {
            return;
        }
        try {
            JSONArray indices = new JSONArray(json);
            // Extra entries are ignored and a shorter array leaves the remaining indices as they
            // were. The writes go into the static AppLockPrefs.SHAPE_INDICES, which every other
            // reader then sees.
            for (int i = 0; i < indices.length() && i < AppLockPrefs.SHAPE_INDICES.length; i++) {
                AppLockPrefs.SHAPE_INDICES[i] = indices.getInt(i);
            }
        } catch (JSONException e) {
            // A parse error in the constructor changes nothing; an error in getInt leaves the
            // indices already written in place.
            e.printStackTrace();
        }
    }

    @Override
    public void release() {
        // The superclass drops the listener; then each picture is taken off its view before it is
        // recycled, so no view keeps a recycled bitmap. Slots showing shapes are left alone.
        super.release();
        for (int slot = 0; slot < pictures.length; slot++) {
            if (pictures[slot] != null) {
                ((ImageView) ((ViewGroup) keys[positionOf(slot)]).getChildAt(0)).setImageDrawable(null);
                pictures[slot].recycle();
                pictures[slot] = null;
            }
        }
    }
}
