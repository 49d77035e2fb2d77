/*
 * Holds the details of one stored payment card as public fields set once by the constructor, with
 * no behaviour of its own.
 */
package com.torvabex.izicabpro.model;

public class CreditCard {
    private static final String TAG = CreditCard.class.toString();

    public String id;
    public String trace;
    public String cardtype;
    public String name;
    public String expirydate;

    public CreditCard(String id, String trace, String cardtype, String name, String expirydate) {
        this.id = id; // card data id
        this.trace = trace;
        this.cardtype = cardtype;
        this.name = name;
        this.expirydate = expirydate;
    }


}
