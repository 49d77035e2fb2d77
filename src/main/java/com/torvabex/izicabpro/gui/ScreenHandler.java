/*
 * Drives navigation between the app's screens inside one content container, keeping a ScreenState
 * in step with the fragment back stack and refreshing the shared top bar, home button and drawer
 * lock after each change. Each show method first records the target screen and builds its fragment
 * with any arguments, then commits a replace transaction only while the activity reports itself
 * visible; otherwise the pair waits in state and desiredFragment until showDesiredScreenIfNeeded
 * runs. The popping helpers unwind the back stack to depth 0 or 1. back decides whether the
 * activity or this handler consumes a back press.
 */
package com.torvabex.izicabpro.gui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.torvabex.izicabpro.IzicabActivity;
import com.torvabex.izicabpro.R;
import com.torvabex.izicabpro.gui.ScreenState.Screen;
import com.torvabex.izicabpro.gui.fragments.FragmentClose;
import com.torvabex.izicabpro.gui.fragments.FragmentClosePayment;
import com.torvabex.izicabpro.gui.fragments.FragmentDisconnected;
import com.torvabex.izicabpro.gui.fragments.FragmentGeocomplete;
import com.torvabex.izicabpro.gui.fragments.FragmentLoggedOut;
import com.torvabex.izicabpro.gui.fragments.FragmentLogin;
import com.torvabex.izicabpro.gui.fragments.FragmentMain;
import com.torvabex.izicabpro.gui.fragments.FragmentMap;
import com.torvabex.izicabpro.gui.fragments.FragmentMyAccount;
import com.torvabex.izicabpro.gui.fragments.FragmentMyAccountPreferences;
import com.torvabex.izicabpro.gui.fragments.FragmentMyAccountVehicle;
import com.torvabex.izicabpro.gui.fragments.FragmentMyReservations;
import com.torvabex.izicabpro.gui.fragments.FragmentMyReservationsHistory;
import com.torvabex.izicabpro.gui.fragments.FragmentNews;
import com.torvabex.izicabpro.gui.fragments.FragmentNewsDetail;
import com.torvabex.izicabpro.gui.fragments.FragmentPayment;
import com.torvabex.izicabpro.gui.fragments.FragmentRegister;
import com.torvabex.izicabpro.gui.fragments.FragmentRegisterActivation;
import com.torvabex.izicabpro.gui.fragments.FragmentReservation;
import com.torvabex.izicabpro.gui.fragments.FragmentReservationByProvider;
import com.torvabex.izicabpro.gui.fragments.FragmentReservationDetail;
import com.torvabex.izicabpro.gui.fragments.FragmentReservationOptions;
import com.torvabex.izicabpro.gui.fragments.FragmentReservationRecap;
import com.torvabex.izicabpro.gui.fragments.FragmentReservationThirdParty;
import com.torvabex.izicabpro.gui.fragments.FragmentTutorial;
import com.torvabex.izicabpro.gui.fragments.FragmentWebpage;
import com.torvabex.izicabpro.model.ReservationData;
import com.torvabex.izicabpro.server.response.NewsResponse;
import com.torvabex.util.Log;

public class ScreenHandler {

	private static final String TAG = ScreenHandler.class.toString();

	/**
	 * Holds the current screen, the desired screen and the depth; each navigation step updates it
	 * alongside the fragment manager, so back() and the pop helpers read depth from it rather than
	 * from the fragment manager.
	 */
	private ScreenState state = new ScreenState();
	/**
	 * Fragment built by the last show call but not yet committed because the app was invisible;
	 * show() sets it back to null after committing.
	 */
	private Fragment desiredFragment = null;

	private FragmentManager fragmentManager;
	private View rootView;

	private View topBar;
	private TextView titleTextView;
	private TextView smallTitleTextView;

	private View titleAndButtonContainer;
	private View stateButton;

	private View homeButton;

