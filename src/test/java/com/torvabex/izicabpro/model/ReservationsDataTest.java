package com.torvabex.izicabpro.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.torvabex.izicabpro.server.response.ReservationResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The lists behind the reservation screens and counters: replaced from each reply, listeners told,
 * and only the driver's own list kept for the next start (the activity builds a new
 * ReservationsData in every onStart).
 */
@RunWith(RobolectricTestRunner.class)
public class ReservationsDataTest {

	private static ReservationResponse resa(String id, String status) {
		return new Gson().fromJson("{\"id\":\"" + id + "\",\"status\":\"" + status + "\",\"seat\":2,"
				+ "\"startposition\":\"Plateau\",\"startlat\":5.34,\"startlng\":-4.01}", ReservationResponse.class);
	}

	@Test
	public void listsAreReplacedFromRepliesAndOnlyMineSurvivesARestart() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("global_preferences", Context.MODE_PRIVATE);
		ReservationsData data = new ReservationsData(app);
		final List<String> heard = new ArrayList<String>();
		data.addListener(d -> heard.add(d.reservationsMine.size() + "/" + d.reservationsAvailable.size()));

		data.setMineFromReservationResponses(Arrays.<Object>asList(resa("104", "toconfirm"), "not a reservation", resa("105", "confirmed")));
		data.setAvailableFromReservationResponses(Arrays.<Object>asList(resa("201", null), resa("202", null), resa("203", null)));
		// A newer reply replaces, it does not add.
		data.setMineFromReservationResponses(Arrays.<Object>asList(resa("105", "confirmed")));
		assertEquals("[2/0, 2/3, 1/3]", heard.toString());
		ReservationData r = data.reservationsMine.get(0);
		assertEquals("105", r.id);
		assertEquals("confirmed", r.status);
		assertEquals(2, r.seats);
		assertEquals("Plateau", r.startPosition);
		data.writeReservationsDataToPreferences(prefs);

		ReservationsData restarted = new ReservationsData(app);
		assertEquals(1, restarted.reservationsMine.size());
		assertEquals("105", restarted.reservationsMine.get(0).id);
		assertEquals(5.34, restarted.reservationsMine.get(0).startLat, 1e-9);
		assertEquals(0, restarted.reservationsAvailable.size());

		// An empty reply empties the list and is still announced.
		data.setMineFromReservationResponses(Collections.<Object>emptyList());
		assertEquals("0/3", heard.get(3));

		// Unreadable stored text leaves the start with the lists it has.
		prefs.edit().putString("reservationsData", "[{\"id\":").commit();
		assertEquals(0, new ReservationsData(app).reservationsMine.size());
	}
}
