package com.torvabex.izicabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.torvabex.izicabpro.gui.ScreenHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void startShowsLoggedOut() {
		IzicabActivity a = Robolectric.buildActivity(IzicabActivity.class).setup().get();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		View b = a.findViewById(R.id.logged_out_login);
		assertNotNull(b);
		assertEquals(com.torvabex.izicabpro.gui.ScreenState.Screen.LOGGED_OUT, a.getScreenHandler().getScreen());
	}
}
