package com.torvabex.izicabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;

import com.torvabex.izicabpro.gui.ScreenState.Screen;
import com.torvabex.izicabpro.model.ReservationData;
import com.torvabex.util.net.VolleySingleton;

import org.junit.Test;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The reservation jobs as driver 1 takes them through the screens, against the stand-in: the
 * lists and their counters, claim, confirm (list and push), approach, on board, load journey,
 * close, street client, free trip and the "client must be on board" notice.
 */
public class ReservationFlowTest extends RideTestBase {

	private static final String PUSH_104 =
			"{\"notifType\":\"resaPrec\",\"message\":\"Course de 14:45 à l'Hôtel Ivoire\",\"cprId\":\"88\",\"resaId\":\"104\"}";
	private static final String NOTICE = "le client doit être à bord";

	/** Rows of both lists, the mode button between them, the top bar counters. */
	@Test
	public void listsShowTheirRowsAndTheModeButtonSwitchesThem() {
		availableOnMain();
		openMine(HOTEL);

		assertEquals(1, rowCount());
		assertEquals("20/06/2025 14:45", rowText(HOTEL, R.id.resa_date_textview));
		assertEquals("x 1", rowText(HOTEL, R.id.resa_seats_textview));
		assertEquals(string(R.string.reservation_state_confirm_short), action(HOTEL).getText().toString());
		assertEquals("1", topBarCount(R.id.indicator_my_reservation_count));
		assertEquals("3", topBarCount(R.id.indicator_available_reservation_count));

		click(R.id.my_reservations_mode_button);
		assertEquals(3, rowCount());
		assertEquals("20/06/2025 08:30", rowText(PLACE, R.id.resa_date_textview));
		assertEquals("x 2", rowText(PLACE, R.id.resa_seats_textview));
		assertEquals(string(R.string.reservation_state_claim_short), action(PLACE).getText().toString());
		assertEquals(View.GONE, row(PLACE).findViewById(R.id.resa_detail_button).getVisibility());
		assertNull(findRow(HOTEL));

		click(R.id.my_reservations_mode_button);
		assertEquals(1, rowCount());
		assertNotNull(findRow(HOTEL));
	}

	/**
	 * A push declined on the main screen gives 104 back to the other drivers, and
	 * the main screen's counters follow the reloaded lists.
	 */
	@Test
	public void declinedPushGivesTheReservationBackAndTheMainCountersFollow() {
		availableOnMain();
		assertEquals("1", mainCount(R.id.indicator_my_reservation_count));
		assertEquals("3", mainCount(R.id.indicator_available_reservation_count));

		push(PUSH_104);
		Intent started = nextStartedActivity();
		assertEquals("104", started.getStringExtra("resaId"));
		controller.newIntent(started);
		AlertDialog question = dialogSaying("Course de 14:45 à l'Hôtel Ivoire");
		answer(question, AlertDialog.BUTTON_NEGATIVE);

		waitFor(() -> !isMine("104") && activity.getReservationsData().reservationsAvailable.size() == 4);
		assertEquals(Screen.MAIN, screen());
		waitFor(() -> "0".equals(mainCount(R.id.indicator_my_reservation_count)));
		assertEquals("4", mainCount(R.id.indicator_available_reservation_count));
	}

