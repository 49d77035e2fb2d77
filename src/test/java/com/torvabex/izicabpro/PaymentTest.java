package com.torvabex.izicabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.torvabex.izicabpro.gui.ScreenState.Screen;

import org.junit.Test;

/**
 * Paying on close, and the amount checks of the payment screen
 * (FragmentClosePayment.managePayment) against the stand-in.
 */
public class PaymentTest extends RideTestBase {

	private static final String ASK_AMOUNT = "Veuillez entrer le montant payé par le client";

	/**
	 * 104 (price 3000, client without balance): nothing typed asks for the amount, too little
	 * cash is refused, the 10000 and 500 notes add up and reach the stand-in as 10500, paid in full.
	 */
	@Test
	public void cashWithTheNoteButtonsPaysInFull() {
		onboard104();
		loadJourneyToPayment();

		click(R.id.close_payment_validate);
		answer(dialogSaying(ASK_AMOUNT), AlertDialog.BUTTON_POSITIVE);

		click(R.id.close_payment_cash_choice);
		type(R.id.close_payment_amountpaid, "2 000");
		click(R.id.close_payment_validate);
		answer(dialogSaying(string(R.string.close_amount_check_text)), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Screen.CLOSEPAYMENT, screen());

		click(R.id.close_payment_cash_choice);
		click(R.id.close_payment_button_10000);
		assertEquals("10,000", text(R.id.close_payment_amountpaid));
		click(R.id.close_payment_button_500);
		assertEquals("10,500", text(R.id.close_payment_amountpaid));
		click(R.id.close_payment_validate);
		answer(dialogSaying("Confirmez vous avoir reçu la somme de 10,500 FCFA"), AlertDialog.BUTTON_POSITIVE);
		dialogSaying("Paiement en espèces de 10500 FCFA enregistré. La course est réglée. Monnaie à rendre : 7500 FCFA.");
		waitForScreen(Screen.CLOSE);
	}

	/**
	 * 101 (price 7500, client balance 10000): a part in cash leaves the rest due, so the payment
	 * screen comes again; the empty entry then takes the rest from the account at once, though no
	 * view has the focus; loading the paid journey again leads to the close screen.
	 */
	@Test
	public void partInCashThenTheRestFromTheAccount() {
		onboard101();
		loadJourneyToPayment();
		assertEquals(View.GONE, view(R.id.close_payment_balance).getVisibility());

		click(R.id.close_payment_cash_choice);
		type(R.id.close_payment_amountpaid, "500");
		click(R.id.close_payment_validate);
		answer(dialogSaying("Confirmez vous avoir reçu la somme de 500 FCFA"), AlertDialog.BUTTON_POSITIVE);
		dialogSaying("Paiement en espèces de 500 FCFA enregistré. Reste à payer : 7000 FCFA.");
		waitFor(() -> screen() == Screen.CLOSEPAYMENT && "500".equals(text(R.id.close_payment_amountpaid_before)));
		assertEquals("", text(R.id.close_payment_amountpaid));

		settle();
		shadowOf(activity).setCurrentFocus(null);
		assertTrue(view(R.id.close_payment_validate).performClick());
		dialogSaying("7000 FCFA débités du compte prépayé du client. La course est réglée.");
		waitForScreen(Screen.CLOSE);

		activity.onBackPressed();
		waitForScreen(Screen.CLOSEPAYMENT);
		click(R.id.title_state_button);
		waitForScreen(Screen.CLOSE);
	}

	/**
	 * A street client's ride (created by the driver) is paid in cash only: no balance row, an
	 * empty entry asks for the amount, typed cash covers the price worked out by the stand-in.
	 */
	@Test
	public void rideCreatedByTheDriverIsPaidInCash() {
		availableOnMain();
		settle();
		view(R.id.button_disconnect).performLongClick();
		waitForScreen(Screen.RESERVATION_BY_PROVIDER);
		typeInto(R.id.reservation_by_provider_phone, "0708090807");
		click(R.id.reservation_by_provider_validate);
		waitFor(() -> "waiting".equals(activity.getUserData().relationStatus) && "waiting".equals(status("105")));
		click(R.id.title_state_button);
		waitFor(() -> "onboard".equals(activity.getUserData().relationStatus));
		loadJourneyToPayment();
		assertEquals(View.GONE, view(R.id.close_payment_balance).getVisibility());
		assertEquals("1,500 FCFA", text(R.id.close_amount_textview));

		click(R.id.close_payment_validate);
		answer(dialogSaying(ASK_AMOUNT), AlertDialog.BUTTON_POSITIVE);

		click(R.id.close_payment_cash_choice);
		type(R.id.close_payment_amountpaid, "1500");
		click(R.id.close_payment_validate);
		answer(dialogSaying("Confirmez vous avoir reçu la somme de 1500 FCFA"), AlertDialog.BUTTON_POSITIVE);
		dialogSaying("Paiement en espèces de 1500 FCFA enregistré. La course est réglée.");
		waitForScreen(Screen.CLOSE);
	}
}
