package com.torvabex.izicabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.volley.RequestQueue;
import com.torvabex.util.net.VolleySingleton;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvabex.izicabpro.gui.ScreenState.Screen;
import com.torvabex.izicabpro.model.Connection;
import com.torvabex.izicabpro.model.PrivateUserData;
import com.torvabex.izicabpro.model.Settings;
import com.torvabex.izicabpro.model.UserData;
import com.torvabex.izicabpro.server.IzicabServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Jobs 3 (restore a stored session) and 5 (log out), with what the stored user data keeps. */
public class SessionTest extends DriverAppTestBase {

	/** Driver 2 of the seed: available, so he lands on the main screen. */
	private static final String PHONE_2 = "0705060708";
	private static final String PASSWORD_2 = "chauffeur2";

	@Test
	public void aStoredSessionIsCheckedWithThePushTokenAndLandsWithoutTyping() {
		start();
		String token = register();
		startLoggedInAs(PHONE, PASSWORD);
		waitForScreen(Screen.DISCONNECTED);
		assertEquals(token, activity.getUserData().token);

		registrationStarted();
		restart();
		assertFalse("the stored token spares a new registration", registrationStarted());
		waitFor(() -> activity.getUserData().valid && activity.getReservationsData().reservationsMine.size() > 0);
		settle();
		waitForScreen(Screen.DISCONNECTED);
		assertEquals(Long.valueOf(1), activity.getUserData().userId);
		assertEquals(token, activity.getUserData().token);
	}

	/** A session stored before the push registration came cannot be checked: the driver is told. */
	@Test
	public void aStoredSessionWithoutTokenIsNotChecked() {
		startLoggedInAs(PHONE, PASSWORD);
		assertNull(activity.getUserData().token);

		restart();
		assertEquals(string(R.string.error_missing_GCM_registration_id), message());
		assertEquals(Screen.LOGGED_OUT, screen());
		assertFalse(activity.getUserData().valid);
	}

	/**
	 * A long horizontal swipe logs out; a shorter one does not. The stored user data loses the
	 * session but keeps the phone and the push token, so a restart shows the logged-out screen
	 * and the login screen offers the phone again.
	 */
	@Test
	public void aLongSwipeOnMainLogsOutAndKeepsOnlyPhoneAndToken() throws Exception {
		start();
		String token = register();
		startLoggedInAs(PHONE_2, PASSWORD_2);
		settle();
		waitForScreen(Screen.MAIN);

		float dp = activity.getResources().getDisplayMetrics().density;
		swipe(150 * dp);
		idle();
		assertEquals(Screen.MAIN, screen());
		assertNotNull(activity.getUserData().userId);

		swipe(-250 * dp);
		waitForScreen(Screen.LOGGED_OUT);
		assertNull(activity.getUserData().userId);
		assertNull(activity.getUserData().appKey);
		assertFalse(activity.getUserData().valid);

		String stored = RuntimeEnvironment.getApplication().getSharedPreferences("global_preferences", Context.MODE_PRIVATE)
				.getString("userData", null);
		JsonObject raw = JsonParser.parseString(stored).getAsJsonObject();
		assertFalse(raw.has("userId"));
		assertFalse(raw.has("appKey"));
		assertEquals(PHONE_2, raw.get("phone").getAsString());
		assertEquals(token, raw.get("token").getAsString());

		restart();
		idle();
		assertEquals(Screen.LOGGED_OUT, screen());
		assertNull(activity.getUserData().userId);
		assertEquals(token, activity.getUserData().token);
		click(R.id.logged_out_login);
		assertEquals(PHONE_2, text(R.id.edittext_login_telephone));
	}

	/** Logging in elsewhere replaces the appkey: the next call answers session, which logs out after its message. */
	@Test
	public void aSessionAnswerLogsOutAfterItsMessage() throws Exception {
		startLoggedIn();
		settle();
		assertEquals(Screen.DISCONNECTED, screen());
		JsonObject other = post("auth/log", "login", PHONE, "password", PASSWORD, "userType", "provider");
		String appkey = other.getAsJsonObject("data").get("appkey").getAsString();
		assertNotEquals(appkey, activity.getUserData().appKey);

		click(R.id.disco_connection);
		assertEquals(string(R.string.error_session_text), message());
		assertEquals(Screen.DISCONNECTED, screen());
		assertNotNull(activity.getUserData().userId);
		press(AlertDialog.BUTTON_POSITIVE);
		waitForScreen(Screen.LOGGED_OUT);
		assertNull(activity.getUserData().userId);

		JsonObject state = post("auth/checkUserActivated", "userId", "1", "appkey", appkey).getAsJsonObject("data");
		assertFalse("the refused call changed nothing", state.get("isAvailable").getAsBoolean());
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

	private void startLoggedInAs(String phone, String password) {
		if (activity == null)
			start();
		click(R.id.logged_out_login);
		type(R.id.edittext_login_telephone, phone);
		type(R.id.edittext_login_password, password);
		click(R.id.button_login_validate);
		waitFor(() -> activity.getUserData().valid && activity.getReservationsData().reservationsAvailable.size() > 0);
	}

	/** Runs the registration that the push stand-in started; returns the registration id. */
	private String register() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (intent.hasExtra("registration_id"))
				break;
		assertNotNull("no push registration was started", intent);
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
		assertNotNull(GCMIntentService.regId);
		return GCMIntentService.regId;
	}

	/** Whether a push registration was started since the last look. */
	private boolean registrationStarted() {
		boolean started = false;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			started |= intent.hasExtra("registration_id");
		return started;
	}

	/** Ends the activity and its process-wide state, keeping the stored preferences, and starts it again. */
	private void restart() {
		controller.pause().stop().destroy();
		try {
			for (Class<?> c : new Class<?>[] { IzicabServer.class, UserData.class, Settings.class, Connection.class,
					PrivateUserData.class }) {
				java.lang.reflect.Field f = c.getDeclaredField("instance");
				f.setAccessible(true);
				f.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		GCMIntentService.regId = null;
		GCMIntentService.registered = false;
		ShadowDialog.reset();
		controller = Robolectric.buildActivity(IzicabActivity.class).setup();
		activity = controller.get();
		waitFor(() -> activity.getServer().hasServiceURL());
	}

	private void swipe(float distance) {
		View v = view(R.id.swipe_view);
		long t = SystemClock.uptimeMillis();
		float x = distance > 0 ? 10 : 10 - distance;
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x + distance, 60, 0);
		v.dispatchTouchEvent(down);
		v.dispatchTouchEvent(up);
	}

	/** The newest plain dialog (not a wait dialog) once it shows. */
	private AlertDialog newestMessageDialog() {
		AlertDialog[] found = new AlertDialog[1];
		waitFor(() -> {
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			for (int i = shown.size() - 1; i >= 0; i--) {
				Dialog d = shown.get(i);
				if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
					found[0] = (AlertDialog) d;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	private String message() {
		return shadowOf(newestMessageDialog()).getMessage().toString();
	}

	private void press(int whichButton) {
		assertTrue(newestMessageDialog().getButton(whichButton).performClick());
		idle();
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
