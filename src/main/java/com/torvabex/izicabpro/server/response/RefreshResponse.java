/*
 * Holds a periodic status reply with availability, relation state, and the current positions of
 * the private user and the provider.
 */
package com.torvabex.izicabpro.server.response;

import com.google.gson.Gson;

public class RefreshResponse {


   	public boolean isAvailable;
	public String cprId;
	public String resaId;
	public String relationstatus;
	public boolean inrelation;

	/**
	 * Either block is null when its key is missing, so callers must check it before reading lat or
	 * lng.
	 */
	public DataPrivateUser dataPrivateUser;
	public Provider dataProvider;


	public String toString() {
		return new Gson().toJson(this);
	}

	public static class DataPrivateUser{
		public double distance;
		public String address;
		public String name;
		public String phone;
		public double lat;
		public String userId;
		public double lng;
	}

	public static class Provider {
		public String status;
		public String providerId;
		public double lat;
		public double lng;
	}

}
