package com.torvabex.izicabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.torvabex.izicabpro.gui.ScreenState.Screen;

import org.junit.Test;

public class StartAndLoginTest extends DriverAppTestBase {

	@Test
	public void startLooksTheServiceUpAndShowsLoggedOut() {
		start();
		assertTrue(activity.getServer().hasServiceURL());
		assertEquals(Screen.LOGGED_OUT, screen());
		assertEquals(View.VISIBLE, view(R.id.logged_out_login).getVisibility());
	}

	@Test
	public void loginLandsOnDisconnectedWithReservations() {
		startLoggedIn();
		waitForScreen(Screen.DISCONNECTED);
		assertTrue(activity.getReservationsData().reservationsAvailable.size() > 0);
	}
}
