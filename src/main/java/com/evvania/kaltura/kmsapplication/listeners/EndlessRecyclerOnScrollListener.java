/*
 * Requests the next page of a linear RecyclerView when scrolling nears the end of the list,
 * passing subclasses an increasing page number. One in-flight flag stops a new request until the
 * adapter's item count grows.
 */
package com.evvania.kaltura.kmsapplication.listeners;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scroll listener that requests the next page when the list nears its end.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    public static String TAG = "EndlessRecyclerOnScrollListener";
    /**
     * Item count recorded when the last load ended; a count above it means that load has
     * delivered.
     */
    private int previousTotal = 0;
    /**
     * Starts true, so the first scroll only records the current count and does not request a page.
     */
    private boolean loading = true;
    private int visibleThreshold = 5;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Starts at 1, so the first call to onLoadMore receives 2.
     */
    private int current_page = 1;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager linearLayoutManager) {
        this.mLinearLayoutManager = linearLayoutManager;
    }

    int firstVisibleItem, visibleItemCount, totalItemCount;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        visibleItemCount = mLinearLayoutManager.getChildCount();
        totalItemCount = mLinearLayoutManager.getItemCount();
        firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();


        // If a load adds no items, loading stays true and no further page is ever requested.
        if (loading) {
            if (totalItemCount > previousTotal) {
                loading = false;
                previousTotal = totalItemCount;
            }
        }
        // Example: with 20 items, 6 visible and the first visible at 10, 14 <= 15, so the next
        // page is requested.
        if (!loading && (totalItemCount - visibleItemCount)
                <= (firstVisibleItem + visibleThreshold)) {
            loading = true;
            current_page++;
            onLoadMore(current_page);
        }
    }

    public abstract void onLoadMore(int currentPage);
}
