package com.torvabex.izicabpro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;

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
	public void stopServer() throws Exception {
		if (controller != null)
			controller.pause().stop().destroy();
		// Timers that the activity started stay alive; a stopped queue sends nothing for them.
		VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().stop();
		server.stop();
		resetStatics();
	}

	/** The app's singletons outlive a test in Robolectric's class loader. */
	private static void resetStatics() throws Exception {
		for (Class<?> c : new Class<?>[] { IzicabServer.class, VolleySingleton.class, UserData.class,
				Settings.class, Connection.class, PrivateUserData.class }) {
			java.lang.reflect.Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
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

	/** Starts the activity and waits for the lookup to reach the stand-in. */
	protected IzicabActivity start() {
		controller = Robolectric.buildActivity(IzicabActivity.class).setup();
		activity = controller.get();
		waitFor(() -> activity.getServer().hasServiceURL());
		return activity;
	}

	/** Logs driver 1 in through the login screen and waits for his reservations. */
	protected IzicabActivity startLoggedIn() {
		start();
		click(R.id.logged_out_login);
		type(R.id.edittext_login_telephone, PHONE);
		type(R.id.edittext_login_password, PASSWORD);
		click(R.id.button_login_validate);
		waitFor(() -> activity.getUserData().valid && activity.getReservationsData().reservationsMine.size() > 0);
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

	protected void click(int id) {
		assertTrue(view(id).performClick());
		idle();
	}

	protected void type(int id, String text) {
		EditText e = view(id);
		e.setText(text);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected String string(int id) {
		return activity.getString(id);
	}

	/** The newest dialog, once it shows. */
	protected AlertDialog dialog() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** Presses a button of the newest dialog and forgets the dialog. */
	protected void answer(int whichButton) {
		AlertDialog d = dialog();
		d.getButton(whichButton).performClick();
		ShadowAlertDialog.reset();
		idle();
	}
}
