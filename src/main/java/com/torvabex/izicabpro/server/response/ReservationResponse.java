package com.torvabex.izicabpro.server.response;

import com.google.gson.Gson;

public class ReservationResponse {

    public String id;
    public String currency;
    public String userclient;
    public String userclientId;
    public String paymentmode; 		// 'amex', 'creditcard', 'mandat'
    public String status; 			// model.Provider.MATCHING | ...
    public String resaStatus; 		// 'inpayment', 'toschedule', 'postpone', 'oncourse', 'closed', 'canceled'
    /**
     * A missing key also gives 0, so a 0 cannot tell a missing value from a sent one.
     */
    public int billingStatus;		// -1 = not authorized
    public float invoicing; 		// amount billed
    public String tripdatetime;
    public String endTripdatetime;
    public String triptype;         // 0 simple 1 Aller-Retour
    public String car;				// type de voiture choisi par le client
    public String cartype;          // as choice by client.
    public String ismanage;
    public String contactname;
    public String contactphone;
    public String contactmail;
     public String flight;          // if applicable

    public String comment;

    public String fees;
    /**
     * Gson builds this class through the no-arg constructor, so the value 2 stays when the key is
     * missing or null.
     */
    public int minorUnit = 2;       // defaults to 2
    public int luggage;
    public int seat;

    public double startlat;
    public double startlng;
    public String startposition; 	// name (address | place name)
    public String endposition; 		// name (address | place name)
    /**
     * A missing key also gives 0, the same as the not-known case.
     */
    public double endlat; 			// 0 if not known
    public double endlng;
    public String providername;
    public String providerphone;

    
    public String toString(){

        return new Gson().toJson(this);
    }
}
