/*
 * Robolectric tests for the driver app's reservation detail and for the action button that each
 * reservation status shows, both in the list of the driver's own reservations and in the detail.
 * Some tests walk the real flow through the screens, using waitFor to poll until the expected
 * state shows. Others load a fixed table of nine reservations straight into the reservations data
 * and read the buttons without running the looper. The helpers build that table, find a row by its
 * start address "Départ " + id, and check a button's visibility, label and enabled state in one
 * call.
 */
package com.torvabex.izicabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvabex.izicabpro.gui.ScreenState.Screen;
import com.torvabex.izicabpro.model.UserData;
import com.torvabex.izicabpro.server.response.ReservationResponse;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The detail of a reservation (fields, call, SMS, navigation) and the rules of the action
 * button of the reservation list and of the detail, per reservation status.
 */
public class ReservationDetailTest extends RideTestBase {

	@Test
	public void detailShowsTheReservationAndStartsCallSmsAndNavigation() {
		availableOnMain();
		openMine(HOTEL);
		click(row(HOTEL).findViewById(R.id.resa_detail_button));
		View detail = fragmentView(Screen.RESERVATION_DETAIL);

		assertEquals("REF#100104", text(detail, R.id.resa_detail_ref));
		assertEquals("20/06/2025 14:45", text(detail, R.id.resa_detail_date));
		assertEquals(View.GONE, detail.findViewById(R.id.resa_detail_enddate).getVisibility());
		assertEquals("Hôtel Ivoire, Cocody", text(detail, R.id.resa_detail_start_address_textview));
		assertEquals("Rue 12, Treichville", text(detail, R.id.resa_detail_end_address_textview));
		assertEquals("Koffi N'Guessan", text(detail, R.id.resa_detail_contactname));
		assertEquals("0707141516", text(detail, R.id.resa_detail_contactphone));
		assertEquals("TRA", text(detail, R.id.resa_detail_triptype));
		assertEquals("Berline", text(detail, R.id.resa_detail_cartype));
		assertEquals("x 1", text(detail, R.id.resa_detail_seats));
		assertEquals("x 1", text(detail, R.id.resa_detail_luggage));
		assertEquals("3000 FCFA", text(detail, R.id.resa_detail_invoice));
		assertEquals(View.GONE, detail.findViewById(R.id.resa_detail_flight_container).getVisibility());
		assertEquals(string(R.string.reservation_state_confirm), text(detail, R.id.resa_action_button));

		// With nothing queued before the taps, each later getNextStartedActivity returns the
		// intent of the tap just made and not an earlier start.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(detail.findViewById(R.id.resa_detail_contactphone_imageview).performClick());
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0707141516", call.getDataString());

		assertTrue(detail.findViewById(R.id.resa_detail_sms_imageview).performClick());
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("0707141516", sms.getStringExtra("address"));
		assertEquals("Votre chauffeur est en approche", sms.getStringExtra("sms_body"));

		// "No" to the navigation question starts nothing; "Yes" opens the route from here.
		assertTrue(detail.findViewById(R.id.resa_detail_start_address_textview).performClick());
		answerNavigation(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(detail.findViewById(R.id.resa_detail_end_address_textview).performClick());
		answerNavigation(DialogInterface.BUTTON_POSITIVE);
		Intent route = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		// A location fix makes the URL carry saddr. The no-fix test in ReservationFlowTest expects
		// only daddr.
		assertEquals("http://maps.google.com/maps?saddr=5.34,-4.015&daddr=5.295,-4.005", route.getDataString());
	}

	/** The detail acts on the fresher copy that its confirm brought: the next tap approaches. */
	@Test
	public void detailConfirmsThenApproachesItsReservation() {
		availableOnMain();
		openMine(HOTEL);
		click(row(HOTEL).findViewById(R.id.resa_detail_button));
		fragmentView(Screen.RESERVATION_DETAIL);
		click(R.id.resa_action_button);
		// Both conditions are polled together, because the status alone does not prove that the
		// detail redrew its button from the confirmed copy.
		waitFor(() -> "confirmed".equals(status("104"))
				&& string(R.string.reservation_state_approach_short).equals(text(R.id.resa_action_button)));
		click(R.id.resa_action_button);
		// A second tap on the same button now approaches: the driver goes into relation and 104
		// becomes waiting.
		waitFor(() -> activity.getUserData().inRelation && "waiting".equals(status("104")));
	}

	/** Rows of my reservations: which action each status offers. */
	@Test
	public void listActionButtonFollowsTheStatus() {
		// After this setup the looper is no longer run, so the table loaded below stays as set.
		showMyReservationsQuietly();
		UserData user = activity.getUserData();
		// The relation is cleared first because row 3 offers its approach label only out of
		// relation, as the second half of this test checks.
		user.inRelation = false;
		user.relationStatus = null;
		activity.getReservationsData().setMineFromReservationResponses(table());

		String[][] expected = {
				// id, visible label or null when hidden
				{ "1", string(R.string.reservation_state_claim_short) },
				{ "2", string(R.string.reservation_state_confirm_short) },
				{ "3", string(R.string.reservation_state_approach_short) },
				{ "4", null },
				{ "5", null },
				{ "6", null },
				{ "7", null },
				{ "8", null },
				{ "9", null },
		};
		// For a hidden row assertAction checks only visibility, so the enabled value e[1] != null
		// is never read there.
		for (String[] e : expected)
			assertAction("row " + e[0], rowButton(e[0]), e[1], e[1] != null);

		// Already in relation: no approach, even near the pick-up.
		user.inRelation = true;
		// Reloading the same table redraws the rows under the new relation state.
		user.relationStatus = "waiting";
		activity.getReservationsData().setMineFromReservationResponses(table());
		assertAction("row 3 in relation", rowButton("3"), null, false);
	}

	/** The detail's action button, per status and relation, each case opened from its row. */
	@Test
	public void detailActionButtonFollowsTheStatusAndTheRelation() {
		showMyReservationsQuietly();
		activity.getReservationsData().setMineFromReservationResponses(table());

		// The same id can appear twice with a different relation. For example, 5 shows the
		// on-board label, disabled, while waiting in relation, and is hidden when out of relation.
		Object[][] cases = {
				// id, inRelation, relationStatus, label or null when hidden, enabled
				{ "1", false, null, string(R.string.reservation_state_claim), true },
				{ "2", false, null, string(R.string.reservation_state_confirm), true },
				{ "3", false, null, string(R.string.reservation_state_approach_short), true },
				{ "3", true, "waiting", string(R.string.reservation_state_approach_short_NONE), false },
				{ "4", false, null, string(R.string.reservation_state_approach_short_NONE), false },
				{ "5", true, "waiting", string(R.string.state_client_on_board), false },
				{ "5", false, null, null, false },
				{ "6", true, "onboard", string(R.string.free_trip_text), true },
				{ "7", true, "onboard", string(R.string.free_trip_done_text), false },
				{ "8", false, null, null, false },
				{ "9", false, null, string(R.string.reservation_state_onboard), true },
		};
		for (Object[] c : cases) {
			String id = (String) c[0];
			UserData user = activity.getUserData();
			// The relation flags are set before the click so that the detail is built under them.
			user.inRelation = (Boolean) c[1];
			user.relationStatus = (String) c[2];
			assertTrue(caseRow(id).findViewById(R.id.resa_detail_button).performClick());
			// This commits the fragment change at once, since the looper is not run here.
			activity.getSupportFragmentManager().executePendingTransactions();
			View detail = fragment(Screen.RESERVATION_DETAIL).getView();
			String label = (String) c[3];
			assertAction("detail " + id + " " + c[2], (TextView) detail.findViewById(R.id.resa_action_button), label, (Boolean) c[4]);
			if (id.equals("1"))
				assertEquals("AF 702", text(detail, R.id.resa_detail_flight));
			// Going back to the list lets caseRow find the next case's row in the reservations
			// screen.
			activity.onBackPressed();
			activity.getSupportFragmentManager().executePendingTransactions();
			assertEquals(Screen.MY_RESERVATIONS, screen());
		}

		// "4", too far to approach, then done in a fresher copy: its action is offered again.
		activity.getUserData().inRelation = false;
		assertTrue(caseRow("4").findViewById(R.id.resa_detail_button).performClick());
		activity.getSupportFragmentManager().executePendingTransactions();
		// The same button object is kept so that the check after the reload shows the open detail
		// following the update.
		TextView button = (TextView) fragment(Screen.RESERVATION_DETAIL).getView().findViewById(R.id.resa_action_button);
		assertFalse(button.isEnabled());
		List<Object> fresher = table();
		((ReservationResponse) fresher.get(3)).resaStatus = "done";
		activity.getReservationsData().setMineFromReservationResponses(fresher);
		assertAction("detail 4 done", button, string(R.string.reservation_state_onboard), true);
		assertTrue(button.isClickable());
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * One reservation per status; "3" starts about 110 m from the driver, "4" about 5.5 km away
	 * (coverage_radius is 2000 m).
	 */
	private List<Object> table() {
		List<Object> list = new ArrayList<Object>();
		// A null status is the claimable case; each other row carries one status string.
		list.add(resa("1", null, LAT, ""));
		list.add(resa("2", "toconfirm", LAT, ""));
		// 0.001 degree of latitude is about 111 m, within the 2000 m radius. 0.05 degree is 0.05 ×
		// 111.2 km ≈ 5.56 km, beyond it.
		list.add(resa("3", "confirmed", LAT + 0.001, ""));
		list.add(resa("4", "confirmed", LAT + 0.05, ""));
		list.add(resa("5", "waiting", LAT, ""));
		list.add(resa("6", "onboard", LAT, ""));
		// This row differs from row 6 only by ismanage "freetrip", which selects the
		// free-trip-done label.
		list.add(resa("7", "onboard", LAT, "freetrip"));
		list.add(resa("8", "closed", LAT, ""));
		list.add(resa("9", "done", LAT, ""));
		((ReservationResponse) list.get(0)).flight = "AF 702";
		return list;
	}

	private static ReservationResponse resa(String id, String status, double lat, String ismanage) {
		ReservationResponse r = new ReservationResponse();
		r.id = id;
		r.resaStatus = status;
		r.startlat = lat;
		r.startlng = LNG;
		// The start address is unique per id, so caseRow can find each row by it.
		r.startposition = "Départ " + id;
		r.endposition = "Arrivée " + id;
		r.tripdatetime = "20/06/2025 08:30";
		r.triptype = "transfer";
		r.cartype = "Berline";
		r.ismanage = ismanage;
		r.currency = "FCFA";
		r.minorUnit = 0;
		r.seat = 1;
		r.flight = "";
		return r;
	}

	private void assertAction(String what, TextView button, String label, boolean enabled) {
		// A null label means the button must be GONE; label and enabled state are then not
		// checked.
		if (label == null) {
			assertEquals(what + " hidden", View.GONE, button.getVisibility());
		} else {
			assertEquals(what + " visible", View.VISIBLE, button.getVisibility());
			assertEquals(what, label, button.getText().toString());
			assertEquals(what + " enabled", enabled, button.isEnabled());
		}
	}

	/** Logged in, available, on my reservations with the loads done. */
	private void showMyReservationsQuietly() {
		availableOnMain();
		click(R.id.button_my_reservations);
		fragmentView(Screen.MY_RESERVATIONS);
		// settle lets the pending loads finish before the cases start changing state.
		settle();
		// From here on the looper is not run, so no late answer of the stand-in (a refresh would
		// set the relation back) changes the state that the cases set.
	}

	private ViewGroup rows() {
		return (ViewGroup) fragment(Screen.MY_RESERVATIONS).getView().findViewById(R.id.info_list);
	}

	/** The row of my reservations whose start address reads "Départ " + id. */
	private View caseRow(String id) {
		ViewGroup rows = rows();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			// Rows are matched on the start address text because resa gives each reservation a
			// distinct one.
			if (("Départ " + id).equals(text(row, R.id.resa_start_address_textview)))
				return row;
		}
		// A missing row fails the test with the id that was looked for, rather than with a
		// NullPointerException later.
		throw new AssertionError("no row for reservation " + id);
	}

	private TextView rowButton(String id) {
		return (TextView) caseRow(id).findViewById(R.id.resa_action_button);
	}
}
