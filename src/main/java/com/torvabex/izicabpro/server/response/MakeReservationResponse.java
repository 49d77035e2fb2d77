/*
 * Holds the reply to a booking request, namely the reservation id, a message and an alias, which
 * toString re-serializes.
 */
package com.torvabex.izicabpro.server.response;

import com.google.gson.Gson;

public class MakeReservationResponse {

    public  String id; // id réservation
    public String 	msg;
    public String  alias;
    
    public String toString(){
    
    	return new Gson().toJson(this);
    }
}
