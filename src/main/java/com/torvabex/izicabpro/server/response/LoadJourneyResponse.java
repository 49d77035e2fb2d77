/*
 * Holds the payment state of a loaded journey, with amounts arriving as strings except invoicing,
 * which is a float.
 */
package com.torvabex.izicabpro.server.response;

import com.google.gson.Gson;

public class LoadJourneyResponse {
	public String resaId;
	public  String paymentMode; // amex | creditcard | mandat
	public  String amountresa;
	public String billingStatus;
	public String iscreatedbyprovider;
	public float invoicing;
	
	public  String balance;
	public  String amountpaid;
	
	public String toString(){
		
		return new Gson().toJson(this);
	}
}
