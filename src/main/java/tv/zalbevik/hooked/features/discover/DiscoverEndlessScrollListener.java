package tv.zalbevik.hooked.features.discover;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import tv.zalbevik.hooked.helpers.MiscHelper;

/**
 * Paging for a staggered grid: onLoadMore fetches the next page, and no further page is requested
 * until the item count grows.
 */
public abstract class DiscoverEndlessScrollListener extends RecyclerView.OnScrollListener {
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 1;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    // Sets the starting page index
    private int startingPageIndex = 0;

    RecyclerView.LayoutManager mLayoutManager;

    public DiscoverEndlessScrollListener(StaggeredGridLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
        // The threshold scales with columns, e.g. 1 × 3 spans = 3 items.
        this.visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }


    /**
     * Returns the largest of the per-span last positions; an empty array gives 0.
     */
    public int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            }
            else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = mLayoutManager.getItemCount();

        int lastVisibleItem = getLastVisibleItem(((StaggeredGridLayoutManager) mLayoutManager).findLastVisibleItemPositions
        (null));

        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the
        // total item count.


        if (loading && totalItemCount-1 > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        MiscHelper.debug("loading:" + loading + "Paging last: " + lastVisibleItem + " thresh: " + visibleThreshold + " total: " + totalItemCount);

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.

        if (!loading && totalItemCount > 0 && (lastVisibleItem + visibleThreshold) > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            // Blocks further loads until the item count grows or setLoading(false) is called.
            loading = true;
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    // Resets paging back to the starting page
    public void resetState() {
        // After a reset, loading ends only once more than one item is present.
        this.currentPage = this.startingPageIndex;
        this.previousTotalItemCount = 0;
        this.loading = true;
    }

    // Defines the process for actually loading more data based on page
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
