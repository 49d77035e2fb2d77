package com.torvabex.izicabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.torvabex.izicabpro.gui.ScreenState.Screen;
import com.torvabex.izicabpro.gui.fragments.FragmentDisconnected;
import com.torvabex.izicabpro.gui.fragments.FragmentMain;
import com.torvabex.izicabpro.gui.fragments.FragmentMyAccount;
import com.torvabex.izicabpro.gui.fragments.FragmentMyReservationsHistory;

import org.junit.Test;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** Going available / unavailable, the periodic refresh, and back and home. */
public class DriverStateTest extends DriverAppTestBase {

	@Test
	public void theThreeStateButtonsToggleAvailability() throws Exception {
		startLoggedIn();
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
	 * Leaving the app stops the refresh timer; coming back starts a new one, which fires at once:
	 * the stand-in gets the new position, the app gets the relation that was set up meanwhile on
	 * the server and the client's data, with the distance worked out from that position.
	 */
	@Test
	public void theRefreshTimerSendsThePositionAndBringsStateAndClient() throws Exception {
		Set<Thread> others = timerThreads();
		startLoggedIn();
		Set<Thread> timers = timerThreads();
		timers.removeAll(others);
		assertEquals(1, timers.size());
		assertEquals(Screen.DISCONNECTED, screen());
		String userId = activity.getUserData().userId.toString(), appkey = activity.getUserData().appKey;
		// Meanwhile on the server: reservation 104 is confirmed and the driver on his way to it.
		post("reservation/reservationConfirmed", "userId", userId, "appkey", appkey, "resaId", "104");
		post("linkRelation/providerResaApproach", "userId", userId, "appkey", appkey, "resaId", "104");
		assertFalse(activity.getUserData().inRelation);

		// The driver drives to the pick-up point with the app in the background.
		controller.pause().stop();
		waitFor(() -> !timers.iterator().next().isAlive());
		giveFix(5.3390, -4.0160);
		controller.start().resume();
		Set<Thread> restarted = timerThreads();
		restarted.removeAll(others);
		assertEquals(1, restarted.size());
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
		startLoggedInAs(PHONE_2, PASSWORD_2);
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

	private Fragment shown() {
		idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	/** The live threads of java.util.Timer, which only the activity's refresh uses. */
	private static Set<Thread> timerThreads() {
		Set<Thread> timers = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-") && t.isAlive())
				timers.add(t);
		return timers;
	}

	/** The driver's availability as the stand-in holds it. */
	private boolean availableOnServer() throws IOException {
		return post("auth/checkUserActivated", "userId", activity.getUserData().userId.toString(), "appkey",
				activity.getUserData().appKey).getAsJsonObject("data").get("isAvailable").getAsBoolean();
	}
}
