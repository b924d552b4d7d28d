/*
 * Acts as the native-ad load callback for one ad cell. GifAdapter creates one on each bind with a
 * random colour and the cell's holder. When the ad arrives, it paints that colour behind the cell
 * and hands the ad to the cell's template view.
 */
package app.gifs;

import android.graphics.drawable.ColorDrawable;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;

public class DrawableViewHolderPair implements NativeAd.OnNativeAdLoadedListener {

    public final RecyclerView.ViewHolder viewHolder;
    public final ColorDrawable drawable;

    /**
     * The adapter argument is accepted but not kept; only the colour and the holder are stored.
     */
    public DrawableViewHolderPair(final GifAdapter gifAdapter, final ColorDrawable colorDrawable,
                                  final RecyclerView.ViewHolder viewHolder) {
        this.drawable = colorDrawable;
        this.viewHolder = viewHolder;
    }

    /**
     * Puts the loaded ad, on its colour, into the ad cell it was loaded for.
     */
    @Override
    public void onNativeAdLoaded(NativeAd nativeAd) {
        // The cast relies on GifAdapter building this pair only for holders that are not
        // GifViewHolders, which are the NativeAdViewHolders it creates for view type 0.
        GifAdapter.NativeAdViewHolder holder = (GifAdapter.NativeAdViewHolder) viewHolder;
        holder.background.setBackground(drawable);
        holder.adView.setNativeAd(nativeAd);
    }

}
