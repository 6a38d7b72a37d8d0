/*
 * Shows the signed-in user's transactions in a list loaded ten at a time. Each page is requested
 * asynchronously with the stored user id, a limit and an offset. Replies are appended to a shared
 * list behind the adapter, and then the adapter is refreshed. An endless scroll listener moves the
 * offset forward by the limit and requests the next page; after an error or failure, the offset is
 * moved back and the listener is told. A progress view shows while a request runs, and an
 * empty-state view appears while no transactions have arrived.
 */
package net.norrelia.app;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.norrelia.app.adapters.TransactionAdapter;
import net.norrelia.app.pojo.TransactionMob;
import net.norrelia.app.rest.dto.FetchEntitiesResponse;
import net.norrelia.app.utils.EndlessRecyclerViewScrollListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TransactionHistoryActivity extends BaseActivity {
    private static final String TAG = TransactionHistoryActivity.class.getSimpleName();

    View mProgressBar;
    View mZeroContent;
    RecyclerView rvItems;


    /**
     * Accumulates every page received; it backs the adapter created in onCreate and decides
     * whether the empty-state view shows.
     */
    List<TransactionMob> list = new ArrayList<>();

    /**
     * onCreate replaces this with an adapter over list before it is attached to the RecyclerView.
     */
    TransactionAdapter adapter = new TransactionAdapter(new ArrayList<>());
    /**
     * The page size, and the offset of the most recently requested page.
     */
    Integer limit = 10;
    Integer offset = 0;
    EndlessRecyclerViewScrollListener scrollListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_history);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setTitle(R.string.title_activity_transaction_history);
        mProgressBar = findViewById(R.id.loadingProgress);

        mZeroContent = findViewById(R.id.zeroContent);
        mZeroContent.setVisibility(View.GONE);
        rvItems = findViewById(R.id.rvTransactions);
        // The first page is requested before the adapter is set, and its reply arrives later
        // through the callback.
        loadTransactions(limit, offset);
        adapter = new TransactionAdapter(list);
        rvItems.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvItems.setLayoutManager(layoutManager);
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                Log.d(EndlessRecyclerViewScrollListener.TAG, "Load more " + page);
                // Example: after the first page, offset goes from 0 to 10, so the next request
                // asks for items 10 through 19.
                offset = offset + limit;
                loadTransactions(limit, offset);
            }
        };

        rvItems.addOnScrollListener(scrollListener);

    }


    /**
     * The parameters shadow the fields of the same names. The callbacks use the parameter values,
     * which stay fixed for this request even if the fields change.
     */
    public void loadTransactions(Integer limit, Integer offset) {

        showProgress(true);
        Call<FetchEntitiesResponse<TransactionMob>> call = getRestApiServices(this).getTransactions(getPrefs().getUserId(), null, null, null, null, limit
                , offset);
        call.enqueue(new Callback<FetchEntitiesResponse<TransactionMob>>() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.N)
            public void onResponse(Call<FetchEntitiesResponse<TransactionMob>> call, Response<FetchEntitiesResponse<TransactionMob>> response) {
                if (response.isSuccessful()) {
                    FetchEntitiesResponse<TransactionMob> result = response.body();
                    if (result != null && result.getList() != null) {
                        Log.d(TAG, "broj transakcija " + result.getList().size());
                        list.addAll(result.getList());

                        int itemCount = adapter.getItemCount();
                        Log.d(TAG, "broj transakcija after add " + itemCount);
                        rvItems.post(() -> {
                            adapter.notifyDataSetChanged();
                        });
                    }
                } else {
                    Log.e(TAG, "login error onResponse: " + response.message());
                    Toast.makeText(getApplicationContext(), "" + response.message(), Toast.LENGTH_SHORT).show();
                    // Moves the field back to this request's offset minus limit. For a failed
                    // request at offset 10 with limit 10, it returns to 0, so the next scroll asks
                    // for offset 10 again.
                    TransactionHistoryActivity.this.offset = offset - limit;
                    scrollListener.loadFailed();
                }
                showProgress(false);
                // The empty-state view shows only while no transactions have been added, whatever
                // this reply was.
                mZeroContent.setVisibility(list.isEmpty()?View.VISIBLE: View.GONE);
            }

            @Override
            public void onFailure(Call<FetchEntitiesResponse<TransactionMob>> call, Throwable t) {
                t.fillInStackTrace();
                Log.e(TAG, "loadTransactions onFailure: " + t.getMessage());
                Toast.makeText(getApplicationContext(), "" + t.getMessage(), Toast.LENGTH_SHORT).show();
                TransactionHistoryActivity.this.offset = offset - limit;
                scrollListener.loadFailed();
                showProgress(false);
                mZeroContent.setVisibility(list.isEmpty()?View.VISIBLE: View.GONE);
            }
        });

    }




    /**
     * Posts the visibility change to the UI thread, so callers on any thread can use it.
     */
    private void showProgress(final boolean show) {

        runOnUiThread(() -> {
            mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        });
    }

}
