/*
 * Shows a list of Country values in a RecyclerView, one row per entry, and reports the Country of
 * a tapped row to the listener passed in with the list. Each row inflates item_country and fills
 * its one text view with the result of the Country's toString().
 */
package net.norrelia.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.norrelia.app.CountryFragment;
import net.norrelia.app.R;
import net.norrelia.app.pojo.Country;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Country}
 */
public class CountryRecyclerViewAdapter extends RecyclerView.Adapter<CountryRecyclerViewAdapter.ViewHolder> {

    private final List<Country> mValues;
    private final CountryFragment.OnListFragmentInteractionListener mListener;

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list appear only
     * after the caller notifies the adapter; the listener may be null, in which case taps do
     * nothing.
     */
    public CountryRecyclerViewAdapter(List<Country> items,
                                      CountryFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public CountryRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_country, parent, false);
        return new CountryRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CountryRecyclerViewAdapter.ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);

        holder.mDialCodeView.setText(holder.mItem.toString());

        // The listener reads holder.mItem at the moment of the tap, not when the listener is set,
        // so a recycled row reports the Country it shows now.
        holder.mView.setOnClickListener(v -> {
            if (null != mListener) {
                // Notify the listener that an item has been selected.
                mListener.onListFragmentInteraction(holder.mItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public TextView mDialCodeView;
        public Country mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mDialCodeView = view.findViewById(R.id.dialCodeCountry);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mDialCodeView.getText() + "'";
        }
    }
}
