/*
 * Drives the account screens of the running app through the helpers of RideTestBase and
 * DriverAppTestBase. Each test opens My account from the main screen and waits for its fragment.
 * The vehicle and preferences tests read the seeded values, change some and validate. They then go
 * back before the answer comes, answer the resulting message and reopen the screen to see what the
 * server kept. The history and conditions tests only check what is shown.
 */
package com.torvabex.izicabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ToggleButton;

import com.torvabex.izicabpro.gui.ScreenState.Screen;

import org.junit.Test;

/**
 * My account (overview, vehicle, preferences), the ride history and the conditions page.
 */
public class AccountTest extends RideTestBase {

	@Test
	public void overviewAndVehicleStepsWithinBoundsAndIsSaved() {
		openMyAccount();
		assertEquals("Awa Koné", text(R.id.my_account_name));
		assertEquals(PHONE, text(R.id.my_account_phone));
		assertEquals("awa.kone@example.com", text(R.id.my_account_email));
		// The company is not known before the account has been read.
		assertEquals(View.GONE, view(R.id.account_company_container).getVisibility());

		click(R.id.my_account_vehicle);
		waitForScreen(Screen.MY_ACCOUNT_VEHICLE);
		// Only the plate is waited for; the assertions after it rely on the other fields being
		// filled by then.
		waitFor(() -> "1234 AB 01".equals(text(R.id.account_vehicle_plate)));
		assertEquals("Berline", text(R.id.account_vehicle_type));
		assertEquals("Toyota", text(R.id.account_vehicle_brand));
		assertEquals("Corolla", text(R.id.account_vehicle_model));
		assertEquals("4", text(R.id.account_passenger_count_textview));
		assertEquals("2", text(R.id.account_luggage_count_textview));
		// Before any edit the validate button is hidden; the edits below must make it show.
		assertEquals(View.GONE, view(R.id.account_vehicle_validate_button).getVisibility());

		// Four more seats stop at 7, three fewer pieces of luggage stop at 0.
		for (int i = 0; i < 4; i++)
			click(R.id.account_passenger_plus_imageview);
		for (int i = 0; i < 3; i++)
			click(R.id.account_luggage_minus_imageview);
		// 4 + 4 = 8 would pass the cap by one and 2 - 3 = -1 the floor by one, so each bound is
		// pushed past once.
		assertEquals("7", text(R.id.account_passenger_count_textview));
		assertEquals("0", text(R.id.account_luggage_count_textview));
		type(R.id.account_vehicle_model, "Corolla Hybrid");
		assertEquals(View.VISIBLE, view(R.id.account_vehicle_validate_button).getVisibility());
		validateAndLeave(R.id.account_vehicle_validate_button);
		// Vehicle changes are answered with the "to be handled" message, preferences with the
		// "applied" one.
		answer(dialogSaying(string(R.string.general_modifications_to_be_handled)), AlertDialog.BUTTON_POSITIVE);

		// Back on the overview, which now knows the company from the account read.
		waitForScreen(Screen.MY_ACCOUNT);
		waitFor(() -> view(R.id.account_company_container).getVisibility() == View.VISIBLE);
		assertEquals("Taxis de la Lagune", text(R.id.company_name));
		assertEquals("Boulevard de la République, Plateau, Abidjan", text(R.id.company_address));

		// The stand-in's account read gives the saved car back.
		click(R.id.my_account_vehicle);
		waitForScreen(Screen.MY_ACCOUNT_VEHICLE);
		waitFor(() -> "Corolla Hybrid".equals(text(R.id.account_vehicle_model)));
		// 7 and 0 coming back shows the bounded values were saved, not 8 and -1.
		assertEquals("7", text(R.id.account_passenger_count_textview));
		assertEquals("0", text(R.id.account_luggage_count_textview));
	}

