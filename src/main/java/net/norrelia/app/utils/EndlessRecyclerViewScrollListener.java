/*
 * Drives paging from scroll events. onScrolled measures how near the last visible row is to the
 * end of the list, bumps currentPage and calls the subclass's onLoadMore. The loading flag then
 * blocks further calls until getItemCount grows past previousTotalItemCount. loadFailed undoes the
 * bump, so the same page number is sent again on the next scroll.
 */
package net.norrelia.app.utils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the list shows one of its last rows. Pages count from 1; no page is
 * asked for again until the list has grown, so an empty page ends the loading. A page whose
 * request failed is asked for again on the next scroll.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    public static final String TAG = "EndlessRecyclerView";

    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // Example: with 20 rows, last visible position 15 gives 15 + 5 = 20, which is not above
        // 20, so nothing loads; position 16 gives 21 and asks for the next page.
        if (!loading && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD > totalItemCount) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage);
        }
    }

    public abstract void onLoadMore(int page);

    public void loadFailed() {
        currentPage--;
        loading = false;
    }
}
