/*
 * Triggers the next page load for the Giphy grid when a downward scroll brings the end of the list
 * into view. It writes the visible count, the total count and the first visible position into
 * fields on the activity. canLoadMore works as a one-shot gate, so a single load starts per
 * trigger. currentQuery chooses between reloading trending and repeating the search.
 */
package app.gifs;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import code.devil.gifhomewidget.GiphyActivity;

public class GiphyScrollListener extends RecyclerView.OnScrollListener {

    public final GiphyActivity activity;
    public final StaggeredGridLayoutManager layoutManager;

    public GiphyScrollListener(final GiphyActivity activity,
                               final StaggeredGridLayoutManager layoutManager) {
        super();
        this.activity = activity;
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
        // Upward and horizontal-only scrolls (dy <= 0) never start a load.
        if (dy > 0) {
            this.activity.visibleItemCount = this.layoutManager.getChildCount();
            this.activity.totalItemCount = this.layoutManager.getItemCount();
            // The layout manager returns one first-visible position per span, and only span 0 is
            // used. Example: 10 visible children, first visible 40, total 50 gives 10 + 40 >= 50,
            // so a load starts.
            final int[] positions = this.layoutManager.findFirstVisibleItemPositions(null);
            this.activity.pastVisibleItems = positions[0];
            // Load the next page once the end of the list comes into view
            if (this.activity.canLoadMore && this.activity.visibleItemCount + this.activity.pastVisibleItems >= this.activity.totalItemCount) {
                // The flag is cleared before the load starts, so scroll events that follow cannot
                // start a second load until something sets it back to true.
                this.activity.canLoadMore = false;
                if (this.activity.currentQuery.equals("trending")) {
                    this.activity.loadTrending(this.activity);
                } else {
                    this.activity.performSearch();
                }
            }
        }
    }

}
