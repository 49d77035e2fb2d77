/*
 * Lets the user pick an address. Each edit of the search box refreshes the autocomplete adapter
 * and records the raw text as the selection, and tapping a suggestion records that adapter item
 * instead. Either way the current selection goes to the registered Listener and the screen handler
 * steps back. A suggestion tap notifies before going back, while validating the search goes back
 * first and then notifies. setListener is optional; without a listener the selection is simply
 * dropped.
 */
package com.torvabex.izicabpro.gui.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvabex.izicabpro.IzicabActivity;
import com.torvabex.izicabpro.R;
import com.torvabex.util.gui.PlacesAutoCompleteAdapter;
import com.torvabex.util.gui.SearchBox;

/**
 * Address autocompletion screen
 */
public class FragmentGeocomplete extends Fragment {

    private static final String TAG = FragmentGeocomplete.class.toString();

    // listener notified of the selected address
    public interface Listener {

        // Allows other view to retrieve and listen to geocompletion selection
        void addressChanged(Object selected);
    }



    // Main view
    private View rootView;
    private ListView suggestionsListView;
    private SearchBox searchBox;
    private Typeface ligTypeFace, regTypeFace;

    /**
     * Holds a String from typing or an adapter item from a tap. It stays null until one of them
     * happens, so validating untouched text notifies with null.
     */
    private Object selectedObject = null;

    private Listener listener;


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {


        // Fonts to manage text
        ligTypeFace = Typeface.createFromAsset( getActivity().getAssets(), "fonts/Lato-Lig.ttf");
        regTypeFace = Typeface.createFromAsset( getActivity().getAssets(), "fonts/Lato-Reg.ttf");

        rootView = inflater.inflate(R.layout.geocomplete, container, false);


        // Set up list view of suggestions
        suggestionsListView = (ListView) rootView.findViewById(R.id.geocomplete_listView);
        final PlacesAutoCompleteAdapter adapter =
            new PlacesAutoCompleteAdapter(getActivity(), R.layout.geocomplete_text_item);
        suggestionsListView.setAdapter(adapter);
        suggestionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // searchBox is assigned below, but clicks only arrive after onCreateView has
                // returned, so it is set by then.
                searchBox.setText(adapter.getItem(position).toString());
                selectedObject = adapter.getItem(position);
                notifyAddressChanged();
                ((IzicabActivity) getActivity()).getScreenHandler().back();
            }
        });


        // Search box where the user enters the address
        searchBox = (SearchBox) rootView.findViewById(R.id.geocomplete_searchbox);
        searchBox.addListener(new SearchBox.Listener() {
            @Override
            public void searchChanged(String searchText) {
                // Search for hints to update the location search
                adapter.updateResults(searchText);
                // Typing after a tap replaces the picked item with plain text.
                selectedObject = searchText;
            }

            @Override
            public void searchValidated(String searchText) {

                // Leave the screen
                ((IzicabActivity) getActivity()).getScreenHandler().back();
                notifyAddressChanged();
            }
        });

        // Initial focus
        searchBox.requestFocus();

        return rootView;
    }


    /**
     * Can be called before or after the view is created, since notification reads the field only
     * when a selection is made.
     */
    public void setListener(Listener listener) {

        this.listener = listener;
    }


    protected void notifyAddressChanged() {

        if (listener != null) {
            listener.addressChanged(selectedObject);
        }
    }
}
