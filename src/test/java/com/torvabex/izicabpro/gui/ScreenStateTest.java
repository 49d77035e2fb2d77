package com.torvabex.izicabpro.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvabex.izicabpro.gui.ScreenState.Screen;

import org.junit.Test;

import java.util.NoSuchElementException;

/**
 * The stack that back and home navigation rest on: ScreenHandler adds main only at depth -1,
 * leaves back to the activity at depth 0 and pops to depth 0 (main) or 1 (logged-out).
 */
public class ScreenStateTest {

	@Test
	public void stackPushesEveryScreenAndBackReturnsToThePreviousOne() {
		ScreenState s = new ScreenState();
		assertEquals(-1, s.getDepth());
		assertNull(s.getScreen());
		assertNull(s.getPreviousScreen());

		s.setScreen(Screen.MAIN);
		assertEquals(0, s.getDepth());
		assertNull(s.getPreviousScreen());
		s.setScreen(Screen.MY_RESERVATIONS);
		s.setScreen(Screen.RESERVATION_DETAIL);
		// The same screen twice is two levels.
		s.setScreen(Screen.RESERVATION_DETAIL);
		assertEquals(3, s.getDepth());
		assertEquals(Screen.RESERVATION_DETAIL, s.getPreviousScreen());

		s.back();
		assertEquals(Screen.RESERVATION_DETAIL, s.getScreen());
		s.back();
		assertEquals(Screen.MY_RESERVATIONS, s.getScreen());
		assertEquals(Screen.MAIN, s.getPreviousScreen());
		s.back();
		assertEquals(Screen.MAIN, s.getScreen());
		assertEquals(0, s.getDepth());

		// The desired screen is compared with the one shown.
		s.setDesiredScreen(Screen.MAIN);
		assertFalse(s.desiredScreenNotCurrent());
		s.setDesiredScreen(Screen.NEWS);
		assertTrue(s.desiredScreenNotCurrent());

		// The root is never popped: back there fails, which is why the handler stops at depth 0.
		try {
			s.back();
			fail("back at the root");
		} catch (NoSuchElementException expected) {
		}
	}
}
