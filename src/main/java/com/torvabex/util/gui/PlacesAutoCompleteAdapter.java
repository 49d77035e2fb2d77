package com.torvabex.util.gui;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.Filterable;

import com.torvabex.izicabpro.Constants;
import com.torvabex.izicabpro.model.Position;
import com.torvabex.izicabpro.model.UserData;
import com.bravotec.util.Strings;

import java.util.ArrayList;

public class PlacesAutoCompleteAdapter extends ArrayAdapter<Object> implements Filterable {

    public static enum PlaceType {
        NONE, AIRPORT, TRAIN_STATION
    }

    /**
     * A suggestion that already carries coordinates. toString returns the address, so that is the
     * text the adapter displays.
     */
    public static class Place extends Position {

        public PlaceType placeType = PlaceType.NONE;

        public Place(Double latitude, Double longitude, String address, String postalCode) {
            super(latitude, longitude, address, postalCode);
        }

        public Place(Double latitude, Double longitude, String address, String postalCode, PlaceType placeType) {
            super(latitude, longitude, address, postalCode);
            this.placeType = placeType;
        }

        @Override
        public String toString() {
            return Strings.toString(address);
        }

    }

    private CharSequence currentSearch = "";

    private ArrayList<Object> resultList = new ArrayList<>();

    public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        updateResults(currentSearch);
    }

    /**
     * Results live in resultList rather than in ArrayAdapter's own storage, which is why count and
     * item are overridden.
     */
    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public Object getItem(int index) {
        return resultList.get(index);
    }

    /**
     * Records the latest search before starting the lookup. A result whose constraint no longer
     * equals currentSearch is discarded. The new list is built off the UI thread and only takes
     * the place of resultList on the UI thread, together with the change notification.
     */
    public void updateResults(final CharSequence constraint) {
        currentSearch = constraint;
        new AsyncTask<Void, Integer, ArrayList<Object>>() {

            @Override
            protected ArrayList<Object> doInBackground(Void... args) {
                ArrayList<Object> newList = null;
                if (constraint != null && constraint.length() > 0) {
                    ArrayList<String> newResultList = new AutoComplete().autocomplete(constraint.toString());
                    if (constraint.equals(currentSearch)) { // otherwise, the search has changed since we started
                        // A null autocomplete result keeps the previous suggestions.
                        if (newResultList != null) {
                            newList = new ArrayList<>();
                            newList.addAll(newResultList);
                        }
                    }
                } else {
                    newList = new ArrayList<>();
                    // no search text: offer the default places for the user's country
                    UserData userData = UserData.getInstance(getContext());
                    String countryCode = userData.countryCode;
                    // Default places are keyed by the lowercase country code. An unlisted country
                    // leaves the list empty.
                    Place[] defaultAddresses = Constants.DEFAULT_PLACES_BY_COUNTRY.get(countryCode.toLowerCase());
                    if (defaultAddresses != null) {
                        for (Place defaultAddress : defaultAddresses) {
                            newList.add(defaultAddress);
                        }
                    }
                }
                return newList;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {

            }

            @Override
            protected void onPostExecute(ArrayList<Object> result) {
                // null (a changed search or no suggestions) keeps the current list.
                if (result != null)
                    resultList = result;
                // An empty result invalidates the data set so the dropdown closes.
                if (resultList.size() > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

        }.execute();

    }

}
