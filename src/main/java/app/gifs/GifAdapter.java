/*
 * Feeds a RecyclerView grid with a list of GifItems, where view type 0 marks native ad cells and
 * every other view type marks GIF cells. getItemViewType passes each item's viewType to
 * onCreateViewHolder, which inflates the matching layout. onBindViewHolder then either loads the
 * GIF through Glide or starts a native ad request whose result lands in a DrawableViewHolderPair.
 * The Mobile Ads SDK is initialised in the constructor unless the stored purchase value says
 * otherwise. GIF taps go to the optional OnItemClickListener; ad cells register no click handling.
 */
package app.gifs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.gifs.core.GifItem;
import app.media.PrefsHelper;

import code.devil.gifhomewidget.R;

import com.bumptech.glide.Glide;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Random;

public class GifAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Chooses the rendition on each bind: true loads item.tinyUrl, false loads item.mediumUrl.
     * Changing it only affects cells bound afterwards.
     */
    public boolean lowResolution = true;
    public LayoutInflater inflater;
    public ArrayList<GifItem> items;
    public OnItemClickListener listener;
    public Context context;
    public String adUnitId;


    /**
     * The list is stored by reference, so later changes to the caller's list show up in
     * getItemCount(), getItemId() and getItemViewType().
     */
    public GifAdapter(Context c, ArrayList<GifItem> data, String adUnitId) {
        this.inflater = LayoutInflater.from(c);
        this.items = data;
        this.context = c;
        this.adUnitId = adUnitId;
        // Reads the stored purchase flag under the per-context key from PrefsHelper; a missing
        // value is treated like an unpaid state.
        String paid = PrefsHelper.getPref(c, PrefsHelper.getPurchaseKey(c));
        // Any stored value other than "76" triggers the setup call
        if (paid == null || !paid.equals("76")) {
            MobileAds.initialize(c);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The item's hashCode serves as its id, so two items with equal hash codes share an id.
        return items.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        System.out.println("viewType -position:" + position + " " + items.get(position).viewType);
        // The value returned here is the viewType that onCreateViewHolder receives.
        return items.get(position).viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        System.out.println("viewType:" + viewType);
        View v;
        // View type 0 is a native ad slot, everything else is a GIF
        if (viewType == 0) {
            v = inflater.inflate(R.layout.native_ads, parent, false);
            return new NativeAdViewHolder(v);
        } else {
            v = inflater.inflate(R.layout.gif_fragment, parent, false);
            return new GifViewHolder(v);
        }
    }


    /**
     * GIF cells load the smaller rendition in low resolution over a random colour; ad
     * cells load a native ad for the unit id in adUnitId.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GifItem item = items.get(position);
        if (holder instanceof GifViewHolder) {
            GifViewHolder gifHolder = (GifViewHolder) holder;
            // A new random colour is drawn on every bind, so a recycled or rebound cell gets a
            // different background while its GIF loads.
            gifHolder.background.setBackgroundColor(randomColor());
            Glide.with(context).asGif().load(lowResolution ? item.tinyUrl : item.mediumUrl).into(gifHolder.image);
        } else {
            // A fresh listener and AdLoader are built on each bind, so every rebinding of an ad
            // cell sends a new ad request. A response that arrives late is applied to whatever
            // item the holder shows by then.
            DrawableViewHolderPair adListener = new DrawableViewHolderPair(this, new ColorDrawable(randomColor()), holder);
            AdLoader adLoader = new AdLoader.Builder(context, adUnitId).forNativeAd(adListener).build();
            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * A new Random is made per call. Each channel is drawn from 0 to 255, and alpha 255 makes the
     * colour fully opaque.
     */
    public int randomColor() {
        Random r = new Random();
        return Color.argb(255, r.nextInt(256), r.nextInt(256), r.nextInt(256));
    }


    /**
     * Receives the clicked view and the holder's adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public class GifViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView image;
        public TextView background;


        public GifViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.gif_recycle_img);
            background = view.findViewById(R.id.gif_item_background);
            // The holder itself handles taps on the whole cell.
            view.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // Taps are dropped when no listener is set. getAdapterPosition can return
            // RecyclerView.NO_POSITION (-1) while the holder is being rebound or removed, so
            // receivers must allow for that value.
            if (listener != null) {
                listener.onItemClick(v, getAdapterPosition());
            }
        }

    }

    /**
     * The onClick here is never registered with the view, so ad cells do not reach the
     * OnItemClickListener.
     */
    public class NativeAdViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TemplateView adView;
        public TextView background;

        public NativeAdViewHolder(View view) {
            super(view);
            adView = view.findViewById(R.id.custom_native_ad_view);
            background = view.findViewById(R.id.gif_item_background);
        }

        @Override
        public void onClick(View v) {
        }

    }

}
