package com.torvabex.izicabpro.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.torvabex.izicabpro.server.response.LoginResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * What a restart finds of the driver (a stored session must be checked again) and what logging
 * out clears and keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		resetInstance();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("global_preferences", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() throws Exception {
		resetInstance();
	}

	/** UserData is a singleton: forgetting it makes the next getInstance read the preferences as a start does. */
	private static void resetInstance() throws Exception {
		java.lang.reflect.Field f = UserData.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Driver 7 logged in, in relation with reservation 104, as the server's replies set him. */
	private UserData loggedInDriver() {
		UserData u = UserData.getInstance(app);
		LoginResponse login = new Gson().fromJson("{\"id\":\"7\",\"name\":\"Koffi\",\"phone\":\"0701020304\","
				+ "\"email\":\"k@example.org\",\"appkey\":\"ak7\",\"coverage_radius\":300,\"delay_in_relation\":4000,"
				+ "\"delay_no_relation\":9000,\"from\":{\"country_code\":\"CI\"}}", LoginResponse.class);
		u.setUserDataFromLoginResponse(login);
		u.token = "push-token";
		u.setStateInfo(true, true, "waiting", "cpr9", "104");
		return u;
	}

	@Test
	public void storedDriverComesBackAtStartButMustBeCheckedAgain() throws Exception {
		// Unreadable stored data is ignored: the start finds nobody.
		prefs.edit().putString("userData", "{\"userId\":").commit();
		assertNull(UserData.getInstance(app).userId);
		resetInstance();

		UserData u = loggedInDriver();
		assertTrue(u.valid);
		final List<String> heard = new ArrayList<String>();
		u.addListener(d -> heard.add(d.isAvailable + "/" + d.inRelation + "/" + d.relationStatus + "/" + d.currentResa));
		u.setStateInfo(true, false, null, null, null);
		assertEquals("[true/false/null/null]", heard.toString());
		u.setStateInfo(true, true, "onboard", "cpr9", "104");
		assertEquals("true/true/onboard/104", heard.get(1));
		u.writeUserDataToPreferences(prefs);

		resetInstance();
		UserData r = UserData.getInstance(app);
		assertEquals(Long.valueOf(7), r.userId);
		assertEquals("ak7", r.appKey);
		assertEquals("push-token", r.token);
		assertEquals("0701020304", r.phone);
		assertEquals("CI", r.countryCode);
		assertEquals(Integer.valueOf(300), r.coverage_radius);
		assertEquals(Integer.valueOf(4000), r.delay_in_relation);
		assertEquals(Integer.valueOf(9000), r.delay_no_relation);
		assertTrue(r.isAvailable);
		assertTrue(r.inRelation);
		assertEquals("onboard", r.relationStatus);
		assertEquals("cpr9", r.cprId);
		assertTrue(r.activated);
		// Not valid until auth/checkUserActivated says so.
		assertFalse(r.valid);
	}

	@Test
	public void logoutClearsTheSessionButKeepsThePushTokenAndPhone() throws Exception {
		UserData u = loggedInDriver();
		u.logout();
		assertNull(u.userId);
		assertNull(u.appKey);
		assertNull(u.name);
		assertNull(u.coverage_radius);
		assertFalse(u.activated);
		assertFalse(u.valid);
		assertFalse(u.isAvailable);
		assertFalse(u.inRelation);
		assertNull(u.relationStatus);
		assertNull(u.cprId);
		// The refresh keeps a period after logout.
		assertEquals(Integer.valueOf(5000), u.delay_in_relation);
		assertEquals(Integer.valueOf(10000), u.delay_no_relation);
		assertEquals("push-token", u.token);
		assertEquals("0701020304", u.phone);
		u.writeUserDataToPreferences(prefs);

		resetInstance();
		UserData r = UserData.getInstance(app);
		assertNull(r.userId);
		assertNull(r.appKey);
		assertFalse(r.inRelation);
		// The next login sends the same token; the login screen shows the phone.
		assertEquals("push-token", r.token);
		assertEquals("0701020304", r.phone);
	}
}
