/*
 * Shows a dialog whose content is a RecyclerView of countries with dial codes. The hosting
 * activity must implement the listener interface, and the adapter receives that listener so a tap
 * on a row reaches the host.
 */
package net.norrelia.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.norrelia.app.adapters.CountryRecyclerViewAdapter;
import net.norrelia.app.pojo.Country;
import net.norrelia.app.utils.CountryUtils;

/**
 * A dialog listing the countries with their dial codes; the host hears which one is picked.
 */
public class CountryFragment extends DialogFragment {

    /**
     * The host activity, cast in onAttach and cleared in onDetach; onAttach runs before
     * onCreateView, so the adapter is handed a non-null listener.
     */
    private OnListFragmentInteractionListener mListener;

    public static CountryFragment newInstance() {
        return new CountryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is built in code instead of inflated from a layout, with a vertical
        // LinearLayoutManager.
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(new CountryRecyclerViewAdapter(CountryUtils.getCountriesWithDialCodesList(inflater.getContext()), mListener));
        return recyclerView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails at attach time with a
        // RuntimeException naming the host.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Country country);
    }
}
