/*
 * Holds a login reply: account details, session_id and appkey, delay and radius settings, and a
 * nested From location block.
 */
package com.torvabex.izicabpro.server.response;

import com.google.gson.Gson;

public class LoginResponse {

	public String email;
	public String address;
	public String phone;
	public String city;
	public String id;
	public String name;
	public String postalcode;
	public String session_id;
	public String appkey;
	/**
	 * Boxed Integer, so these three settings stay null when absent, and unboxing one into an int
	 * then throws NullPointerException.
	 */
	public Integer delay_in_relation;
	public Integer coverage_radius;

	public Integer delay_no_relation;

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
