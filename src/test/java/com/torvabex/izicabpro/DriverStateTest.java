package com.torvabex.izicabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.android.volley.RequestQueue;
import com.torvabex.util.net.VolleySingleton;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvabex.izicabpro.gui.ScreenState.Screen;
import com.torvabex.izicabpro.gui.fragments.FragmentDisconnected;
import com.torvabex.izicabpro.gui.fragments.FragmentMain;
import com.torvabex.izicabpro.gui.fragments.FragmentMyAccount;
import com.torvabex.izicabpro.gui.fragments.FragmentMyReservationsHistory;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Jobs 6 (go available / unavailable), 7 (periodic refresh) and 27 (back and home). */
public class DriverStateTest extends DriverAppTestBase {

	/** Driver 2 of the seed: available, so he lands on the main screen. */
	private static final String PHONE_2 = "0705060708";
	private static final String PASSWORD_2 = "chauffeur2";

	@Test
	public void theThreeStateButtonsToggleAvailability() throws Exception {
		startLoggedIn();
		settle();
		assertEquals(Screen.DISCONNECTED, screen());
		assertFalse(availableOnServer());

		click(R.id.disco_connection);
		settle();
		waitForScreen(Screen.MAIN);
		assertTrue(activity.getUserData().isAvailable);
		assertTrue(availableOnServer());

		click(R.id.button_my_reservations);
		settle();
		waitForScreen(Screen.MY_RESERVATIONS);
		assertEquals(string(R.string.state_disconnection), text(R.id.title_state_button));
		click(R.id.title_state_button);
		settle();
		waitForScreen(Screen.DISCONNECTED);
		assertFalse(activity.getUserData().isAvailable);
		assertFalse(availableOnServer());
		assertEquals(string(R.string.state_connection), text(R.id.title_state_button));

		click(R.id.disco_connection);
		settle();
		waitForScreen(Screen.MAIN);
		assertEquals(string(R.string.state_disconnection), text(R.id.title_state_button));
		click(R.id.button_disconnect);
		settle();
		waitForScreen(Screen.DISCONNECTED);
		assertFalse(availableOnServer());
	}

	/**
	 * Leaving the app and coming back starts the refresh timer, which fires at once: the stand-in
	 * gets the new position, the app gets the relation that was set up meanwhile on the server and
	 * the client's data, with the distance worked out from that position.
	 */
	@Test
	public void theRefreshTimerSendsThePositionAndBringsStateAndClient() throws Exception {
		startLoggedIn();
		settle();
		assertEquals(Screen.DISCONNECTED, screen());
		String userId = activity.getUserData().userId.toString(), appkey = activity.getUserData().appKey;
		// Meanwhile on the server: reservation 104 is confirmed and the driver on his way to it.
		post("reservation/reservationConfirmed", "userId", userId, "appkey", appkey, "resaId", "104");
		post("linkRelation/providerResaApproach", "userId", userId, "appkey", appkey, "resaId", "104");
		assertFalse(activity.getUserData().inRelation);

		// The driver drives to the pick-up point with the app in the background.
		controller.pause().stop();
		giveFix(5.3390, -4.0160);
		controller.start().resume();
		waitFor(() -> activity.getUserData().inRelation && activity.getPrivateUserData().address != null);

		assertEquals("waiting", activity.getUserData().relationStatus);
		assertEquals("104", activity.getUserData().currentResa);
		assertEquals("Hôtel Ivoire, Cocody", activity.getPrivateUserData().address);
		assertEquals(0.0, activity.getPrivateUserData().distance, 0.0);
		waitForScreen(Screen.MAIN);
		assertEquals(string(R.string.state_client_on_board), text(R.id.title_state_button));
	}

	@Test
	public void backPopsAScreenAndHomeLeadsToMain() {
		start();
		click(R.id.logged_out_login);
		type(R.id.edittext_login_telephone, PHONE_2);
		type(R.id.edittext_login_password, PASSWORD_2);
		click(R.id.button_login_validate);
		waitFor(() -> activity.getUserData().valid);
		settle();
		waitForScreen(Screen.MAIN);

		click(R.id.button_my_account);
		waitForScreen(Screen.MY_ACCOUNT);
		click(R.id.my_account_history);
		settle();
		waitForScreen(Screen.HISTORY);
		assertTrue(shown() instanceof FragmentMyReservationsHistory);
		activity.onBackPressed();
		waitForScreen(Screen.MY_ACCOUNT);
		assertTrue(shown() instanceof FragmentMyAccount);
		assertEquals(string(R.string.my_account_title), text(R.id.screen_small_title));
		activity.onBackPressed();
		waitForScreen(Screen.MAIN);
		assertTrue(shown() instanceof FragmentMain);

		click(R.id.button_my_reservations);
		settle();
		waitForScreen(Screen.MY_RESERVATIONS);
		click(R.id.header_home_button);
		waitForScreen(Screen.MAIN);
		assertTrue(shown() instanceof FragmentMain);

		// Back cannot leave the disconnected screen.
		click(R.id.button_disconnect);
		settle();
		waitForScreen(Screen.DISCONNECTED);
		activity.onBackPressed();
		idle();
		assertEquals(Screen.DISCONNECTED, screen());
		assertTrue(shown() instanceof FragmentDisconnected);
		assertFalse(activity.isFinishing());
	}

	// ---------------------------------------------------------------- helpers

	/** Requests sent and not yet answered, counted from the start on. */
	private final AtomicInteger pending = new AtomicInteger();

	@Override
	protected IzicabActivity start() {
		super.start();
		VolleySingleton.getInstance(activity).getRequestQueue().addRequestEventListener((request, event) -> {
			if (event == RequestQueue.RequestEvent.REQUEST_QUEUED)
				pending.incrementAndGet();
			else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED)
				pending.decrementAndGet();
		});
		return activity;
	}

	/** Waits until every request has been answered and handled, so no stale answer comes late. */
	private void settle() {
		waitFor(() -> pending.get() == 0);
	}

	private Fragment shown() {
		idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	/** The driver's availability as the stand-in holds it. */
	private boolean availableOnServer() throws IOException {
		return post("auth/checkUserActivated", "userId", activity.getUserData().userId.toString(), "appkey",
				activity.getUserData().appKey).getAsJsonObject("data").get("isAvailable").getAsBoolean();
	}

	/** A call to the stand-in from outside the app, e.g. the same driver on another phone. */
	private JsonObject post(String service, String... keyValues) throws IOException {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2)
			body.append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(keyValues[i + 1], "UTF-8")).append('&');
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + service).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			JsonObject reply = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			assertEquals("ok", reply.get("status").getAsString());
			return reply;
		}
	}
}
