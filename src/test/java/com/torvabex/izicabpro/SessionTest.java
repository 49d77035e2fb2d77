package com.torvabex.izicabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvabex.izicabpro.gui.ScreenState.Screen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Restoring a stored session and logging out, with what the stored user data keeps. */
public class SessionTest extends DriverAppTestBase {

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
		stopApp();
		ShadowDialog.reset();
		start();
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
}
