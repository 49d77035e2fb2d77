/*
 * Volley ServerError for a "session" status. toString prefixes the server's text, giving
 * "SessionError: null" when the text is null.
 */
package com.torvabex.util.net;

import com.android.volley.NetworkResponse;

public class SessionError extends com.android.volley.ServerError {
	private static final long serialVersionUID = 1L;
	protected String message;

	public SessionError(NetworkResponse networkResponse, String message) {
		super(networkResponse);
		this.message = message;
	}

	@Override
	public String toString() {
		return "SessionError: " + message;
	}
}