	@Test
	public void preferencesToggledAreSaved() {
		openMyAccount();
		click(R.id.my_account_preferences);
		waitForScreen(Screen.MY_ACCOUNT_PREFERENCES);
		// The start address shows the preferences reply has arrived before any toggle is read.
		waitFor(() -> "Rue des Jardins, Cocody".equals(text(R.id.account_preferences_start_address)));
		assertTrue(toggle(R.id.account_priviledge_button).isChecked());
		assertTrue(toggle(R.id.account_wifi_button).isChecked());
		assertFalse(toggle(R.id.account_babyseat_button).isChecked());
		assertTrue(toggle(R.id.account_newspapers_button).isChecked());
		assertEquals(View.GONE, view(R.id.account_preferences_validate_button).getVisibility());

		// Baby seat goes on, wifi and privilege go off; newspapers stays untouched, to check that
		// an unchanged toggle keeps its value.
		click(R.id.account_babyseat_button);
		click(R.id.account_wifi_button);
		click(R.id.account_priviledge_button);
		assertEquals(View.VISIBLE, view(R.id.account_preferences_validate_button).getVisibility());
		validateAndLeave(R.id.account_preferences_validate_button);
		answer(dialogSaying(string(R.string.general_modifications_applied)), AlertDialog.BUTTON_POSITIVE);

		waitForScreen(Screen.MY_ACCOUNT);
		click(R.id.my_account_preferences);
		waitForScreen(Screen.MY_ACCOUNT_PREFERENCES);
		// Waiting on the one toggle that was switched on tells the reloaded state apart from the
		// initial one.
		waitFor(() -> toggle(R.id.account_babyseat_button).isChecked());
		assertFalse(toggle(R.id.account_priviledge_button).isChecked());
		assertFalse(toggle(R.id.account_wifi_button).isChecked());
		assertTrue(toggle(R.id.account_newspapers_button).isChecked());
	}

	@Test
	public void historyShowsTheClosedRide() {
		openMyAccount();
		click(R.id.my_account_history);
		waitForScreen(Screen.HISTORY);
		assertEquals(string(R.string.history_title), text(R.id.screen_small_title));
		// Rows appear only once the history reply is in; then exactly one must be there.
		waitFor(() -> historyRows().getChildCount() > 0);
		ViewGroup rows = historyRows();
		assertEquals(1, rows.getChildCount());
		View row = rows.getChildAt(0);
		assertEquals("15/06/2025 09:00", text(row, R.id.resa_date_textview));
		assertEquals("Carrefour de la Riviera 2, Cocody", text(row, R.id.resa_start_address_textview));
		assertEquals("Place de la République, Plateau", text(row, R.id.resa_end_address_textview));
		assertEquals("4000 FCFA", text(row, R.id.resa_invoice));
		assertEquals(View.GONE, row.findViewById(R.id.resa_fees).getVisibility());

		// A tap opens the ride's detail, with its end time.
		assertTrue(row.performClick());
		// The tap returned true, so a click listener ran; fragmentView waits until the detail
		// screen and its view exist.
		View detail = fragmentView(Screen.RESERVATION_DETAIL);
		assertEquals("REF#100100", text(detail, R.id.resa_detail_ref));
		assertEquals("15/06/2025 09:40", text(detail, R.id.resa_detail_enddate));
		assertEquals(View.GONE, detail.findViewById(R.id.resa_action_button).getVisibility());
	}

	@Test
	public void conditionsOpenTheirWebPage() {
		openMyAccount();
		click(R.id.my_account_conditions);
		waitForScreen(Screen.CONDITIONS);
		assertEquals(string(R.string.conditions_title), text(R.id.screen_small_title));
		// The conditions fragment holds its WebView under the payment_webView id.
		WebView web = (WebView) fragment(Screen.CONDITIONS).getView().findViewById(R.id.payment_webView);
		// Robolectric's shadow records the URL handed to the WebView without fetching it, so only
		// the address is checked.
		assertEquals("https://www.cabservice.example/current/links/about.html", shadowOf(web).getLastLoadedUrl());
	}

	// ---------------------------------------------------------------- helpers

	private void openMyAccount() {
		availableOnMain();
		click(R.id.button_my_account);
		// Called only for its waiting; it returns once My account shows with its view built.
		fragmentView(Screen.MY_ACCOUNT);
	}

	/** Validates, then goes back before the answer comes; the answer still shows its message. */
	private void validateAndLeave(int validateButton) {
		// Settling first keeps a reply still in flight from landing after the validation's own.
		settle();
		assertTrue(view(validateButton).performClick());
		// Leaving before the answer checks that its message dialog still shows once the screen is
		// gone.
		activity.onBackPressed();
		// Applies the back-stack pop now rather than on a later pass of the looper.
		activity.getSupportFragmentManager().executePendingTransactions();
	}

	private ViewGroup historyRows() {
		Fragment f = fragment(Screen.HISTORY);
		return (ViewGroup) f.getView().findViewById(R.id.info_list);
	}

	private ToggleButton toggle(int id) {
		// The return type of view is inferred, so an id of another type fails here with a
		// ClassCastException.
		return view(id);
	}
}
