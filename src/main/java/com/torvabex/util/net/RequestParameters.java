package com.torvabex.util.net;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters given as one array that alternates name and value.
 */
public class RequestParameters {

	private String[] nameValuePairs;

	public RequestParameters(String[] nameValuePairs) {
		this.nameValuePairs = nameValuePairs;
	}

	public String[] getAsArray() {
		return nameValuePairs;
	}

	/**
	 * Keeps the order of the array. A null value is sent as "", because Volley refuses a map
	 * holding null.
	 */
	public Map<String, String> getAsMap() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < nameValuePairs.length; i += 2) {
			String value = nameValuePairs[i + 1];
			map.put(nameValuePairs[i], value == null ? "" : value);
		}
		return map;
	}

}