	/** Claim asks first; "no" leaves it available, "yes" moves it to mine. */
	@Test
	public void claimAsksThenMovesTheReservationToMine() {
		availableOnMain();
		openMine(HOTEL);
		click(R.id.my_reservations_mode_button);
		waitFor(() -> findRow(PLACE) != null);

		tapAction(PLACE);
		answer(dialogSaying(string(R.string.reservation_question_take_text)), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(isMine("101"));

		tapAction(PLACE);
		answer(dialogSaying(string(R.string.reservation_question_take_text)), AlertDialog.BUTTON_POSITIVE);
		AlertDialog claimed = dialogSaying(string(R.string.reservation_claimed_text));
		assertEquals(string(R.string.reservation_claimed_title),
				shadowOf(claimed).getTitle().toString());
		waitFor(() -> "toconfirm".equals(status("101")) && findRow(PLACE) == null
				&& "2".equals(topBarCount(R.id.indicator_my_reservation_count)));
		assertEquals("2", topBarCount(R.id.indicator_available_reservation_count));
		assertEquals(2, rowCount());
	}

	/** The row's button confirms a "toconfirm" reservation. */
	@Test
	public void listButtonConfirmsTheReservation() {
		availableOnMain();
		openMine(HOTEL);
		assertEquals("toconfirm", status("104"));

		confirmFromList(HOTEL, "104");
		assertEquals(View.VISIBLE, action(HOTEL).getVisibility());
	}

	/** A resaPrec push without a reservation only rings; with one, "yes" confirms it. */
	@Test
	public void pushAnsweredYesConfirmsTheReservation() {
		startLoggedIn();
		waitForScreen(Screen.DISCONNECTED);

		push("{\"notifType\":\"resaPrec\",\"message\":\"Sans numéro\",\"cprId\":\"88\"}");
		controller.newIntent(nextStartedActivity());
		idle();
		assertNull(findDialog("Sans numéro"));

		push(PUSH_104);
		controller.newIntent(nextStartedActivity());
		AlertDialog question = dialogSaying("Course de 14:45 à l'Hôtel Ivoire");
		assertEquals(string(R.string.gcm_resa_prec_title), shadowOf(question).getTitle().toString());
		answer(question, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> "confirmed".equals(status("104")));
	}

	/** Too far, no approach button; near, it puts the driver in relation, client waiting. */
	@Test
	public void approachWithinTheCoverageRadiusPutsTheDriverInRelation() {
		giveFix(FAR_LAT, LNG);
		availableOnMain();
		openMine(HOTEL);
		tapAction(HOTEL);
		waitFor(() -> "confirmed".equals(status("104"))
				&& string(R.string.reservation_state_approach_short_NONE).equals(action(HOTEL).getText().toString()));
		assertEquals(View.GONE, action(HOTEL).getVisibility());

		giveFix(LAT, LNG);
		refreshLists();
		waitFor(() -> findRow(HOTEL) != null
				&& string(R.string.reservation_state_approach_short).equals(action(HOTEL).getText().toString()));
		approach(HOTEL);
		waitFor(() -> "waiting".equals(status("104")) && "104".equals(activity.getUserData().currentResa));
		assertEquals(string(R.string.state_client_on_board), stateButton().getText().toString());
	}

	/** The state button while the client waits takes him on board. */
	@Test
	public void stateButtonTakesTheWaitingClientOnBoard() {
		availableOnMain();
		openMine(HOTEL);
		confirmFromList(HOTEL, "104");
		approach(HOTEL);
		assertEquals(string(R.string.state_client_on_board), stateButton().getText().toString());

		click(R.id.title_state_button);
		waitFor(() -> "onboard".equals(activity.getUserData().relationStatus) && "onboard".equals(status("104")));
		assertEquals(string(R.string.state_close), stateButton().getText().toString());
	}

	/** The state button while on board loads the journey: unpaid, the payment screen. */
	@Test
	public void stateButtonOnBoardLoadsTheJourneyToPayment() {
		onboard104();
		assertEquals(string(R.string.state_close), stateButton().getText().toString());

		loadJourneyToPayment();
		assertEquals("3,000 FCFA", text(R.id.close_amount_textview));
		assertEquals("3000", text(R.id.close_payment_amount_resa));
		assertEquals("0", text(R.id.close_payment_amountpaid_before));
	}

	/** "COURSE PAYÉE" closes the paid ride, back to my reservations; it is in the history. */
	@Test
	public void closingThePaidRideEndsItAndPutsItInTheHistory() {
		onboard104();
		loadJourneyToPayment();
		payCashToClose();

		Button paid = view(R.id.close_validate_button);
		assertEquals("COURSE PAYÉE", paid.getText().toString());
		click(R.id.close_validate_button);
		AlertDialog closed = dialogSaying(string(R.string.reservation_closed_text));
		assertEquals(string(R.string.reservation_closed_title), shadowOf(closed).getTitle().toString());
		waitForScreen(Screen.MY_RESERVATIONS);
		waitFor(() -> !activity.getUserData().inRelation && !isMine("104"));
		assertTrue(activity.getUserData().isAvailable);

		click(R.id.header_home_button);
		waitForScreen(Screen.MAIN);
		click(R.id.button_my_account);
		waitForScreen(Screen.MY_ACCOUNT);
		click(R.id.my_account_history);
		waitForScreen(Screen.HISTORY);
		waitFor(() -> findRow(HOTEL) != null);
	}

	/**
	 * Long press on the centre button, name and phone (empty phone refused) → a ride in
	 * relation. In relation, a long press only says so: it does not also ask to go unavailable.
	 */
	@Test
	public void streetClientGetsARideWithTheDriverInRelation() {
		streetClientForm();

		type(R.id.reservation_by_provider_name, "Adjoua");
		click(R.id.reservation_by_provider_validate);
		answer(dialogSaying("Veuillez renseigner le num\u00e9ro de telephone"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Screen.RESERVATION_BY_PROVIDER, screen());

		typeInto(R.id.reservation_by_provider_phone, "0708090807");
		click(R.id.reservation_by_provider_validate);
		dialogSaying("Reservation créée avec succès");
		waitForScreen(Screen.MY_RESERVATIONS);
		waitFor(() -> activity.getUserData().inRelation && "waiting".equals(activity.getUserData().relationStatus)
				&& "waiting".equals(status("105")));
		ReservationData street = activity.getReservationData("105");
		assertEquals("Adjoua", street.contactName);
		assertEquals("0708090807", street.contactPhone);
		assertEquals("105", activity.getUserData().currentResa);

		click(R.id.header_home_button);
		waitForScreen(Screen.MAIN);
		settle();
		List<String> sent = new CopyOnWriteArrayList<String>();
		VolleySingleton.getInstance(activity).getRequestQueue().addRequestFinishedListener(request -> sent.add(request.getUrl()));
		longPress(view(R.id.button_disconnect));
		dialogSaying("Vous êtes déjà en realtion . Impossible d'entrer une nouvelle course");
		settle();
		assertEquals(Collections.emptyList(), sent);
	}

	/** Without any fix the stand-in refuses the street client: its message shows, no success. */
	@Test
	public void streetClientWithoutAFixIsRefusedWithTheServersMessage() {
		noFix();
		streetClientForm();
		typeInto(R.id.reservation_by_provider_phone, "0708090807");
		click(R.id.reservation_by_provider_validate);
		dialogSaying("Position inconnue : impossible de créer la course.");
		settle();
		assertNull(findDialog("Reservation créée avec succès"));
		assertFalse(activity.getUserData().inRelation);
	}

	/**
	 * Without any fix: the confirmed reservation offers no approach, in the list and in the detail,
	 * and the detail's navigation starts where the maps app finds the device; the client waiting
	 * after an approach made elsewhere brings no notice; the ride on board is paid and closed.
	 */
	@Test
	public void withoutAnyFixTheRideGoesOnAndIsClosed() throws Exception {
		noFix();
		availableOnMain();
		openMine(HOTEL);
		tapAction(HOTEL);
		waitFor(() -> "confirmed".equals(status("104")) && findRow(HOTEL) != null
				&& string(R.string.reservation_state_approach_short_NONE).equals(action(HOTEL).getText().toString()));
		assertEquals(View.GONE, action(HOTEL).getVisibility());

		click(row(HOTEL).findViewById(R.id.resa_detail_button));
		View detail = fragmentView(Screen.RESERVATION_DETAIL);
		Button approach = (Button) detail.findViewById(R.id.resa_action_button);
		assertEquals(string(R.string.reservation_state_approach_short_NONE), approach.getText().toString());
		assertFalse(approach.isEnabled());
		assertTrue(detail.findViewById(R.id.resa_detail_end_address_textview).performClick());
		answerNavigation(AlertDialog.BUTTON_POSITIVE);
		assertEquals("http://maps.google.com/maps?daddr=5.295,-4.005", shadowOf(activity).getNextStartedActivity().getDataString());

		activity.onBackPressed();
		waitForScreen(Screen.MY_RESERVATIONS);
		forgetStartedActivities();
		post("linkRelation/providerResaApproach", "userId", activity.getUserData().userId.toString(),
				"appkey", activity.getUserData().appKey, "resaId", "104");
		// The state button asks the stand-in, whose answer brings the relation set up meanwhile.
		click(R.id.title_state_button);
		waitFor(() -> "waiting".equals(activity.getUserData().relationStatus) && "104".equals(activity.getUserData().currentResa));
		refreshLists();
		waitFor(() -> "waiting".equals(status("104")) && findRow(HOTEL) != null);
		settle();
		assertNull(nextStartedActivity());
		assertTrue(activity.getUserData().valid);

		click(R.id.title_state_button);
		waitFor(() -> "onboard".equals(activity.getUserData().relationStatus));
		loadJourneyToPayment();
		payCashToClose();
		click(R.id.close_validate_button);
		dialogSaying(string(R.string.reservation_closed_text));
		waitFor(() -> !activity.getUserData().inRelation && !isMine("104"));
	}

	/** The detail of the ride on board turns it into a free trip, once. */
	@Test
	public void detailTurnsTheRideOnBoardIntoAFreeTrip() {
		onboard104();
		settle();
		click(row(HOTEL).findViewById(R.id.resa_detail_button));
		waitForScreen(Screen.RESERVATION_DETAIL);
		Button free = view(R.id.resa_action_button);
		assertEquals(string(R.string.free_trip_text), free.getText().toString());

		click(R.id.resa_action_button);
		dialogSaying("Vous êtes passé en course libre");
		waitFor(() -> {
			ReservationData r = activity.getReservationData("104");
			return r != null && "freetrip".equals(r.ismanage) && screen() == Screen.RESERVATION_DETAIL
					&& string(R.string.free_trip_done_text).equals(text(R.id.resa_action_button));
		});
		assertFalse(view(R.id.resa_action_button).isEnabled());
	}

	/** The waiting client's pick-up beyond coverage_radius brings the "on board" notice, once. */
	@Test
	public void farFromTheWaitingClientTheListGivesTheOnBoardNotice() {
		availableOnMain();
		openMine(HOTEL);
		confirmFromList(HOTEL, "104");
		approach(HOTEL);
		waitFor(() -> "104".equals(activity.getUserData().currentResa));
		forgetStartedActivities();

		refreshLists();
		waitFor(() -> "waiting".equals(status("104")) && findRow(HOTEL) != null);
		assertNull(nextStartedActivity());

		giveFix(FAR_LAT, LNG);
		refreshLists();
		Intent[] notice = new Intent[1];
		waitFor(() -> (notice[0] = nextStartedActivity()) != null);
		assertEquals(NOTICE, notice[0].getStringExtra("message"));
		assertEquals(IzicabActivity.class.getName(), notice[0].getComponent().getClassName());

		// Redrawn, the list gives it no more.
		refreshLists();
		click(R.id.my_reservations_mode_button);
		click(R.id.my_reservations_mode_button);
		waitFor(() -> findRow(HOTEL) != null);
		settle();
		assertNull(nextStartedActivity());
	}

	/** Available on main, a long press on the centre button opens the street client's form. */
	private void streetClientForm() {
		availableOnMain();
		settle();
		longPress(view(R.id.button_disconnect));
		waitForScreen(Screen.RESERVATION_BY_PROVIDER);
	}

	/** A press held past the long-press time, then released. */
	private void longPress(View v) {
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100));
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		idle();
	}
}
