/*
 * Describes one tracked event with its type, status, contact and dates, plus current, start and
 * end positions.
 */
package com.torvabex.izicabpro.server.response;

import com.google.gson.Gson;

public class TrackingStatusResponse {

	public Position position;
    public String type;
	public String 	id;
	public String 	creationDate;
	public String 	status;
	public String 	comment;
	public String 	phone;
	public String 	userName;
	public String 	beginDate;
	public Position beginPosition;
	public String 	endDate;
	
	public Position endPosition;
	
	public String toString(){
		
		return new Gson().toJson(this);
	}

	/**
	 * Boxed coordinates stay null when absent, and unboxing one into a double then throws
	 * NullPointerException.
	 */
	public static class Position {
		public String address;
		public Double lat;
		public Double lng;

	}

}
