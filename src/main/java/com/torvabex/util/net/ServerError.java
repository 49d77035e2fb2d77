/*
 * Volley ServerError that keeps the server's error text. toString returns just that text, or
 * "null" when none was given.
 */
package com.torvabex.util.net;

import com.android.volley.NetworkResponse;

public class ServerError extends com.android.volley.ServerError {
	private static final long serialVersionUID = 1L;
	protected String message;

	public ServerError(NetworkResponse networkResponse, String message) {
		super(networkResponse);
		this.message = message;
	}

	@Override
	public String toString() {
		return "" + message;
	}
}
