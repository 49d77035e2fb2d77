/*
 * Describes a named zone by its center coordinates, perimeter and level, and the Double fields
 * stay null when absent.
 */
package com.torvabex.izicabpro.server.response;

import com.google.gson.Gson;

public class ZoneResponse {

	public Double perimeter;
	 public String address;
	 public Double lat;
	 public String id;
	 public Double lng;
	 public String level;
	public String name;
	
	public String toString(){
	
		return new Gson().toJson(this);
	}

}
