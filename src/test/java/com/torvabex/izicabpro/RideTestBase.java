package com.torvabex.izicabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torvabex.izicabpro.gui.ScreenState.Screen;
import com.torvabex.izicabpro.model.ReservationData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Steps of a ride as a driver takes them through the screens, for the reservation and payment
 * tests: each step ends in the state the next job starts from.
 */
public abstract class RideTestBase extends DriverAppTestBase {

	/** Reservation 104's pick-up, given to driver 1 as "toconfirm". */
	protected static final String HOTEL = "Hôtel Ivoire, Cocody";
	/** Reservation 101's pick-up (client 5, balance 10000, price 7500). */
	protected static final String PLACE = "Place de la République, Plateau";
	protected static final double PLACE_LAT = 5.3235, PLACE_LNG = -4.0220;
	/** About 3.4 km north of 104's pick-up, beyond driver 1's coverage_radius of 2000 m. */
	protected static final double FAR_LAT = 5.3700;

	/** Logs driver 1 in, goes available with the disconnected screen's button: main screen. */
	protected void availableOnMain() {
		startLoggedIn();
		waitForScreen(Screen.DISCONNECTED);
		click(R.id.disco_connection);
		waitFor(() -> activity.getUserData().isAvailable && screen() == Screen.MAIN
				&& activity.findViewById(R.id.button_my_reservations) != null);
	}

	/** Main screen → my reservations, once the row of the given pick-up shows. */
	protected void openMine(String start) {
		click(R.id.button_my_reservations);
		waitForScreen(Screen.MY_RESERVATIONS);
		waitFor(() -> findRow(start) != null);
	}

	/** Confirms 104 with its row's button in my reservations. */
	protected void confirmFromList(String start, String id) {
		tapAction(start);
		waitFor(() -> "confirmed".equals(status(id)) && findRow(start) != null
				&& string(R.string.reservation_state_approach_short).equals(action(start).getText().toString()));
	}

	/** Taps the approach button of a confirmed reservation: the driver is in relation, client waiting. */
	protected void approach(String start) {
		tapAction(start);
		waitFor(() -> activity.getUserData().inRelation && "waiting".equals(activity.getUserData().relationStatus));
	}

	/** The top bar's state button. */
	protected Button stateButton() {
		return view(R.id.title_state_button);
	}

	/** The whole way from the login to the client on board of 104. */
	protected void onboard104() {
		availableOnMain();
		openMine(HOTEL);
		confirmFromList(HOTEL, "104");
		approach(HOTEL);
		click(R.id.title_state_button);
		waitFor(() -> "onboard".equals(activity.getUserData().relationStatus));
	}

	/** Claims an available reservation from the available list, answering yes. */
	protected void claim(String start) {
		click(R.id.my_reservations_mode_button);
		waitFor(() -> findRow(start) != null);
		tapAction(start);
		answer(dialogSaying(string(R.string.reservation_question_take_text)), AlertDialog.BUTTON_POSITIVE);
		dialogSaying(string(R.string.reservation_claimed_text));
	}

	/** Claims, confirms and approaches 101 standing at its pick-up, then takes the client on board. */
	protected void onboard101() {
		giveFix(PLACE_LAT, PLACE_LNG);
		availableOnMain();
		openMine(HOTEL);
		claim(PLACE);
		click(R.id.my_reservations_mode_button);
		waitFor(() -> "toconfirm".equals(status("101")) && findRow(PLACE) != null);
		confirmFromList(PLACE, "101");
		approach(PLACE);
		click(R.id.title_state_button);
		waitFor(() -> "onboard".equals(activity.getUserData().relationStatus));
	}

	/** The state button while on board loads the journey: the payment screen while unpaid. */
	protected void loadJourneyToPayment() {
		click(R.id.title_state_button);
		waitForScreen(Screen.CLOSEPAYMENT);
	}

