/*
 * Describes one past ride as the server returns it, with most values kept as strings and only
 * invoicing numeric.
 */
package com.torvabex.izicabpro.server.response;

import com.google.gson.Gson;

public class HistoricalReservationResponse {
    public String id; // id de la course
    public String userclient_id;
    public String userprovider_id;
    public String status;
    public String previousupdate;
    public String lastupdate;
    public String paymentmode;
    public String creationdate;
    public String currentversion;
    public String car;
    public String fees;
    /**
     * A float, so an absent key gives 0.0, and a non-numeric JSON value makes Gson fail to parse
     * the reply.
     */
    public float invoicing;
    public String seat;
    public String clientposition; // Adresse de depart
    public String clientdestination; // Adresse d'arrivée


    public String toString(){

        return new Gson().toJson(this);
    }
}
