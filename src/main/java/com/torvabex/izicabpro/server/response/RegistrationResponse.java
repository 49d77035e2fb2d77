/*
 * Holds the user id and app key returned after registration.
 */
package com.torvabex.izicabpro.server.response;

import com.google.gson.Gson;

public class RegistrationResponse {

	public String userId;
	public String appkey;
	
	public String toString(){
	
		return new Gson().toJson(this);
	}
}