	/**
	 * The header views are resolved once here and reused on every header refresh, so rootView must
	 * already contain all of these ids.
	 */
	public ScreenHandler(final FragmentManager fragmentManager,
			final View rootView) {
		this.rootView = rootView;
		this.fragmentManager = fragmentManager;

		topBar = rootView.findViewById(R.id.main_top_bar);
		titleTextView = (TextView) rootView.findViewById(R.id.screen_title);
		smallTitleTextView = (TextView) rootView
				.findViewById(R.id.screen_small_title);
		titleAndButtonContainer = rootView
				.findViewById(R.id.title_and_button_container);
		stateButton = rootView.findViewById(R.id.title_state_button);
		homeButton = rootView.findViewById(R.id.header_home_button);
	}

	public int getDepth() {
		return state.getDepth();
	}

	public Screen getScreen() {
		return state.getScreen();
	}

	/**
	 * Unwinds to depth 0 before adding the logged-out screen; popBackToLoggedOut, used by
	 * showLogin and showRegister, stops at depth 1 instead, leaving the level just above the base
	 * in place.
	 */
	public void showLoggedOut() {
		state.setDesiredScreen(Screen.LOGGED_OUT);
		desiredFragment = new FragmentLoggedOut();
		if (!isAppInvisible()) {
			popBackToMain();
			show(desiredFragment, Screen.LOGGED_OUT);
		}
	}

	/**
	 * There is no same-screen guard, so calling this while on LOGIN pushes a fresh login fragment.
	 */
	public void showLogin() {
		state.setDesiredScreen(Screen.LOGIN);
		desiredFragment = new FragmentLogin();
		if (!isAppInvisible()) {
			popBackToLoggedOut();
			show(desiredFragment, Screen.LOGIN);
		}
	}

	public void showRegister() {
		state.setDesiredScreen(Screen.REGISTER);
		desiredFragment = new FragmentRegister();
		if (!isAppInvisible()) {
			popBackToLoggedOut();
			show(desiredFragment, Screen.REGISTER);
		}
	}

	public void showRegisterActivation() {
		state.setDesiredScreen(Screen.REGISTER_ACTIVATION);
		desiredFragment = new FragmentRegisterActivation();
		if (!isAppInvisible()) {
			show(desiredFragment, Screen.REGISTER_ACTIVATION);
		}
	}

	public void showMain() {
		state.setDesiredScreen(Screen.MAIN);
		desiredFragment = new FragmentMain();
		if (!isAppInvisible()) {
			// A negative depth means the state has nothing recorded yet, so the main fragment is
			// added by a real transaction; otherwise the main level is already in the back stack,
			// and the method only unwinds to depth 0 and refreshes the header and drawer.
			if (state.getDepth() < 0) {
				show(desiredFragment, Screen.MAIN);
			} else {
				popBackToMain();
				handleTopBarVisibilityAndTitle();
				handleNavigationDrawerEnabled();
			}
		}
	}

	public void showDisconnected() {
		Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> showDisconnected()");
		// The guard keeps repeated disconnect calls from stacking extra copies while this screen
		// is already current.
		if (getScreen() != Screen.DISCONNECTED) {
			state.setDesiredScreen(Screen.DISCONNECTED);
			desiredFragment = new FragmentDisconnected();
			if (!isAppInvisible()) {
				show(desiredFragment, Screen.DISCONNECTED);
			}
		}
	}

	/**
	 * The float price is stored as a double, so the fragment has to read it with getDouble;
	 * nothing happens if CLOSE is already the current screen.
	 */
	public void showClose(final float price, final String paymentMode, final String resaId) {
		if (getScreen() != Screen.CLOSE) {
			state.setDesiredScreen(Screen.CLOSE);
			desiredFragment = new FragmentClose();

			Bundle bundle = new Bundle();
			bundle.putString("paymentMode", paymentMode);
			bundle.putDouble("price", price);
			bundle.putString("resaId", resaId);
			desiredFragment.setArguments(bundle);

			if (!isAppInvisible()) {
				show(desiredFragment, Screen.CLOSE);
			}
		}
	}

