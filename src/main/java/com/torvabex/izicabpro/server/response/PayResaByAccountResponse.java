/*
 * Holds the result of paying a reservation from an account, where isOk is boxed and stays null
 * when absent.
 */
package com.torvabex.izicabpro.server.response;

import com.google.gson.Gson;

public class PayResaByAccountResponse {

     public String msg;
     public String billingstatus;

     public Boolean isOk;

    public String toString() {
        return new Gson().toJson(this);

    }
}
