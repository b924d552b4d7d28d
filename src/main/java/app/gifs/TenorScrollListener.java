/*
 * Triggers the next page load for the Tenor grid when a downward scroll brings the end of the list
 * into view. It keeps the visible count, the total count and the first visible position in fields
 * on the activity. The activity's idle flag works as a one-shot gate, and currentQuery chooses
 * between reloading trending and running the search again.
 */
package app.gifs;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import code.devil.gifhomewidget.TenorActivity;

public class TenorScrollListener extends RecyclerView.OnScrollListener {

    public final TenorActivity activity;
    public final StaggeredGridLayoutManager layoutManager;

    public TenorScrollListener(final TenorActivity activity,
                               final StaggeredGridLayoutManager layoutManager) {
        super();
        this.activity = activity;
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
        // Only downward scrolls (dy > 0) are checked.
        if (dy > 0) {
            this.activity.visibleItemCount = this.layoutManager.getChildCount();
            this.activity.totalItemCount = this.layoutManager.getItemCount();
            // One position is returned per span, and only span 0 is used. Example: 8 visible plus
            // first visible 22 against a total of 30 meets the threshold.
            final int[] positions = this.layoutManager.findFirstVisibleItemPositions(null);
            this.activity.pastVisibleItems = positions[0];
            // Load the next page once the end of the list comes into view
            if (this.activity.idle && this.activity.visibleItemCount + this.activity.pastVisibleItems >= this.activity.totalItemCount) {
                // Clearing idle first blocks repeat loads from later scroll events until something
                // sets it back to true.
                this.activity.idle = false;
                if (this.activity.currentQuery.equals("trending")) {
                    this.activity.reloadTrending(this.activity);
                } else {
                    this.activity.search();
                }
            }
        }
    }

}