	/**
	 * Opens the same close screen with only the reservation id, so the fragment gets no
	 * paymentMode or price arguments; the CLOSE guard also ignores this after showClose.
	 */
	public void showCloseNew(final String resaId) {

		if (getScreen() != Screen.CLOSE) {
			state.setDesiredScreen(Screen.CLOSE);
			desiredFragment = new FragmentClose();

			Bundle bundle = new Bundle();
			bundle.putString("resaId", resaId);
			desiredFragment.setArguments(bundle);

			if (!isAppInvisible()) {
				show(desiredFragment, Screen.CLOSE);
			}
		}
	}

	/**
	 * Unlike showClose, this has no guard, so each call pushes a new fragment even when one is
	 * already showing. Amounts are passed through as strings; only price (as double) and
	 * accountAvailable (as int) are typed.
	 */
	public void showClosePayment(final float price, final String status, final int accountAvailable,
			final String resaId, final String balance, final String amountpaid, final String amountresa, final String iscreatedbyprovider) {
		state.setDesiredScreen(Screen.CLOSEPAYMENT);
		desiredFragment = new FragmentClosePayment();

		Bundle bundle = new Bundle();
		bundle.putString("status", status);
		bundle.putDouble("price", price);
		bundle.putInt("accountAvailable", accountAvailable);
		bundle.putString("resaId", resaId);
		bundle.putString("balance", balance);
		bundle.putString("amountpaid", amountpaid);
		bundle.putString("amountresa", amountresa);
		bundle.putString("iscreatedbyprovider", iscreatedbyprovider);
		desiredFragment.setArguments(bundle);
		if (!isAppInvisible()) {
			show(desiredFragment, Screen.CLOSEPAYMENT);
		}
	}

	public void showReservationByProvider() {
		state.setDesiredScreen(Screen.RESERVATION_BY_PROVIDER);
		desiredFragment = new FragmentReservationByProvider();
		if (!isAppInvisible()) {
			show(desiredFragment, Screen.RESERVATION_BY_PROVIDER);
		}
	}

	public void showReservationThirdParty() {
		if (getScreen() != Screen.RESERVATION_THIRD_PARTY) {
			state.setDesiredScreen(Screen.RESERVATION_THIRD_PARTY);
			desiredFragment = new FragmentReservationThirdParty();
			if (!isAppInvisible()) {
				show(desiredFragment, Screen.RESERVATION_THIRD_PARTY);
			}
		}
	}

	public void showReservationOptions() {
		if (getScreen() != Screen.RESERVATION_OPTIONS) {
			state.setDesiredScreen(Screen.RESERVATION_OPTIONS);
			desiredFragment = new FragmentReservationOptions();
			if (!isAppInvisible()) {
				show(desiredFragment, Screen.RESERVATION_OPTIONS);
			}
		}
	}

	/**
	 * Reuses the recap fragment read-only: editable is false, rebate is fixed at 1, and the
	 * invoicing value goes under the standardClient key. getTitle gives RESERVATION_BILL the same
	 * title as RESERVATION_RECAP.
	 */
	public void showReservationBill(final String invoicing,
			final String startposition, final String endposition,
			final String tripdatetime, final String contactname, final String resaId) {
		if (getScreen() != Screen.RESERVATION_BILL) {
			state.setDesiredScreen(Screen.RESERVATION_BILL);
			desiredFragment = new FragmentReservationRecap();

			Bundle bundle = new Bundle();
			bundle.putString("standardClient", invoicing);
			bundle.putDouble("rebate", 1);
			bundle.putString("resaId", resaId);
			bundle.putString("startAddress", startposition);
			bundle.putString("destinationAddress", endposition);
			bundle.putString("date", tripdatetime);
			bundle.putString("name", contactname);
			bundle.putBoolean("editable", false);
			desiredFragment.setArguments(bundle);

			if (!isAppInvisible()) {
				show(desiredFragment, Screen.RESERVATION_BILL);
			}
		}
	}

