/*
 * Holds one feed item as text fields only, and toString writes it back as JSON through Gson.
 */
package com.torvabex.izicabpro.server.response;

import com.google.gson.Gson;

public class InfoFeedResponse {
	public String 	details;
	public String 	type;
	public String 	title;
	public String 	id;
	public String 	creationDate;
	public String 	lieu;
	
	public String toString(){
		
		return new Gson().toJson(this);
	} 
}
