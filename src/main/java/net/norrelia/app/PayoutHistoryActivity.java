/*
 * Lists the user's payouts page by page in a RecyclerView. onCreate requests the first page of
 * limit items at offset 0, and the endless scroll listener requests each later page after
 * advancing offset by limit. Each successful page is appended to list and the adapter is notified;
 * a failed one steps offset back and tells the scroll listener the load failed. The progress view
 * is shown for every request, and the empty-state view is shown whenever list is still empty after
 * a response.
 */
package net.norrelia.app;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.norrelia.app.adapters.PayoutAdapter;
import net.norrelia.app.pojo.Payout;
import net.norrelia.app.rest.dto.FetchEntitiesResponse;
import net.norrelia.app.utils.EndlessRecyclerViewScrollListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PayoutHistoryActivity extends BaseActivity {
    private static final String TAG = PayoutHistoryActivity.class.getSimpleName();
    /**
     * Holds every loaded page in order; it is never cleared, so each page's items follow the
     * previous ones.
     */
    List<Payout> list = new ArrayList<>();
    RecyclerView rvItems;
    PayoutAdapter adapter;
    View mProgressBar;
    View mZeroContent;

    /**
     * Page size and start index of the latest requested page; the first two pages requested use
     * offsets 0 and 10.
     */
    Integer limit = 10;
    Integer offset = 0;
    EndlessRecyclerViewScrollListener scrollListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payout_history);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(R.string.payout_history);

        mProgressBar = findViewById(R.id.loadingProgress);
        mZeroContent = findViewById(R.id.zeroContent);
        mZeroContent.setVisibility(View.GONE);
        rvItems = findViewById(R.id.rvPayouts);

        // Only the first page is requested here; every later page comes from the scroll listener.
        loadPayouts(limit, offset);
        adapter = new PayoutAdapter(this.list);
        rvItems.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvItems.setLayoutManager(layoutManager);

        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                Log.d(EndlessRecyclerViewScrollListener.TAG, "Load more " + page);
                // The offset moves forward before the request is sent; a failed request moves it
                // back.
                offset = offset + limit;
                loadPayouts(limit, offset);
            }
        };
        rvItems.addOnScrollListener(scrollListener);

    }

    private void loadPayouts(Integer limit, Integer offset) {
        showProgress(true);
        // Pages through the stored user's payouts by limit and offset.
        Call<FetchEntitiesResponse<Payout>> call = getRestApiServices(this).getPayouts(getPrefs().getUserId(), null, null, limit, offset);
        call.enqueue(new Callback<FetchEntitiesResponse<Payout>>() {
            @Override
            public void onResponse(Call<FetchEntitiesResponse<Payout>> call, Response<FetchEntitiesResponse<Payout>> response) {
                if (response.isSuccessful()) {
                    FetchEntitiesResponse<Payout> body = response.body();
                    if (body != null && body.getList() != null) {
                        list.addAll(body.getList());
                        // The adapter refresh is posted to the RecyclerView's message queue
                        // instead of running inside this callback.
                        rvItems.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else {
                    Log.e(TAG, "login error onResponse: " + response.message());
                    Toast.makeText(getApplicationContext(), "" + response.message(), Toast.LENGTH_SHORT).show();
                    // offset here is the parameter, the value this request used, so the field
                    // moves back one page from it: a failed request at offset 20 leaves the field
                    // at 10.
                    PayoutHistoryActivity.this.offset = offset - limit;
                    scrollListener.loadFailed();
                }
                showProgress(false);
                // Checked after every response, so the empty state shows only while no page has
                // returned any items.
                mZeroContent.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Call<FetchEntitiesResponse<Payout>> call, Throwable t) {
                t.fillInStackTrace();
                Log.e(TAG, "loadPayouts onFailure: " + t.getMessage());
                Toast.makeText(getApplicationContext(), "" + t.getMessage(), Toast.LENGTH_SHORT).show();
                // Transport failures roll the field back the same way as an unsuccessful response.
                PayoutHistoryActivity.this.offset = offset - limit;
                scrollListener.loadFailed();
                showProgress(false);
                mZeroContent.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });

    }

    private void showProgress(boolean show) {
        // runOnUiThread lets callers on any thread toggle the progress view.
        runOnUiThread(() -> mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE));
    }
}
