package net.norrelia.app.adapters;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.norrelia.app.rest.RestApiServices;
import net.norrelia.app.utils.CountryUtils;
import net.norrelia.app.utils.PrefsUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Адаптер для выпадающего списка номеров телефонов
 */
public class AutoCompletePhonesAdapter extends ArrayAdapter<String> implements Filterable {
    /**
     * Starts empty, so getCount() returns 0 until the server answers. A successful response
     * replaces the whole list rather than adding to it.
     */
    private ArrayList<String> mListData = new ArrayList<String>();
    /**
     * Stays null until the first successful response. After that it holds the same numbers as
     * mListData, formatted, at the same indexes.
     */
    private ArrayList<String> mListFormattedData;
    /**
     * The numbers the dropdown shows: all of mListData until typed text filters them.
     */
    private List<String> mShownData = mListData;

    public AutoCompletePhonesAdapter(final Context context, int textViewResourceId) {
        super(context, textViewResourceId);

        // The request is asynchronous, so the adapter is still empty when the constructor returns.
        loadPhoneNumbers(context);
    }

    /**
     * Загружаем с сервера номера телефонов пользователя
     */
    private void loadPhoneNumbers(Context context) {
        RestApiServices restApiServices = new RestApiServices(context);
        PrefsUtils prefsUtils = new PrefsUtils(context);

        Call<List<String>> call = restApiServices.getPhoneNumbers(prefsUtils.getUserId());
        call.enqueue(new Callback<List<String>>() {
            /**
             * Invoked for a received HTTP response.
             * <p>
             * Note: An HTTP response may still indicate an application-level failure such as a 404
             * or 500. Call {@link Response#isSuccessful()} to determine if the response indicates
             * success.
             */
            @Override
            public void onResponse(Call<List<String>> call, Response<List<String>> response) {
                // Error statuses and network failures leave both lists as they were, and nothing
                // is shown to the user.
                if (response.isSuccessful()) {
                    mListData = new ArrayList<>(response.body());
                    mShownData = mListData;
                    // Rebuilt together with mListData so both lists always have the same length
                    // and order.
                    mListFormattedData = new ArrayList<>();
                    for (String phone : mListData) {
                        mListFormattedData.add(CountryUtils.formatPhoneNumberInternational(phone));
                    }
                }
            }

            /**
             * Invoked when a network exception occurred talking to the server or when an unexpected
             * exception occurred creating the request or processing the response.
             */
            @Override
            public void onFailure(Call<List<String>> call, Throwable t) {

            }

        });
    }

    @Override
    public int getCount() {
        return mShownData.size();
    }

    @Override
    public String getItem(int position) {
        return mShownData.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint returns empty results with count 0, which publishResults
                // treats as invalidation.
                if (constraint != null) {
                    List<String> results = null;

                    try {
                        // Works on a copy, so mListData itself is never changed. Matching is by
                        // substring on the raw numbers: "555" keeps "15551234567".
                        results = new ArrayList<>(mListData);
                        Iterator<String> iter = results.iterator();
                        while (iter.hasNext()) {
                            String s = iter.next();
                            if (!(s.contains(constraint)))
                                iter.remove();
                        }
                    } catch (Exception ex) {
                        Log.e("myException", ex.getMessage());
                    }

                    filterResults.values = results;
                    filterResults.count = results.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults filterResults) {
                // The filtered numbers become the rows; mListData keeps every number.
                if (filterResults != null && filterResults.values != null) {
                    mShownData = (List<String>) filterResults.values;
                }
                if (filterResults != null && filterResults.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

        };
    }

    public ArrayList<String> getListData() {
        return mListData;
    }

    /**
     * Returns null if the phone list has not loaded yet.
     */
    public ArrayList<String> getListFormattedData() {
        return mListFormattedData;
    }
}