	public void showReservation() {
		if (getScreen() != Screen.RESERVATION) {
			state.setDesiredScreen(Screen.RESERVATION);
			desiredFragment = new FragmentReservation();
			if (!isAppInvisible()) {
				// Unwinding to depth 0 first puts the reservation screen directly above the main
				// level, not on top of whatever was open; map, reservations, account and news
				// screens do the same.
				popBackToMain();
				show(desiredFragment, Screen.RESERVATION);
			}
		}
	}

	/**
	 * A second call while PAYMENT is current is ignored, even with a different url.
	 */
	public void showPayment(final String url) {
		if (getScreen() != Screen.PAYMENT) {
			state.setDesiredScreen(Screen.PAYMENT);
			desiredFragment = new FragmentPayment();

			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			desiredFragment.setArguments(bundle);

			if (!isAppInvisible()) {
				show(desiredFragment, Screen.PAYMENT);
			}
		}
	}

	/**
	 * Pricing and conditions use the same FragmentWebpage and differ only in the url argument;
	 * separate Screen values give each its own guard and title.
	 */
	public void showPricing() {
		if (getScreen() != Screen.PRICING) {
			state.setDesiredScreen(Screen.PRICING);
			desiredFragment = new FragmentWebpage();

			Bundle bundle = new Bundle();
			bundle.putString("url",
					"https://www.cabservice.example/current/links/price.html");

			desiredFragment.setArguments(bundle);

			if (!isAppInvisible()) {
				show(desiredFragment, Screen.PRICING);
			}
		}
	}

	public void showConditions() {
		if (getScreen() != Screen.CONDITIONS) {
			state.setDesiredScreen(Screen.CONDITIONS);
			desiredFragment = new FragmentWebpage();

			Bundle bundle = new Bundle();
			bundle.putString("url",
					"https://www.cabservice.example/current/links/about.html");
			desiredFragment.setArguments(bundle);

			if (!isAppInvisible()) {
				show(desiredFragment, Screen.CONDITIONS);
			}
		}
	}

	public void showMap() {
		if (getScreen() != Screen.MAP) {
			state.setDesiredScreen(Screen.MAP);
			desiredFragment = new FragmentMap();
			if (!isAppInvisible()) {
				popBackToMain();
				show(desiredFragment, Screen.MAP);
			}
		}
	}

	public void showMyReservations() {
		if (getScreen() != Screen.MY_RESERVATIONS) {
			state.setDesiredScreen(Screen.MY_RESERVATIONS);
			desiredFragment = new FragmentMyReservations();
			if (!isAppInvisible()) {
				popBackToMain();
				show(desiredFragment, Screen.MY_RESERVATIONS);
			}
		}
	}

	/**
	 * Uses the same fragment and Screen value as showMyReservations and only sets
	 * showReservationsMine to false. Because both record MY_RESERVATIONS, the guard blocks
	 * switching from one list to the other while either is showing.
	 */
	public void showAvailableReservations() {
		if (getScreen() != Screen.MY_RESERVATIONS) {
			state.setDesiredScreen(Screen.MY_RESERVATIONS);
			desiredFragment = new FragmentMyReservations();

			Bundle b = new Bundle();
			b.putBoolean("showReservationsMine", false);
			desiredFragment.setArguments(b);

			if (!isAppInvisible()) {
				popBackToMain();
				show(desiredFragment, Screen.MY_RESERVATIONS);
			}
		}
	}

	/**
	 * There is no guard, so reopening the account screen always unwinds and pushes a fresh
	 * fragment.
	 */
	public void showMyAccount() {
		state.setDesiredScreen(Screen.MY_ACCOUNT);
		desiredFragment = new FragmentMyAccount();
		if (!isAppInvisible()) {
			popBackToMain();
			show(desiredFragment, Screen.MY_ACCOUNT);
		}
	}

