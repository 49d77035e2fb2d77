/*
 * Maps a payment type code to the drawable id of its logo, matching case-insensitively; any code
 * not listed falls back to the Visa logo.
 */
package com.torvabex.izicabpro.gui;

import com.torvabex.izicabpro.R;

public class CreditCardLogo {

	public static int getCreditCardLogo(final String type) {
		int logo = R.drawable.pictocard_visa2;

		// type must be non-null because toUpperCase is called on it directly; uppercasing lets
		// "amex" and "Amex" both match.
		final String upperType = type.toUpperCase();
		if ("AM".equals(upperType) || "AMEX".equals(upperType)) {
			logo = R.drawable.pictocard_amex2;
		} else if ("CB".equals(upperType)) {
			logo = R.drawable.pictocard_visa2;
		} else if ("MC".equals(upperType)
				|| "EUROCARD_MASTERCARD".equals(upperType)) {
			logo = R.drawable.pictocard_mastercard2;
		} else if ("VI".equals(upperType) || "VISA".equals(upperType)) {
			logo = R.drawable.pictocard_visa2;
		} else if ("PAYPAL".equals(upperType)) {
			logo = R.drawable.pictocard_paypal2;
		} else if ("ACCOUNT".equals(upperType)) {
			logo = R.drawable.pictocard_account2;
		}

		return logo;
	}
}
