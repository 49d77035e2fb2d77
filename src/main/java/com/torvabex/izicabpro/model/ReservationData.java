/*
 * Stores one reservation as public fields, filled from a server reservation response or from a
 * shorter historical one. The field initializers give a fresh instance defaults, and the same
 * class is what ReservationsData serializes with Gson into preferences.
 */
package com.torvabex.izicabpro.model;

import com.torvabex.izicabpro.server.response.HistoricalReservationResponse;
import com.torvabex.izicabpro.server.response.ReservationResponse;

public class ReservationData {

    private static final String TAG = ReservationData.class.toString();

    /**
     * Defaults such as id "0", paymentMode "card" and seats 1 last only until a response is copied
     * in; a full response overwrites them even with null values.
     */
    public String id = "0";
    public double startLat;
    public double startLng;
    public String startPosition;
    public double endLat;
    public double endLng;
    public String endPosition;
    public String userClient;
    public String userclientId;
    public String tripDatetime;
    public String endTripDatetime;
    public String tripType;
    public String carType;
    public String paymentMode = "card";
    public int seats = 1;
    public int luggage = 0;
    public String contactName;
    public String contactPhone;
    public String contactMail;
    public String comment = "";
    public float invoicing;
    public String fees;
    public int billingStatus;
    public String flight = "0";
    public String currency;
    public int minorUnit = 2;
    public String status;
    /**
     * resaStatus values "toconfirm", "confirmed" and "onboard" are what FragmentTopBar treats as
     * an active reservation.
     */
    public String resaStatus;
    public String providerName;
    public String providerPhone;
    public String car;
    public String ismanage;

    /**
     * Copies every field from the response, mapping its lower-case names onto these fields, for
     * example seat onto seats.
     */
    public void setFromReservationResponse(ReservationResponse reservation) {
        id = reservation.id;
        startLat = reservation.startlat;
        startLng = reservation.startlng;
        startPosition = reservation.startposition;
        endLat = reservation.endlat;
        endLng = reservation.endlng;
        endPosition = reservation.endposition;
        userClient = reservation.userclient;
        userclientId = reservation.userclientId;
        tripDatetime = reservation.tripdatetime;
        endTripDatetime = reservation.endTripdatetime;
        tripType = reservation.triptype;
        carType = reservation.cartype;
        paymentMode = reservation.paymentmode;
        seats = reservation.seat;
        luggage = reservation.luggage;
        contactName = reservation.contactname;
        contactPhone = reservation.contactphone;
        contactMail = reservation.contactmail;
        comment = reservation.comment;
        invoicing = reservation.invoicing;
        fees = reservation.fees;
        billingStatus = reservation.billingStatus;
        flight = reservation.flight;
        currency = reservation.currency;
        minorUnit = reservation.minorUnit;
        status = reservation.status;
        resaStatus = reservation.resaStatus;
        providerName = reservation.providername;
        providerPhone = reservation.providerphone;
        car = reservation.car;
        ismanage = reservation.ismanage;
    }

    /**
     * Copies only the seven fields a historical response provides; coordinates, statuses, contacts
     * and the rest keep their defaults or earlier values, so reusing an instance mixes old and new
     * data.
     */
    public void setFromReservationResponse(HistoricalReservationResponse reservation) {
        id = reservation.id;
        startPosition = reservation.clientposition;
        endPosition = reservation.clientdestination;
        paymentMode = reservation.paymentmode;
        invoicing = reservation.invoicing;
        fees = reservation.fees;
        car = reservation.car;
    }
}
