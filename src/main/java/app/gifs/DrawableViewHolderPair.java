package app.gifs;

import android.graphics.drawable.ColorDrawable;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Pairs a ColorDrawable with the view holder it belongs to; both are fixed at construction.
 */
public class DrawableViewHolderPair implements d.c.b.b.a.z.b_2.c_2 {

    public final RecyclerView.y viewHolder;
    public final ColorDrawable drawable;

    public DrawableViewHolderPair(final GifAdapter gifAdapter, final ColorDrawable colorDrawable,
                                  final RecyclerView.y viewHolder) {
        this.drawable = colorDrawable;
        this.viewHolder = viewHolder;
    }

}
