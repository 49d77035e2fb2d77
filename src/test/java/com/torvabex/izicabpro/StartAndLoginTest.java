/*
 * Each test drives IzicabActivity under Robolectric: it starts the activity, acts on its views or
 * on the shadowed connectivity and telephony services, and then checks the screen, the dialogs,
 * the global preferences and the user data. A change of network is only heard once the telephony
 * service state is in service, so the tests that toggle the network set that state first. Two
 * helpers read dialogs. message(text) checks the newest message dialog, and shownWaitDialog(text)
 * finds a progress dialog among all dialogs shown so far, including ones already dismissed.
 */
package com.torvabex.izicabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.torvabex.izicabpro.gui.ScreenState.Screen;
import com.torvabex.izicabpro.model.Connection;
import com.torvabex.izicabpro.model.Settings;
import com.torvabex.izicabpro.model.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collection;

import booking.BookingServer;

/** Start, log in and forgotten password. */
public class StartAndLoginTest extends DriverAppTestBase {

	@Test
	public void startLooksTheServiceUpBehindAWaitDialogAndShowsLoggedOut() {
		start();
		// The wait dialog is searched among every dialog ever shown, so it can still be found
		// after the lookup's answer closed it.
		ProgressDialog wait = shownWaitDialog(string(R.string.wait_connection_text));
		assertFalse("the wait dialog is gone once the lookup answered", wait.isShowing());
		// A successful lookup stores the server's base URL in the global preferences under
		// serviceURL.
		assertEquals(server.baseUrl(), RuntimeEnvironment.getApplication()
				.getSharedPreferences("global_preferences", Context.MODE_PRIVATE).getString("serviceURL", null));
		assertEquals(Screen.LOGGED_OUT, screen());
		assertEquals(View.VISIBLE, view(R.id.logged_out_login).getVisibility());
		assertEquals(View.GONE, view(R.id.no_connection_textview).getVisibility());
	}

	/** Without data the start looks nothing up; the banner and the lookup follow the connection. */
	@Test
	public void noConnectionBannerAndLookupFollowTheConnection() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo data = cm.getActiveNetworkInfo();
		// The active network is cleared before the activity is built, so the start sees no data;
		// the original info is kept in data to restore it later.
		shadowOf(cm).setActiveNetworkInfo(null);
		controller = Robolectric.buildActivity(IzicabActivity.class).setup();
		activity = controller.get();
		// setup() runs create, start and resume, and idle() then runs the work they posted before
		// the screen is read.
		idle();
		assertEquals(Screen.LOGGED_OUT, screen());
		assertEquals(View.VISIBLE, view(R.id.no_connection_textview).getVisibility());
		assertFalse(activity.getServer().hasServiceURL());

		// The telephony service state is what lets the connection report its changes.
		ServiceState inService = new ServiceState();
		inService.setState(ServiceState.STATE_IN_SERVICE);
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(inService);

		// Restoring the saved network info is heard as a new connection, which runs the lookup
		// again and shows the wait dialog a second time.
		shadowOf(cm).setActiveNetworkInfo(data);
		waitFor(() -> activity.getServer().hasServiceURL() && view(R.id.no_connection_textview).getVisibility() == View.GONE);
		shownWaitDialog(string(R.string.wait_connection_text));

