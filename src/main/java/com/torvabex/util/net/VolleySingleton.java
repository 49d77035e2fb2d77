package com.torvabex.util.net;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one request queue of the application, created on first use.
 */
public class VolleySingleton {

	private static VolleySingleton instance;
	private RequestQueue requestQueue;
	private Context context;

	private VolleySingleton(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized VolleySingleton getInstance(Context context) {
		if (instance == null) {
			instance = new VolleySingleton(context);
		}
		return instance;
	}

	public RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			// Volley.newRequestQueue starts the queue.
			requestQueue = Volley.newRequestQueue(context);
		}
		return requestQueue;
	}

}
