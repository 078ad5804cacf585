/*
 * Shows a list of installed apps, one row per AppInfo, with each row's padlock state and an
 * optional section header. At some positions the row is a native-ad row instead. The ad list is
 * read once from AdManager when the adapter is built. getItemViewType picks the row type, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder fills the ad part of an ad row
 * and then fills the app fields for every row, ad rows included. Taps and long presses go to the
 * AppActionListener.
 */
package com.zennolix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.model.AppInfo;
import com.zennolix.util.AppState;
import com.zennolix.util.DateFormatter;
import com.zennolix.util.Logger;
import com.zennolix.util.SizeFormatter;
import com.bs.applock.R;
import com.bsoft.core.AdManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {

    private Context context;
    private List<AppInfo> apps;
    private AppActionListener listener;
    private static final int TYPE_APP = 0;
    private static final int TYPE_AD = 1;


    public static int GROUP_SYSTEM = 1;
    public static int GROUP_ADVANCED;

    public static final int AD_INTERVAL = 10;
    /**
     * Read from AdManager in the constructor. onBindViewHolder picks an ad from it by the row
     * position modulo its size.
     */
    private List<UnifiedNativeAd> nativeAds;
    public static int GROUP_THIRD_PARTY = 2;

    public AppListAdapter(Context context, List<AppInfo> apps, AppActionListener listener) {
        this.context = context;
        this.apps = apps;
        this.listener = listener;
        nativeAds = AdManager.getInstance().getNativeAds();
    }

    /**
     * Links each asset view inside adView to its ad field and fills in the values. setNativeAd is
     * called last, after every asset view is registered and filled, so the ad view is tied to
     * populated assets.
     */
    private void bindNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        adView.setVisibility(View.VISIBLE);

        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        NativeAd.Image nativeAdImage = nativeAd.getIcon();

        // A missing icon uses INVISIBLE, so the icon keeps its space in the row. The star rating
        // below uses GONE instead.
        if (nativeAdImage == null) {
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAdImage.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // The advertiser line is only filled when there is no star rating. With a rating present,
        // it is hidden, so a recycled row drops the previous ad's advertiser.
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
            if (nativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        }

        adView.setNativeAd(nativeAd);
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // An ad row gets an AdViewHolder. That holder is also an AppViewHolder, so the app-field
        // lookups run on the ad layout too.
        if (viewType == TYPE_AD) {
            View view = inflater.inflate(R.layout.item_native_ads, parent, false);
            return new AppListAdapter.AdViewHolder(view);

        }

        View itemView = inflater.inflate(R.layout.item_app_info, parent, false);
        return new AppViewHolder(itemView);
    }

    // Ad rows sit at position 3 and at every fifth position, never at the first one
    @Override
    public int getItemViewType(int position) {
        // Without this check, position 0 would count as an ad row, because 0 % 5 == 0.
        if (position == 0) {
            return TYPE_APP;
        }
        if (position % 5 == 0 || position == 3) {
            return TYPE_AD;
        } else {
            return TYPE_APP;
        }
    }

    @Override
    public void onBindViewHolder(AppListAdapter.AppViewHolder holder, final int position) {
        // The AppInfo is fetched even for ad rows, so an ad covers one app's position instead of
        // being inserted between apps. Row indexes therefore match list indexes.
        final AppInfo app = apps.get(position);
        int type = getItemViewType(position);
        if (type == TYPE_AD && !nativeAds.isEmpty()) {
            AdViewHolder adViewHolder = (AdViewHolder) holder;
            adViewHolder.adView.setVisibility(View.VISIBLE);
            // Ads rotate by position. For example, with 3 ads, position 5 shows ad 2 and position
            // 10 shows ad 1.
            UnifiedNativeAd nativeAd = nativeAds.get(position % nativeAds.size());
            bindNativeAd(nativeAd, adViewHolder.adView);
        } else if (type == TYPE_AD) {
            AdViewHolder adViewHolder = (AdViewHolder) holder;
            adViewHolder.adView.setVisibility(View.GONE);
        }
        // These fields are filled for ad rows as well, because AdViewHolder inherits them.
        holder.appIcon.setImageDrawable(app.icon);
        holder.appName.setText(app.name);
        String sizeString = SizeFormatter.format(app.size);
        // A null size clears the text a recycled row may still show.
        if (sizeString != null) {
            holder.appSize.setText(sizeString);
        } else {
            holder.appSize.setText(null);
        }
        String formatedDate = DateFormatter.format(app.installTime, "MMM dd, yyyy");
        holder.appDate.setText(formatedDate);
        if (app.locked) {
            holder.lockIcon.setImageResource(R.drawable.ic_locked_padlock);
        } else {
            holder.lockIcon.setImageResource(R.drawable.ic_unlocked_padlock);
        }

        // Cleared on every bind so a recycled row never stacks an earlier header on top of a new
        // one.
        holder.sectionContainer.removeAllViews();
        if (app.showHeader) {
            addSection(holder, app);
        }
        Logger.log("APPPINFOOOO " + position);


        // The listener keeps the position it was bound with. After a toggle, notifyItemChanged
        // rebinds that row, which rereads app.locked for the padlock icon.
        holder.clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only a locked settings package from AppState, or a locked Play Store package,
                // goes to onAppClick. Any other tap toggles the lock to the opposite of
                // app.locked.
                if ((app.packageName.equals(AppState.getSettingsPackage(context)) || app.packageName.equals("com.android.vending")) && app.locked) {
                    listener.onAppClick(app);
                } else {
                    listener.onLockToggled(app, !app.locked);
                    notifyItemChanged(position);
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false reports the long press as not consumed.
                listener.onItemLongClick(position);
                return false;
            }
        });
    }

    /**
     * Holder for ad rows; it also locates the UnifiedNativeAdView that bindNativeAd fills.
     */
    class AdViewHolder extends AppViewHolder {
        UnifiedNativeAdView adView;

        AdViewHolder(View view) {
            super(view);
            adView = view.findViewById(R.id.ad_view);
        }
    }

    /**
     * The header is inflated with no parent, so layout params are set by hand: full width and
     * wrapped height. They are RelativeLayout params to match sectionContainer.
     */
    private void addSection(AppViewHolder holder, AppInfo app) {
        View viewSection = LayoutInflater.from(context).inflate(R.layout.item_section_app, null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        viewSection.setLayoutParams(layoutParams);
        TextView tvSection = viewSection.findViewById(R.id.tvSection);
        tvSection.setText(app.header);
        holder.sectionContainer.addView(viewSection);
    }


    /**
     * Fields are looked up by id in whichever layout the holder wraps. adContainer is used only by
     * loadNativeAd.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView appIcon;
        TextView appName;
        TextView appSize;
        TextView appDate;
        AppCompatImageView lockIcon;
        View clickArea;
        RelativeLayout sectionContainer;
        FrameLayout adContainer;

        public AppViewHolder(View view) {
            super(view);
            clickArea = view.findViewById(R.id.viewClick);
            sectionContainer = view.findViewById(R.id.viewSection);
            appIcon = view.findViewById(R.id.app_icon);
            appName = view.findViewById(R.id.app_name);
            appSize = view.findViewById(R.id.app_size);
            appDate = view.findViewById(R.id.app_date);
            lockIcon = view.findViewById(R.id.ivLockApp);
            adContainer = view.findViewById(R.id.viewAds);

        }

    }

    /**
     * One row per AppInfo, since ad rows take app positions rather than adding rows.
     */
    @Override
    public int getItemCount() {
        return apps.size();
    }

    /**
     * Callbacks for a tap on a locked settings or Play Store app, a long press, and a lock toggle
     * with its requested new state.
     */
    public interface AppActionListener {
        void onAppClick(AppInfo app);
        void onItemLongClick(int position);
        void onLockToggled(AppInfo app, boolean isLock);
    }

    /**
     * Requests content ads only, using the ad unit id from the native_advance_id string. When an
     * ad arrives, the callback replaces the children of the captured holder's adContainer with a
     * freshly inflated ad_content view. A failed load is only logged.
     */
    private void loadNativeAd(final AppViewHolder holder) {
        AdLoader adLoader = new AdLoader.Builder(context, context.getString(R.string.native_advance_id))
                .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd contentAd) {

                        NativeContentAdView contentAdView = (NativeContentAdView) LayoutInflater.from(context)
                                .inflate(R.layout.ad_content, null);
                        holder.adContainer.removeAllViews();
                        holder.adContainer.addView(contentAdView);
                        Logger.log("LOADDDDDDDDDD content");

                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Logger.log("LOADDDDDDDDDD onAdFailedToLoad");
                    }
                }).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }


}
