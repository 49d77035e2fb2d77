/*
 * Applies Volley timeouts through DefaultRetryPolicy. The named variants only choose which
 * Constants value, in milliseconds, is passed to setTimeout.
 */
package com.torvabex.util.net;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.torvabex.izicabpro.Constants;

public class VolleyUtils {

	public static <T> void setTimeout(Request<T> request, int timeout) {
		// Allows one retry. With multiplier 1.0, Volley adds the whole current timeout before
		// retrying, so 5000 ms becomes 10000 ms on the second attempt.
		RetryPolicy retryPolicy = new DefaultRetryPolicy(timeout, 1, 1.0f);
		request.setRetryPolicy(retryPolicy);
	}

	public static <T> void setDefaultTimeout(Request<T> request) {
		setTimeout(request, Constants.DEFAULT_SOCKET_TIMEOUT);
	}

	public static <T> void setShortTimeout(Request<T> request) {
		setTimeout(request, Constants.SHORT_SOCKET_TIMEOUT);
	}

	public static <T> void setMediumTimeout(Request<T> request) {
		setTimeout(request, Constants.MEDIUM_SOCKET_TIMEOUT);
	}

	public static <T> void setLongTimeout(Request<T> request) {
		setTimeout(request, Constants.LONG_SOCKET_TIMEOUT);
	}
}
