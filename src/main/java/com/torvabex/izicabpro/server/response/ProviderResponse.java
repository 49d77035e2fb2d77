/*
 * Pairs the requesting user's position with a list of nearby providers, each carrying distance,
 * coordinates, contact and car details.
 */
package com.torvabex.izicabpro.server.response;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ProviderResponse {

	public PrivateUser dataPrivateUser;
	/**
	 * Null, not empty, when the reply has no dataProvider key, and Gson builds an ArrayList here
	 * when the key is present.
	 */
	public ArrayList<Provider> dataProvider;

	public String toString(){
		return new Gson().toJson(this);
	}

    public static class Provider {
        public double distance;
        public double lng;
        public double lat;
        public String type;
        public String phone;
        public String nearer;
        public String providerId;
		public String familyName;
		public String rating;
		public String token;
		public String confort; // <hasWifi, hasMagazine, confort, premium

		public String model;
		public String brand;
    }

	public static class PrivateUser {
		public String userId;
		public double lng;
		public double lat;
	}
}
