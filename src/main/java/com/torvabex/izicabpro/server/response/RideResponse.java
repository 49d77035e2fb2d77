/*
 * Describes one ride with client and provider ids, status and update stamps, addresses, amounts
 * and contact details.
 */
package com.torvabex.izicabpro.server.response;

import com.google.gson.Gson;

public class RideResponse {

    public String id;
    public String userclient_id;
     public String userprovider_id;
    public String status;
    public String previousupdate;
    public String lastupdate;
    public String paymentmode;
    public String creationdate;
    public String currentversion; // nb de mise à jour
    public String car;
    public String  clientposition; // adresse du lieu de depart
    public String clientdestination; // adresse du lieu d'arrivée
    /**
     * Unlike the historical record, fees here is a double and seat an int, so absent keys read as
     * zero.
     */
    public double fees;
    public double invoicing;
    public int seat;
    public String providerphone;
    public String userphone;
    public String username;

    
    public String toString(){
    	
    	return new Gson().toJson(this);
    }
}
