/*
 * Holds a trip formula's price figures, airport flags and end coordinates, each filled by Gson
 * from the JSON key of the same name.
 */
package com.torvabex.izicabpro.server.response;

import com.google.gson.Gson;

public class FormulaPriceResponse {
	/*{"fees":25,"standard":19,"premium":39,"dispo":0,"rebate":0,"airport":"cdg"}
	 */
	public boolean cdg;
	/**
	 * Primitive fields default to false or 0.0 when their key is absent, so a missing price reads
	 * as zero.
	 */
	public boolean orly;
	public double feesstandard;
	public double standard;
	public double premium;
	public double dispo;
	public double rebate;
	public double feespremium;
	public double latEnd;
	public double lngEnd;

	public String rebateText;
	public double standardEnterprise;
	public double standardClient;
	public double premiumEnterprise;
	public double premiumClient;
	public String airport;
	
	public String toString(){
	
		return new Gson().toJson(this);
	}

}
