/*
 * Holds a user-check reply with a nested From block of location details, and Gson maps each JSON
 * key to the field of the same name.
 */
package com.torvabex.izicabpro.server.response;

import com.google.gson.Gson;

public class CheckUserResponse {

	public boolean isAvailable;
	public String cprId;
	public boolean inrelation;
	public String resaId;
	public String relationstatus;
	public String countryCode;
	/**
	 * Stays null when the reply has no from key.
	 */
	public From from;
	
	public String toString(){

        return new Gson().toJson(this);
    }

	public static class From {
		public String ip;
		public String state;
		public String country;
		public String country_code;
		public String city;
		public String continent;
		public String continent_code;
	}
}
