/*
 * Holds the service addresses sent by the server as four strings, which toString writes back as
 * JSON.
 */
package com.torvabex.izicabpro.server.response;

import com.google.gson.Gson;

public class ServicesResponse {

	public String services;
	public String billing;
	public String common;
	public String addrHttp;
	
	public String toString(){
	
		return new Gson().toJson(this);
	}

}
