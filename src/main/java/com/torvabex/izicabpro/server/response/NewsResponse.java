/*
 * Holds one news item with text, image, date and link fields, all strings, written back as JSON by
 * toString.
 */
package com.torvabex.izicabpro.server.response;

import com.google.gson.Gson;

public class NewsResponse {


	public String 	type;
	public String 	typeDetails;
	public String      value;
	public String      img;
	public String 	id;
	public String 	date;
	public String  hour;
	public String 	link;
	
	public String imgSmall;
	
	public String toString(){
		
		return new Gson().toJson(this);
	}
}
