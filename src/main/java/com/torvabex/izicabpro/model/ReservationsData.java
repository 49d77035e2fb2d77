/*
 * Keeps two lists of reservations, the driver's own and those available, replaces them from server
 * responses, and notifies listeners after each replacement or clear. Only the own list is stored
 * in SharedPreferences as JSON under "reservationsData": the constructor reloads it without
 * notifying, and writeReservationsDataToPreferences saves it. After a restart the available list
 * starts empty until the server fills it.
 */
package com.torvabex.izicabpro.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.torvabex.izicabpro.Constants;
import com.torvabex.izicabpro.server.response.ReservationResponse;
import com.torvabex.util.Log;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ReservationsData {
	private static final String TAG = ReservationData.class.toString();

	public interface Listener {
		public void reservationDataChanged(ReservationsData reservationsData);
	}

	public ArrayList<ReservationData> reservationsMine = new ArrayList<ReservationData>();
	public ArrayList<ReservationData> reservationsAvailable = new ArrayList<ReservationData>();

	public ReservationsData(Context context) {
		// Reads the same preferences file and key that writeReservationsDataToPreferences writes,
		// so a saved own list is restored here.
		SharedPreferences preferences = context.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);

		loadReservationDataFromPreferences(preferences);
	}

	public void setMineFromReservationResponses(List<Object> reservationResponses) {
		reservationsMine.clear();
		// Elements that are not ReservationResponse are skipped; a list of three with one other
		// object yields two reservations.
		for (Object o : reservationResponses) {

            if (o instanceof ReservationResponse) {
                ReservationResponse reservation = (ReservationResponse) o;
                ReservationData r = new ReservationData();
                r.setFromReservationResponse(reservation);
                reservationsMine.add(r);
            }
		}
		// Listeners are notified even when the list did not change, so counters refresh on every
		// server update.
		notifyReservationsDataChanged();
	}

    public void setAvailableFromReservationResponses(List<Object> reservationResponses) {
        reservationsAvailable.clear();
        for (Object o : reservationResponses) {

            if (o instanceof ReservationResponse) {
                ReservationResponse reservation = (ReservationResponse) o;
                ReservationData r = new ReservationData();
                r.setFromReservationResponse(reservation);
                reservationsAvailable.add(r);
            }
        }
        notifyReservationsDataChanged();
    }

	/**
	 * Same as rawClear but also notifies listeners, so views show zero counts.
	 */
	public void clear() {		
		rawClear();
		notifyReservationsDataChanged();
	}

	/**
	 * Empties both lists without notifying; the caller decides when listeners should learn of it.
	 */
	protected void rawClear() {
		Log.d(TAG, "ReservationsData.rawClear()");
		reservationsMine.clear();
		reservationsAvailable.clear();
	}

	public void loadReservationDataFromPreferences(SharedPreferences preferences) {
		String reservationsDataJson = preferences.getString("reservationsData", null);

		Log.d(TAG, ">>>>> reservationsData from sharedPreferences: " + reservationsDataJson);

		if (reservationsDataJson != null) {

			Gson gson = new Gson();
			try {
				Type reservationsType = new TypeToken<List<ReservationData>>(){}.getType();
				// Gson builds ReservationData through its no-argument constructor, so fields
				// missing from the JSON keep their initializer defaults.
				List<ReservationData> loadedReservationsData = gson.fromJson(reservationsDataJson, reservationsType);

				// A JSON null or syntax error leaves the current own list untouched.
				if (loadedReservationsData != null) {
					reservationsMine.clear();
					reservationsMine.addAll(loadedReservationsData);
				}
			} catch (JsonSyntaxException e) {
			}
		}
	}

	public void writeReservationsDataToPreferences(SharedPreferences preferences) {
		Gson gson = new Gson();
		// Only reservationsMine is serialized; the available list is never persisted.
		String reservationsDataJson = gson.toJson(reservationsMine);

		Log.d(TAG, "<<<<< reservationsData to sharedPreferences: " + reservationsDataJson);

		// commit writes synchronously and blocks the calling thread until the preferences are
		// saved.
		preferences.edit().putString("reservationsData", reservationsDataJson).commit();
	}

	private HashSet<Listener> listeners = new HashSet<Listener>();

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	private void notifyReservationsDataChanged() {
		// Listeners run synchronously on the caller's thread, in HashSet order; FragmentTopBar
		// reads the list sizes in this call.
		for (Listener listener : listeners) {
			listener.reservationDataChanged(this);
		}
	}
}
