/*
 * Carries a payment-link reply as public fields that Gson fills and, in toString, writes back out
 * as JSON.
 */
package com.torvabex.izicabpro.server.response;

import com.google.gson.Gson;

public class BuildPaymentURLResponse {

    public String url;
    public String resaId;
    public String mail;
    public String alias;
    public double amount;
    public String isResa;
    public int forcecb;
    public String token;

    public String toString(){

        return new Gson().toJson(this);
    }

}
