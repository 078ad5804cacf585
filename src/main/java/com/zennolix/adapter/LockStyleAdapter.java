/*
 * Shows the lock styles from LockStyleRegistry as a list of images, either passcode styles or
 * pattern styles depending on styleType. On each bind, a style is marked selected when both its
 * style number and its type match what AppLockPrefs stores. Tapping a style of the currently
 * active lock type saves it to AppLockPrefs, shows a toast and rebinds every row so the check mark
 * moves. The styles' selected flags are set on the shared registry objects themselves.
 */
package com.zennolix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.customview.ToastHelper;
import com.zennolix.model.LockStyle;
import com.zennolix.lock.AppLockPrefs;
import com.zennolix.util.AppState;
import com.zennolix.util.LockStyleRegistry;
import com.zennolix.util.Logger;
import com.bs.applock.R;

public class LockStyleAdapter extends RecyclerView.Adapter<LockStyleAdapter.LockStyleViewHolder> {

    private final Context context;
    /**
     * Picks which registry list and which count are used. It is overwritten on click with the
     * tapped style's type, which is then equal to the stored lock type.
     */
    private int styleType;
    /**
     * Written on click and saved to prefs; rows read their selection from AppLockPrefs, not from
     * this field.
     */
    private int selectedStyle;

    public static float UNIT_SCALE = 1f;
    public static float GOLDEN_RATIO = 1.618034f;


    public LockStyleAdapter(Context context, int styleType) {
        this.context = context;
        this.styleType = styleType;
        if (styleType == LockStyleRegistry.PASSCODE_TYPE) {
            selectedStyle = AppLockPrefs.getPasscodeStyle(context);
        } else {
            selectedStyle = AppLockPrefs.getPatternStyle(context);
        }
    }

    @Override
    public void onBindViewHolder(LockStyleViewHolder holder, int position) {
        LockStyle lockStyle = null;
        // Any styleType other than PASSCODE_TYPE falls into the pattern branch. Checking the type
        // too means pattern styles show no check mark while the stored lock type is passcode.
        switch (styleType) {
            default:
                lockStyle = LockStyleRegistry.patternStyles.get(position);
                if (lockStyle.getStyle() == AppLockPrefs.getPatternStyle(context) && (lockStyle.getType() == AppLockPrefs.getLockType(context))) {
                    lockStyle.setSelected(true);
                } else {
                    lockStyle.setSelected(false);
                }
                break;
            case LockStyleRegistry.PASSCODE_TYPE:
                lockStyle = LockStyleRegistry.passcodeStyles.get(position);
                if (lockStyle.getStyle() == AppLockPrefs.getPasscodeStyle(context) && (lockStyle.getType() == AppLockPrefs.getLockType(context))) {
                    lockStyle.setSelected(true);
                } else {
                    lockStyle.setSelected(false);
                }
                break;
        }
        Logger.log("CHANGGGGG "+lockStyle.isSelected());
        bindStyle(holder, lockStyle);


    }

    @Override
    public LockStyleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_style_lock, parent, false);
        return new LockStyleViewHolder(view);
    }

    private void bindStyle(LockStyleViewHolder holder, LockStyle lockStyle) {
        holder.styleImage.setImageResource(lockStyle.getImageResource());

        if (lockStyle.isSelected()) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.INVISIBLE);
        }

        // Taps on styles whose type differs from the stored lock type do nothing, so this adapter
        // only changes the style, never the lock type.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (lockStyle.getType() == AppLockPrefs.getLockType(context)) {
                    Logger.log("SELECTTTT 11 "+lockStyle.getStyle());
                    selectedStyle = lockStyle.getStyle();
                    styleType = lockStyle.getType();
                    AppLockPrefs.setLockType(styleType, context);
                    if (styleType == LockStyleRegistry.PASSCODE_TYPE) {
                        AppLockPrefs.setPasscodeStyle(selectedStyle, context);
                    } else {
                        AppLockPrefs.setPatternStyle(selectedStyle, context);
                    }
                    ToastHelper.show(context, context.getString(R.string.change_style_success));
                    notifyDataSetChanged();
                }


            }
        });
    }

    @Override
    public int getItemCount() {
        // The count comes from the registry's default counts rather than the list sizes, so every
        // position below the count must exist in the matching list.
        if (styleType == LockStyleRegistry.PASSCODE_TYPE) {
            return LockStyleRegistry.defaultPasscodeCount;
        } else {
            return LockStyleRegistry.defaultPatternCount;
        }
    }

    public class LockStyleViewHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView styleImage;
        private AppCompatImageView checkIcon;

        public LockStyleViewHolder(View itemView) {
            super(itemView);
            styleImage = itemView.findViewById(R.id.ivStyleLock);
            checkIcon = itemView.findViewById(R.id.ivCheckLock);

            // The image is half the screen wide, and its height scales by heightRatio. For
            // example, a width of 1080 gives 540 wide, and a ratio of 1.5 gives 810 high.
            int imageWidth, imageHeight;
            imageWidth = (int) (AppState.screenWidth / 2.0f);
            imageHeight = (int) (imageWidth * AppState.heightRatio);
            styleImage.getLayoutParams().width = imageWidth;
            styleImage.getLayoutParams().height = imageHeight;


        }
    }
}