	/**
	 * The vehicle and preferences screens push on top of the current stack without unwinding, so
	 * back returns to whichever screen opened them.
	 */
	public void showMyAccountVehicle() {
		state.setDesiredScreen(Screen.MY_ACCOUNT_VEHICLE);
		desiredFragment = new FragmentMyAccountVehicle();
		if (!isAppInvisible()) {
			show(desiredFragment, Screen.MY_ACCOUNT_VEHICLE);
		}
	}

	public void showMyAccountPreferences() {
		state.setDesiredScreen(Screen.MY_ACCOUNT_PREFERENCES);
		desiredFragment = new FragmentMyAccountPreferences();
		if (!isAppInvisible()) {
			show(desiredFragment, Screen.MY_ACCOUNT_PREFERENCES);
		}
	}

	/**
	 * The listener is set on this fragment instance, not put in its arguments bundle.
	 */
	public void showGeocomplete(final FragmentGeocomplete.Listener listener) {
		state.setDesiredScreen(Screen.GEOCOMPLETE);
		final FragmentGeocomplete fragment = new FragmentGeocomplete();
		fragment.setListener(listener);
		this.desiredFragment = fragment;
		if (!isAppInvisible()) {
			show(desiredFragment, Screen.GEOCOMPLETE);
		}
	}

	public void showNews() {
		state.setDesiredScreen(Screen.NEWS);
		desiredFragment = new FragmentNews();
		if (!isAppInvisible()) {
			popBackToMain();
			show(desiredFragment, Screen.NEWS);
		}
	}

	/**
	 * news must be non-null. Its fields are copied one by one into string arguments, so a new
	 * NewsResponse field reaches the detail screen only if it is added here.
	 */
	public void showNewsDetail(final NewsResponse news) {
		state.setDesiredScreen(Screen.NEWS_DETAIL);
		final FragmentNewsDetail fragment = new FragmentNewsDetail();
		Bundle bundle = new Bundle();

		bundle.putString("id", news.id);
		bundle.putString("date", news.date);
		bundle.putString("hour", news.hour);
		bundle.putString("type", news.type);
		bundle.putString("value", news.value);
		bundle.putString("img", news.img);
		bundle.putString("imgSmall", news.imgSmall);
		bundle.putString("link", news.link);
		fragment.setArguments(bundle);
		this.desiredFragment = fragment;
		if (!isAppInvisible()) {
			show(desiredFragment, Screen.NEWS_DETAIL);
		}
	}

	public void showReservationDetail(final ReservationData reservation) {
		state.setDesiredScreen(Screen.RESERVATION_DETAIL);

		final FragmentReservationDetail fragment = new FragmentReservationDetail();

		// The reservation is handed over through a setter rather than the arguments bundle.
		fragment.setReservationData(reservation);

		this.desiredFragment = fragment;
		if (!isAppInvisible()) {
			show(desiredFragment, Screen.RESERVATION_DETAIL);
		}
	}

	public void showTutorial() {
		if (getScreen() != Screen.TUTORIAL) {
			state.setDesiredScreen(Screen.TUTORIAL);
			desiredFragment = new FragmentTutorial();
			if (!isAppInvisible()) {
				show(desiredFragment, Screen.TUTORIAL);
			}
		}
	}

	public void showHistory() {
		if (getScreen() != Screen.HISTORY) {
			state.setDesiredScreen(Screen.HISTORY);
			desiredFragment = new FragmentMyReservationsHistory();
			if (!isAppInvisible()) {
				show(desiredFragment, Screen.HISTORY);
			}
		}
	}

	/**
	 * Does nothing while the activity is invisible, so a deferred screen appears only when this
	 * runs after visibility returns. If desiredFragment is already null, show only logs a warning.
	 */
	public void showDesiredScreenIfNeeded() {
		if (state.desiredScreenNotCurrent() && !isAppInvisible()) {
			Log.d(TAG, "desired screen was not current " + state.getScreen()
					+ " vs " + state.getDesiredScreen()
					+ ". Showing the later.");
			show(desiredFragment, state.getDesiredScreen());
		}
	}

