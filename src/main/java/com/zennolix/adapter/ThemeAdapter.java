/*
 * Shows the twelve theme background images in a list, loading each one with Glide. A check mark
 * appears on the row whose position equals the background index stored in AppLockPrefs. A tap on
 * an image passes its position to the optional listener. The adapter does not store the choice or
 * refresh itself.
 */
package com.zennolix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.lock.AppLockPrefs;
import com.zennolix.util.DisplayUtil;
import com.bs.applock.R;
import com.bumptech.glide.Glide;

public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {

    private Context context;
    private OnThemeClickListener listener = null;
    /**
     * The array index is the position and also the background index compared with AppLockPrefs.
     */
    private int[] themeDrawables = {R.drawable.s1, R.drawable.s2, R.drawable.s3, R.drawable.s4, R.drawable.s5, R.drawable.s6,
    R.drawable.s7, R.drawable.s8, R.drawable.s9, R.drawable.s10, R.drawable.s11, R.drawable.s12};

    public ThemeAdapter(Context c) {
        context = c;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ThemeViewHolder holder, final int position) {
        Glide.with(context).load(themeDrawables[position]).into(holder.themeImage);
        holder.itemView.setTag(position);
        // The stored index is reread on each bind. Setting a null bitmap clears any check a
        // recycled row still shows.
        int theme = AppLockPrefs.getBackgroundIndex(context);
        if (theme == position) {
            holder.checkIcon.setImageResource(R.drawable.ic_check_left_black_24dp);
        } else {
            holder.checkIcon.setImageBitmap(null);
        }
        // With no listener set, taps are ignored. Whoever handles the tap must notify the adapter
        // for the check mark to move.
        holder.themeImage.setOnClickListener((View v) -> {
            if (listener != null) {
                listener.onThemeSelected(position);
            }
        });
    }

    @NonNull
    @Override
    public ThemeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_theme, parent, false);
        // Each row is half of the first value from getScreenSize, times 1.6. For example, 1080
        // gives 864.
        itemView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                (int) (DisplayUtil.getScreenSize(context)[0] * 0.5 * 1.6)));
        return new ThemeViewHolder(itemView);
    }

    static class ThemeViewHolder extends RecyclerView.ViewHolder {
        ImageView themeImage;
        ImageView checkIcon;

        ThemeViewHolder(View view) {
            super(view);
            themeImage = view.findViewById(R.id.image_content);
            checkIcon = view.findViewById(R.id.ic_check);
        }
    }

    @Override
    public int getItemCount() {
        return themeDrawables.length;
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public ThemeAdapter setOnThemeClickListener(OnThemeClickListener listener) {
        this.listener = listener;
        return this;
    }

    public interface OnThemeClickListener {
        void onThemeSelected(int pos);
    }

}