	/** Cash with the 5000 note, confirmed: the ride is paid and the close screen shows. */
	protected void payCashToClose() {
		click(R.id.close_payment_cash_choice);
		click(R.id.close_payment_button_5000);
		click(R.id.close_payment_validate);
		answer(dialogSaying("Confirmez vous avoir reçu la somme de 5,000 FCFA"), AlertDialog.BUTTON_POSITIVE);
		waitForScreen(Screen.CLOSE);
		dismissMessages();
	}

	// ---------------------------------------------------------------- rows and data

	/** The status of the driver's reservation as the app last loaded it from the stand-in. */
	protected String status(String id) {
		ReservationData r = activity.getReservationData(id);
		return r == null ? null : r.resaStatus;
	}

	protected boolean isMine(String id) {
		for (ReservationData r : activity.getReservationsData().reservationsMine)
			if (id.equals(r.id))
				return true;
		return false;
	}

	/** The row of the reservation list whose pick-up is the given text, or null. */
	protected View findRow(String start) {
		idle();
		ViewGroup list = activity.findViewById(R.id.info_list);
		if (list == null)
			return null;
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView address = row.findViewById(R.id.resa_start_address_textview);
			if (address != null && start.equals(address.getText().toString()))
				return row;
		}
		return null;
	}

	protected View row(String start) {
		View row = findRow(start);
		assertNotNull("no row " + start, row);
		return row;
	}

	protected int rowCount() {
		idle();
		return ((ViewGroup) view(R.id.info_list)).getChildCount();
	}

	/** Taps the action button of the row, once no reply is on its way. */
	protected void tapAction(String start) {
		settle();
		click(action(start));
	}

	protected Button action(String start) {
		return row(start).findViewById(R.id.resa_action_button);
	}

	protected String rowText(String start, int id) {
		return ((TextView) row(start).findViewById(id)).getText().toString();
	}

	/** Touches the field, as typing on the phone does, and enters the text. */
	protected void typeInto(int id, String text) {
		EditText field = view(id);
		assertTrue(field.requestFocus());
		field.setText(text);
	}

	/** The list screen's "Actualiser" button (it has no id): reloads both lists. */
	protected void refreshLists() {
		settle();
		View refresh = findByText(view(R.id.main_content), "Actualiser");
		assertNotNull("no refresh button", refresh);
		click(refresh);
	}

	private static View findByText(View v, String text) {
		if (v instanceof Button && text.equals(((Button) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findByText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The counter's text in the top bar or in the main screen. */
	protected String topBarCount(int id) {
		return ((TextView) view(R.id.main_top_bar).findViewById(id)).getText().toString();
	}

	protected String mainCount(int id) {
		return ((TextView) view(R.id.main_content).findViewById(id)).getText().toString();
	}

	// ---------------------------------------------------------------- dialogs and intents

	/** Answers the yes/no navigation question (of the map or of a detail) once it shows; it closes. */
	protected void answerNavigation(int whichButton) {
		AlertDialog question = dialogSaying(string(R.string.map_question_launch_navigation_text));
		assertEquals(string(R.string.map_question_launch_navigation_title), String.valueOf(shadowOf(question).getTitle()));
		answer(question, whichButton);
		assertFalse(question.isShowing());
	}

	/** Closes every message dialog still showing, as the driver taps them away. */
	protected void dismissMessages() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing())
				d.dismiss();
		idle();
	}

	/** Forgets the activity starts asked for so far. */
	protected void forgetStartedActivities() {
		while (nextStartedActivity() != null) {
			// dropped
		}
	}

	/** The next activity start the app asked for, or null. */
	protected Intent nextStartedActivity() {
		idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Delivers a push through the app's own GCMIntentService, as the GCM client does. */
	protected void push(String json) {
		GCMIntentService service = Robolectric.setupService(GCMIntentService.class);
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.putExtra("message", json);
		service.onMessage(service, intent);
		idle();
	}
}
