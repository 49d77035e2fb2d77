package com.torvabex.izicabpro.gui;

import com.torvabex.util.Log;

import java.util.LinkedList;

/**
 * Represents the current state of the screen display.
 */
public class ScreenState {

	/**
	 * Tag for debug logging, built from the class's toString(), so it carries the "class " prefix
	 * and the full package name.
	 */
	private static final String TAG = ScreenState.class.toString();

	public enum Screen {
		MAIN,
		LOGIN,
		LOGGED_OUT,
		DISCONNECTED,
		REGISTER,
		REGISTER_ACTIVATION,
		MAP,
		NEWS,
		NEWS_DETAIL,
		MY_RESERVATIONS,
		MY_ACCOUNT,
		MY_ACCOUNT_VEHICLE,
		MY_ACCOUNT_PREFERENCES,
		CARDS,
		CARDS_DETAIL,
		CARD_NEW,
		CARD_NEW_FIRST,
		ALERTS,
		RESERVATION,
		RESERVATION_DETAIL,
		RESERVATION_THIRD_PARTY,
		RESERVATION_OPTIONS,
		RESERVATION_RECAP,
		RESERVATION_BILL,
		PAYMENT,
		HOWTO,
		CONDITIONS,
		PRICING,
		PAYMENT_CARDS,
		GEOCOMPLETE,
		TUTORIAL,
		HISTORY,
		CLOSE,
		CLOSEPAYMENT,
		RESERVATION_BY_PROVIDER
	}

	/**
	 * Both start null until the first setScreen/setDesiredScreen. desiredScreenNotCurrent compares
	 * them with !=, which is exact for enum constants.
	 */
	private Screen currentScreen, desiredScreen;
	private LinkedList<Screen> screenStack;
	private boolean navigationDrawerVisible;


	public ScreenState() {
		currentScreen = null;
		desiredScreen = null;
		screenStack = new LinkedList<Screen>();
		navigationDrawerVisible = false;
	}

	public Screen getScreen() {
		return currentScreen;
	}

	/**
	 * The stack head (index 0) is the current screen, so index 1 is the one shown just before it.
	 * With fewer than two entries there is none and null is returned.
	 */
	public Screen getPreviousScreen(){
		return screenStack.size() > 1 ? screenStack.get(1) : null;
	}

	/**
	 * Every call pushes, even when the same screen is set twice in a row, so each call adds one
	 * level that back() must pop.
	 */
	public void setScreen(Screen screen) {
		this.currentScreen = screen;
		this.screenStack.push(screen);
	}

	/**
	 * Registers the desired screen
	 *
	 * @param screen desired screen
	 */
	public void setDesiredScreen(Screen screen) {
		this.desiredScreen = screen;
	}

	/**
	 * Returns the desired screen, e.g. the next screen to display
	 *
	 * @return desired screen
	 */
	public Screen getDesiredScreen() {
		return desiredScreen;
	}

	/**
	 * Returns true if the desired screen is not the current displayed screen
	 *
	 * @return true if the desired screen is not the current displayed screen
	 */
	public boolean desiredScreenNotCurrent() {
		Log.d(TAG, "+++++++++++++ desiredScreen: " + desiredScreen + " currentScreen: " + currentScreen);
		return desiredScreen != currentScreen;
	}

	/**
	 * Returns the screen display state depth.
	 *
	 * @return depth
	 */
	public int getDepth() {
		// Counts screens below the current one: one pushed screen gives 0, an empty stack gives
		// -1.
		return (screenStack.size() - 1);
	}

	public boolean isNavigationDrawerVisible() {
		return navigationDrawerVisible;
	}

	/**
	 * Needs at least two entries: pop on an empty list and getFirst on the list left after the
	 * last pop both throw NoSuchElementException.
	 */
	public void back() {
		screenStack.pop();
		currentScreen = screenStack.getFirst();
	}
}