		// Losing data again brings the banner back without any other action.
		shadowOf(cm).setActiveNetworkInfo(null);
		waitFor(() -> view(R.id.no_connection_textview).getVisibility() == View.VISIBLE);
	}

	/**
	 * An unreachable lookup is reported and the wait dialog goes; the service URL that an earlier
	 * lookup stored stays. The next connection looks it up again.
	 */
	@Test
	public void aFailedLookupIsReportedAndRetriedWhenTheConnectionReturns() throws Exception {
		// The port is kept so that a new server can be started later on the same address that
		// stays stored.
		int port = server.port();
		server.stop();
		SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("global_preferences", Context.MODE_PRIVATE);
		// This URL stands for one stored by an earlier run; the failed lookup must leave it in the
		// preferences even though hasServiceURL() stays false.
		preferences.edit().putString("serviceURL", server.baseUrl()).commit();
		controller = Robolectric.buildActivity(IzicabActivity.class).setup();
		activity = controller.get();
		// The network error text is followed by ": " and the failure's own detail, so only the
		// prefix is compared.
		assertTrue(message().startsWith(string(R.string.error_network) + ": "));
		assertFalse(shownWaitDialog(string(R.string.wait_connection_text)).isShowing());
		assertEquals(server.baseUrl(), preferences.getString("serviceURL", null));
		assertEquals(Screen.LOGGED_OUT, screen());
		assertFalse(activity.getServer().hasServiceURL());
		// The error dialog is closed before the connection is toggled again.
		press(AlertDialog.BUTTON_POSITIVE);

		server = BookingServer.start(port, BookingServer.DEFAULT_SEED);
		ServiceState inService = new ServiceState();
		inService.setState(ServiceState.STATE_IN_SERVICE);
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(inService);
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo data = cm.getActiveNetworkInfo();
		// The network goes off and then back on to produce a connection change. Waiting for the
		// banner first makes sure the loss was seen before the return.
		shadowOf(cm).setActiveNetworkInfo(null);
		waitFor(() -> view(R.id.no_connection_textview).getVisibility() == View.VISIBLE);
		shadowOf(cm).setActiveNetworkInfo(data);
		waitFor(() -> activity.getServer().hasServiceURL());
	}

	/** Destroyed, as on a rotation, the activity is no longer a listener of the app-wide models. */
	@Test
	public void aDestroyedActivityNoLongerListensToTheAppWideModels() throws Exception {
		start();
		IzicabActivity destroyed = activity;
		controller.pause().stop().destroy();
		controller = null;
		// Each of the three app-wide models is checked for the destroyed activity.
		for (Object model : new Object[] { UserData.getInstance(destroyed), Settings.getInstance(destroyed), Connection.getInstance() }) {
			// The private listeners field is read by reflection. It must hold a Collection, and
			// the model's simple name labels a failing assertion.
			Field listeners = model.getClass().getDeclaredField("listeners");
			listeners.setAccessible(true);
			assertFalse(model.getClass().getSimpleName(), ((Collection<?>) listeners.get(model)).contains(destroyed));
		}
	}

	@Test
	public void loginOfAnAvailableDriverLandsOnMainWithTheReservations() {
		start();
		click(R.id.logged_out_login);
		assertEquals(Screen.LOGIN, screen());
		type(R.id.edittext_login_telephone, PHONE_2);
		type(R.id.edittext_login_password, PASSWORD_2);
		click(R.id.button_login_validate);
		// Login answers asynchronously, so the test waits until the user data is valid and the
		// available reservations have arrived.
		waitFor(() -> activity.getUserData().valid && activity.getReservationsData().reservationsAvailable.size() > 0);
		waitForScreen(Screen.MAIN);
		// The seeded server gives the driver with PHONE_2 the id 2.
		assertEquals(Long.valueOf(2), activity.getUserData().userId);
		assertNotNull(activity.getUserData().appKey);
		// Main's counters: the three unclaimed reservations of the seed, none of his own.
		waitFor(() -> "3".equals(text(R.id.indicator_available_reservation_count)));
		assertEquals("0", text(R.id.indicator_my_reservation_count));
	}

	@Test
	public void loginOfAnUnavailableDriverLandsOnDisconnected() {
		// The default login uses PHONE, whom the seed makes driver 1 and not available, so he
		// lands on the disconnected screen while still receiving the available list.
		startLoggedIn();
		waitForScreen(Screen.DISCONNECTED);
		assertEquals(Long.valueOf(1), activity.getUserData().userId);
		assertFalse(activity.getUserData().isAvailable);
		assertTrue(activity.getReservationsData().reservationsAvailable.size() > 0);
	}

	@Test
	public void wrongPasswordShowsTheServersTextAndNoDataShowsNoDataConnection() {
		start();
		click(R.id.logged_out_login);
		type(R.id.edittext_login_telephone, PHONE);
		// The server rejects this password, and its own message text is shown as it came.
		type(R.id.edittext_login_password, "chauffeur9");
		click(R.id.button_login_validate);
		assertEquals("Téléphone ou mot de passe incorrect.", message());
		assertEquals(Screen.LOGIN, screen());
		assertNull(activity.getUserData().userId);
		press(AlertDialog.BUTTON_POSITIVE);

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the login is refused with the no-data text and userId stays
		// null.
		shadowOf(cm).setActiveNetworkInfo(null);
		// The phone field keeps the value typed before, so only the password is typed again.
		type(R.id.edittext_login_password, PASSWORD);
		click(R.id.button_login_validate);
		assertEquals(string(R.string.error_no_data_connection), message());
		assertEquals(Screen.LOGIN, screen());
		assertNull(activity.getUserData().userId);
	}

	@Test
	public void forgottenPasswordChecksTheEmailThenSendsTheRequest() {
		start();
		click(R.id.logged_out_login);
		type(R.id.edittext_login_telephone, PHONE);
		click(R.id.button_login_lost_password);
		AlertDialog form = message(string(R.string.forgotten_password_text));
		assertEquals(PHONE, ((EditText) form.findViewById(R.id.forgotten_password_telephone_editText)).getText().toString());
		((EditText) form.findViewById(R.id.forgotten_password_email_editText)).setText("awa.kone.example.com");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(string(R.string.forgotten_password_bad_email_text), message());
		press(AlertDialog.BUTTON_POSITIVE);

		click(R.id.button_login_lost_password);
		form = message(string(R.string.forgotten_password_text));
		((EditText) form.findViewById(R.id.forgotten_password_email_editText)).setText("awa.kone@example.com");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(string(R.string.forgotten_password_success_text), message());
		// After a valid address both the success message and the wait dialog were shown, and the
		// screen stays on login.
		shownWaitDialog(string(R.string.wait_forgotten_password));
		assertEquals(Screen.LOGIN, screen());
	}

	// ---------------------------------------------------------------- helpers

	/** Waits for a shown dialog with this message. */
	private AlertDialog message(String text) {
		// The newest message dialog is taken, and its message is read through its shadow.
		AlertDialog d = newestMessageDialog();
		assertEquals(text, shadowOf(d).getMessage().toString());
		return d;
	}

	/** A wait dialog that was shown with this message. */
	private ProgressDialog shownWaitDialog(String text) {
		// Dialogs are checked in the order they were shown. String.valueOf turns a null message
		// into "null", so the comparison fails instead of throwing.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && text.equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage())))
				return (ProgressDialog) d;
		// No matching progress dialog fails the test with the text that was expected.
		throw new AssertionError("no wait dialog \"" + text + "\"");
	}
}
