package com.torvabex.izicabpro.server.response;

import com.google.gson.Gson;

public class CreditCardResponse {

	public String id;
    public String trace;
    public String cardtype;		//American Express | Mastercard | Visa
    public String name;			// Name on the card
    /**
     * This is kept as a String so a leading zero in the month is not lost.
     */
    public String expirydate;	// mmYY

    public String toString(){

        return new Gson().toJson(this);
    }
}
