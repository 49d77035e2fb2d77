/*
 * Gathers a driver's account data, namely company fields, the user record, the vehicle,
 * preferences and provider registration, with each nested class mapped by Gson from its own JSON
 * object.
 */
package com.torvabex.izicabpro.server.response;

import com.google.gson.Gson;

public class ReadAccountResponse {

    public Provider provider;
    public String beginDate;
    public String endDate;
    public String companyName;
    public String companyDetails;
    public ProviderPref providerPref;
    public ProviderCar providerCar;
    public String companyId;
    public User user;
    public String securityCompanyId;
    public String lastName;
    public String firstName;
    public String companyAddress;

    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * Gson fills and serializes lastname, name and id as well, since it reads fields regardless of
     * access, but code outside this package cannot read them.
     */
    public static class User {
        public String postalcode;
        public String appkey;
        public String email;
        public String phone;
        public String city;
        public String address;

        String lastname;
        String name;
        String id;
    }

    public static class ProviderPref {
        public String type;
        /**
         * Plain ints and booleans, so absent flags read as 0 or false.
         */
        public int confort;
        public int premium;
        public boolean magazine;
        public boolean wifi;
        public boolean babysit;
        public String id;
        public String numberplate;
    }

    public static class ProviderCar {
        public String numberplate;
        /**
         * Both seat and luggage default to 0 when absent.
         */
        public String type;
        public int seat;
        public String brand;
        public String model;
        public String id;
        public int luggage;
    }

    public static class Provider {
        public String registernumber;
        public String id;
    }


}