	/**
	 * Returns false when the drawer is open or depth is 0, leaving the press to the activity.
	 * Otherwise it returns true even when allowBack refuses, so on LOGGED_OUT or DISCONNECTED the
	 * press is consumed without navigating.
	 */
	public boolean back() {
		boolean handled = false;

		// Hide the keyboard
		final InputMethodManager imm = (InputMethodManager) rootView
				.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden on every press, before deciding who handles it.
		imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

		if (state.isNavigationDrawerVisible() || state.getDepth() == 0) {
			Log.d(TAG, "Back handled by activity - depth=" + state.getDepth());
		} else {
			if (allowBack()) {
				// From CARD_NEW_FIRST, back does not return to the previous entry; it unwinds to
				// depth 0 and shows the logged-out screen.
				if (state.getScreen() == Screen.CARD_NEW_FIRST) {
					popBackToMain();
					showLoggedOut();
				} else {
					Log.d(TAG, "Back handled screen handler - depth="
							+ state.getDepth());
					// popBackStack is asynchronous, but the header refresh below reads from state,
					// which state.back() has already updated.
					fragmentManager.popBackStack();
					state.back();
					handleTopBarVisibilityAndTitle();
					handleNavigationDrawerEnabled();
				}
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * Pops one back-stack entry and one state level per pass; the loop ends only because
	 * state.back() lowers the depth. For example, depth 3 gives three pops, and depth 0 or below
	 * gives none.
	 */
	protected void popBackToMain() {
		while (state.getDepth() > 0) {
			fragmentManager.popBackStack();
			state.back();
		}
	}

	/**
	 * Same unwinding but stops at depth 1: depth 3 gives two pops, and depth 1 or 0 gives none.
	 */
	protected void popBackToLoggedOut() {
		while (state.getDepth() > 1) {
			fragmentManager.popBackStack();
			state.back();
		}
	}

	protected void show(final Fragment newFragment, final Screen newScreen) {
		// This receives null through showDesiredScreenIfNeeded once desiredFragment has been
		// cleared; only a warning is logged and state is left unchanged.
		if (newFragment == null) {
			Log.w(TAG, "Trying to show fragment " + newScreen
					+ " but fragment is null. CurrentScreen: " + getScreen());
		} else {
			final FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.abc_slide_in_bottom,
					R.anim.abc_slide_out_top);
			// Tags the fragment and its back-stack entry with the screen so each entry is labelled
			// by its Screen.
			fragmentTransaction.replace(R.id.main_content, newFragment,
					newScreen.name());
			fragmentTransaction.addToBackStack(newScreen.toString());
			fragmentTransaction.commit();
			desiredFragment = null;
			// State is updated right after commit, so later calls see the new screen immediately
			// even though the transaction runs asynchronously.
			state.setScreen(newScreen);
			handleTopBarVisibilityAndTitle();
			handleNavigationDrawerEnabled();
		}
	}

	protected boolean isAppInvisible() {
		// The cast requires rootView's context to be an IzicabActivity; any other context throws
		// ClassCastException.
		return !((IzicabActivity) rootView.getContext()).isVisible();
	}

	/**
	 * Back is refused on LOGGED_OUT and DISCONNECTED, so those screens cannot be left by pressing
	 * back.
	 */
	protected boolean allowBack() {
		return state.getScreen() != Screen.LOGGED_OUT
				&& state.getScreen() != Screen.DISCONNECTED;
	}

	/**
	 * Makes three independent choices from the current screen: the top bar is hidden on six
	 * screens including MAIN and MAP, the home button is hidden on LOGGED_OUT, REGISTER,
	 * REGISTER_ACTIVATION and LOGIN, and the plain title replaces the title-and-button container
	 * on LOGIN and DISCONNECTED.
	 */
	protected void handleTopBarVisibilityAndTitle() {
		boolean hideTopBar;
		if (state.getScreen() == Screen.LOGGED_OUT
				|| state.getScreen() == Screen.GEOCOMPLETE
				|| state.getScreen() == Screen.MAIN
				|| state.getScreen() == Screen.MAP
				|| state.getScreen() == Screen.TUTORIAL
				|| state.getScreen() == Screen.DISCONNECTED) {
			hideTopBar = true;
		} else {
			hideTopBar = false;
		}
		if (hideTopBar) {
			topBar.setVisibility(View.GONE);
		} else {
			topBar.setVisibility(View.VISIBLE);
		}

		boolean hideHomeButton;
		if (state.getScreen() == Screen.LOGGED_OUT
				|| state.getScreen() == Screen.REGISTER
				|| state.getScreen() == Screen.REGISTER_ACTIVATION
				|| state.getScreen() == Screen.LOGIN) {
			hideHomeButton = true;
		} else {
			hideHomeButton = false;
		}
		if (hideHomeButton) {
			homeButton.setVisibility(View.GONE);
		} else {
			homeButton.setVisibility(View.VISIBLE);
		}

		boolean hideStatusButton;
		if (state.getScreen() == Screen.DISCONNECTED
				|| state.getScreen() == Screen.LOGIN) {
			hideStatusButton = true;
		} else {
			hideStatusButton = false;
		}
		if (hideStatusButton) {
			titleTextView.setVisibility(View.VISIBLE);
			titleAndButtonContainer.setVisibility(View.GONE);
		} else {
			titleTextView.setVisibility(View.GONE);
			titleAndButtonContainer.setVisibility(View.VISIBLE);
		}

		// The title goes into both text views, so whichever one is visible shows it.
		final String title = getTitle();
		titleTextView.setText(title);
		smallTitleTextView.setText(title);
	}

	/**
	 * Locks the drawer closed only on LOGIN. drawer_layout is looked up on every call, so rootView
	 * must contain it.
	 */
	protected void handleNavigationDrawerEnabled() {
		boolean enabled = isNavigationDrawerEnabled();
		DrawerLayout drawerLayout = (DrawerLayout) rootView
				.findViewById(R.id.drawer_layout);
		if (enabled) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} else {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	/**
	 * Screens without a case, such as MAIN, LOGGED_OUT, CLOSE or DISCONNECTED, fall back to the
	 * app title. Several screens share one string; for example, the four card screens all use the
	 * payment cards title.
	 */
	protected String getTitle() {
		int strId;
		switch (state.getScreen()) {
		case LOGIN:
			strId = R.string.login_title;
			break;
		case REGISTER:
			strId = R.string.register_title;
			break;
		case REGISTER_ACTIVATION:
			strId = R.string.register_title;
			break;
		case HISTORY:
			strId = R.string.history_title;
			break;
		case RESERVATION:
			strId = R.string.reservation_title;
			break;
		case RESERVATION_THIRD_PARTY:
			strId = R.string.reservation_third_party_title;
			break;
		case RESERVATION_OPTIONS:
			strId = R.string.reservation_options_title;
			break;
		case RESERVATION_BILL:
		case RESERVATION_RECAP:
			strId = R.string.reservation_recap_title;
			break;
		case PAYMENT:
			strId = R.string.payment_title;
			break;
		case PRICING:
			strId = R.string.pricing_title;
			break;
		case CONDITIONS:
			strId = R.string.conditions_title;
			break;
		case HOWTO:
			strId = R.string.howto_title;
			break;
		case PAYMENT_CARDS:
		case CARD_NEW:
		case CARDS:
		case CARDS_DETAIL:
			strId = R.string.payment_cards_title;
			break;
		case MAP:
			strId = R.string.map_title;
			break;
		case MY_RESERVATIONS:
			strId = R.string.my_reservation_title;
			break;
		case NEWS:
			strId = R.string.news_title;
			break;
		case NEWS_DETAIL:
			strId = R.string.news_title;
			break;
		case MY_ACCOUNT:
			strId = R.string.my_account_title;
			break;
		default:
			strId = R.string.app_title;
		}

		return rootView.getContext().getString(strId);
	}

	protected boolean isNavigationDrawerEnabled() {
		return state.getScreen() != Screen.LOGIN;
	}

}
