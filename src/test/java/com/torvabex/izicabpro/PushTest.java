/*
 * Feeds push payloads through the GCM broadcast receiver and the intent service it starts, then
 * checks how the app reacts in the foreground and in the background. setForeground fakes the
 * process list that the shadowed ActivityManager reports, and each test sets it before pushing. A
 * foreground push starts the activity with a playSound extra; a background push posts a
 * notification instead. In both cases the test hands the resulting intent to the activity through
 * controller.newIntent and inspects the newest dialog.
 */
package com.torvabex.izicabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.torvabex.izicabpro.gui.ScreenState.Screen;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** Push messages through GCMIntentService. */
public class PushTest extends DriverAppTestBase {

	/** In the foreground a "mer" push opens the activity, which plays the info sound and offers my reservations. */
	@Test
	public void aMerPushInTheForegroundOffersMyReservations() throws Exception {
		startLoggedInAs(PHONE_2, PASSWORD_2);
		waitForScreen(Screen.MAIN);
		setForeground(true);

		push("mer", "Une course vous attend à Cocody.");
		// The service starts the activity from the application, so the intent is read from the
		// application's shadow, not the activity's.
		Intent opened = shadowOf(app()).getNextStartedActivity();
		assertNotNull("the activity is brought forward", opened);
		assertTrue(opened.getBooleanExtra("playSound", false));
		// Delivers the intent to the running activity the way the system would on bringing it
		// forward.
		controller.newIntent(opened);

		AlertDialog d = newestMessageDialog();
		assertEquals(string(R.string.gcm_mer_title), shadowOf(d).getTitle().toString());
		assertEquals("Une course vous attend à Cocody.", shadowOf(d).getMessage().toString());
		assertTrue(shadowOf(Assets.soundPool).wasResourcePlayed(R.raw.notif_info));
		assertEquals(string(R.string.general_yes), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForScreen(Screen.MY_RESERVATIONS);
	}

	/**
	 * In the background a push posts a notification with the info sound; tapping it, even after a
	 * newer one came, shows its own message in a plain dialog. A payload without its type shows
	 * nothing.
	 */
	@Test
	public void aPushInTheBackgroundPostsANotificationThatShowsAPlainDialog() throws Exception {
		startLoggedInAs(PHONE_2, PASSWORD_2);
		waitForScreen(Screen.MAIN);
		setForeground(false);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

		JSONObject untyped = new JSONObject().put("message", "Sans type").put("cprId", "7");
		deliver(untyped.toString());
		// A payload with no notifType posts no notification.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		push("info", "Le centre-ville est fermé ce soir.");
		push("info", "Le pont de Gaulle est rouvert.");
		assertNull("nothing is opened in the background", shadowOf(app()).getNextStartedActivity());
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(2, posted.size());
		// The order of posted notifications is not relied on, so the older one is picked by its
		// text.
		Notification n = posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Le centre") ? posted.get(0) : posted.get(1);
		assertEquals(Uri.parse("android.resource://" + app().getPackageName() + "/" + R.raw.notif_info), n.sound);
		assertEquals(Uri.parse("android.resource://com.torvabex.izicabpro/2131099651"), n.sound);
		assertEquals(string(R.string.notification_info_tile), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Le centre-ville est fermé ce soir.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Replays the intent saved in the older notification's PendingIntent. The dialog shows
		// that notification's own message, even though a newer one was posted after it.
		controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
		AlertDialog d = newestMessageDialog();
		assertEquals(string(R.string.push_message_title), shadowOf(d).getTitle().toString());
		assertEquals("Le centre-ville est fermé ce soir.", shadowOf(d).getMessage().toString());
		assertEquals("a plain message has no second button", View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Screen.MAIN, screen());
	}

	// ---------------------------------------------------------------- helpers

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private void setForeground(boolean foreground) {
		// A single fake process named after the package. IMPORTANCE_CACHED stands for the
		// background case.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = app().getPackageName();
		process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	private void push(String type, String message) throws Exception {
		deliver(new JSONObject().put("notifType", type).put("message", message).put("cprId", "7").toString());
	}

	/** A push as the system hands it to the receiver, which starts the service; the service runs here. */
	private void deliver(String payload) {
		// The broadcast action that GCMBroadcastReceiver handles, with the JSON payload in the
		// "message" extra.
		Intent received = new Intent("com.google.android.c2dm.intent.RECEIVE");
		received.putExtra("message", payload);
		new GCMBroadcastReceiver().onReceive(app(), received);
		Intent started;
		// The receiver may start other services too, so the loop skips them until it finds the one
		// with the RECEIVE action. It fails if the queue runs out first.
		do {
			started = shadowOf(app()).getNextStartedService();
			assertNotNull("the receiver started no service", started);
		} while (!"com.google.android.c2dm.intent.RECEIVE".equals(started.getAction()));
		// handleIntent runs the service's work on the test thread, so the notification or the
		// activity start exists as soon as this returns.
		Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
		idle();
	}
}
