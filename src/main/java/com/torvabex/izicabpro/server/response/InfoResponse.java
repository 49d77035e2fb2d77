/*
 * Describes one point of information and reuses TrackingStatusResponse.Position for its address
 * and coordinates.
 */
package com.torvabex.izicabpro.server.response;

import com.google.gson.Gson;

public class InfoResponse {

	public String type;
	public String typeDetails;
	public String 	name;
	public String 	id;
	public String 	openDate;
	public String 	phone;
	/**
	 * Null when the reply has no position key.
	 */
	public TrackingStatusResponse.Position position;
	
	public String toString(){
		
		return new Gson().toJson(this);
	} 
}
