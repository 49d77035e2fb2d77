package com.torvabex.izicabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvabex.izicabpro.gui.ScreenState;
import com.torvabex.izicabpro.model.Connection;
import com.torvabex.izicabpro.model.PrivateUserData;
import com.torvabex.izicabpro.model.Settings;
import com.torvabex.izicabpro.model.UserData;
import com.torvabex.izicabpro.server.IzicabServer;
import com.torvabex.util.net.VolleySingleton;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import booking.BookingServer;

/**
 * Runs the real IzicabActivity under Robolectric against the booking-server stand-in on a free
 * port, the way the start does: lookup setting pointed at the stand-in, location permissions
 * granted, a location fix given.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DriverAppTestBase {

	/** Driver 1 of the seed: not available, reservation 104 given to him as "toconfirm". */
	protected static final String PHONE = "0701020304";
	protected static final String PASSWORD = "chauffeur1";
	/** Driver 2 of the seed: available, no reservation of his own, so he lands on the main screen. */
	protected static final String PHONE_2 = "0705060708";
	protected static final String PASSWORD_2 = "chauffeur2";
	/** The seeded driver's own position, near reservation 104's pick-up. */
	protected static final double LAT = 5.3400, LNG = -4.0150;

	protected BookingServer server;
	protected ActivityController<IzicabActivity> controller;
	protected IzicabActivity activity;

	@Before
	public void startServer() throws Exception {
		resetStatics();
		server = BookingServer.start(0, BookingServer.DEFAULT_SEED);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("com.torvabex.izicabpro.lookupUrl", server.lookupUrl());
		giveFix(LAT, LNG);
	}

	@After
	public void stopServer() {
		stopApp();
		server.stop();
	}

	/** Ends the activity and the app's process-wide state, as the end of its process does; the stored preferences stay. */
	protected void stopApp() {
		if (controller != null)
			controller.pause().stop().destroy();
		// A stopped queue sends nothing for a reply still on its way.
		queue().stop();
		resetStatics();
	}

	/** The app's singletons outlive a test in Robolectric's class loader. */
	private static void resetStatics() {
		try {
			for (Class<?> c : new Class<?>[] { IzicabServer.class, VolleySingleton.class, UserData.class,
					Settings.class, Connection.class, PrivateUserData.class }) {
				Field f = c.getDeclaredField("instance");
				f.setAccessible(true);
				f.set(null, null);
			}
			// Set by the first telephony callback, after which connection changes are delivered.
			Field f = Connection.class.getDeclaredField("initialized");
			f.setAccessible(true);
			f.setBoolean(null, false);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		IzicabServer.lookupURL = null;
		GCMIntentService.regId = null;
		GCMIntentService.registered = false;
	}

	protected void giveFix(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location l = new Location(provider);
			l.setLatitude(lat);
			l.setLongitude(lng);
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).setLastKnownLocation(provider, l);
		}
	}

	/** Takes the fix away: the providers have none, as with location off. */
	protected void noFix() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
			shadowOf(lm).setLastKnownLocation(provider, null);
	}

	/** Starts the activity and waits for the lookup to reach the stand-in. */
	protected IzicabActivity start() {
		controller = Robolectric.buildActivity(IzicabActivity.class).setup();
		activity = controller.get();
		waitFor(() -> activity.getServer().hasServiceURL());
		return activity;
	}

	/** Logs driver 1 in through the login screen and waits for his reservations. */
	protected IzicabActivity startLoggedIn() {
		startLoggedInAs(PHONE, PASSWORD);
		waitFor(() -> activity.getReservationsData().reservationsMine.size() > 0);
		return activity;
	}

	/**
	 * Starts the activity unless it runs, logs the driver in through the login screen and waits
	 * for the reservations on offer and for every reply.
	 */
	protected IzicabActivity startLoggedInAs(String phone, String password) {
		if (activity == null)
			start();
		click(R.id.logged_out_login);
		type(R.id.edittext_login_telephone, phone);
		type(R.id.edittext_login_password, password);
		click(R.id.button_login_validate);
		waitFor(() -> activity.getUserData().valid && activity.getReservationsData().reservationsAvailable.size() > 0);
		settle();
		return activity;
	}

	/** Runs the main looper until the condition holds, 10 s at most. */
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected ScreenState.Screen screen() {
		return activity.getScreenHandler().getScreen();
	}

	protected void waitForScreen(ScreenState.Screen screen) {
		waitFor(() -> screen() == screen && activity.findViewById(R.id.main_content) != null);
	}

	protected <T extends View> T view(int id) {
		idle();
		T v = activity.findViewById(id);
		assertTrue("no view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id), v != null);
		return v;
	}

	/**
	 * Taps a view once the app has no request in flight, as a driver waits for the spinner: a
	 * reply still on its way (a refresh, a list) would otherwise land after the tap's own.
	 */
	protected void click(int id) {
		settle();
		click(view(id));
	}

	protected void click(View v) {
		syncFocus();
		assertTrue(v.performClick());
		idle();
	}

	/**
	 * Robolectric's shadow answers Activity.getCurrentFocus() with a value of its own (null unless
	 * set); this hands it what the window's views hold, as the framework answers on a phone.
	 */
	protected void syncFocus() {
		shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
	}

	private static RequestQueue queue() {
		return VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
	}

	/** Waits until every request the app queued (the start's lookup too) has been answered and delivered. */
	@SuppressWarnings("unchecked")
	protected void settle() {
		try {
			Field f = RequestQueue.class.getDeclaredField("mCurrentRequests");
			f.setAccessible(true);
			Set<Request<?>> current = (Set<Request<?>>) f.get(queue());
			waitFor(() -> {
				synchronized (current) {
					return current.isEmpty();
				}
			});
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A call to the stand-in from outside the app, e.g. the same driver on another phone. */
	protected JsonObject post(String service, String... keyValues) throws IOException {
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

	protected void type(int id, String text) {
		EditText e = view(id);
		e.setText(text);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected String string(int id) {
		return activity.getString(id);
	}

	protected Fragment fragment(ScreenState.Screen screen) {
		return activity.getSupportFragmentManager().findFragmentByTag(screen.name());
	}

	/** The view of the screen's fragment, once the screen shows with it. */
	protected View fragmentView(ScreenState.Screen screen) {
		waitForScreen(screen);
		waitFor(() -> screen() == screen && fragment(screen) != null && fragment(screen).getView() != null);
		return fragment(screen).getView();
	}

	// ---------------------------------------------------------------- message dialogs (not wait dialogs)

	/**
	 * The newest showing message dialog with this text (any text for null), or null. A wait dialog
	 * is a ProgressDialog, an AlertDialog too: it is passed over.
	 */
	protected AlertDialog findDialog(String message) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
				CharSequence m = shadowOf((AlertDialog) d).getMessage();
				if (message == null || m != null && message.equals(m.toString()))
					return (AlertDialog) d;
			}
		}
		return null;
	}

	/** The showing message dialog with this text, once it shows. */
	protected AlertDialog dialogSaying(String message) {
		AlertDialog[] found = new AlertDialog[1];
		waitFor(() -> (found[0] = findDialog(message)) != null);
		return found[0];
	}

	/** The newest showing message dialog, once one shows. */
	protected AlertDialog newestMessageDialog() {
		return dialogSaying(null);
	}

	/** The newest message dialog's text. */
	protected String message() {
		return shadowOf(newestMessageDialog()).getMessage().toString();
	}

	/** Presses a button of the newest message dialog. */
	protected void press(int whichButton) {
		answer(newestMessageDialog(), whichButton);
	}

	protected void answer(AlertDialog dialog, int whichButton) {
		syncFocus();
		assertTrue(dialog.getButton(whichButton).performClick());
		idle();
	}
}
