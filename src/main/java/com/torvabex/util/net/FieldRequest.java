/*
 * Volley request for the same status/data/error JSON envelope as the other requests, but delivers
 * one named field of the data object as a string. A "session" status maps to SessionError and any
 * other non-ok status to ServerError. Parse failures, including an absent field, become
 * ParseError. Both constructors disable caching and set the default timeout.
 */
package com.torvabex.util.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class FieldRequest extends Request<String> {
	private static final String TAG = FieldRequest.class.toString();
	private final Response.Listener<String> mListener;
	/**
	 * Key looked up inside data on success, fixed for the request's lifetime.
	 */
	private final String fieldName;

	public FieldRequest(int method, String url, String fieldName, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.fieldName = fieldName;
		this.mListener = listener;
		setShouldCache(false);
		VolleyUtils.setDefaultTimeout(this);
	}

	public FieldRequest(int method, String url, String fieldName, Response.Listener<String> listener, Response.ErrorListener errorListener, Gson gson) {
		super(method, url, errorListener);
		this.fieldName = fieldName;
		this.mListener = listener;
		setShouldCache(false);
		VolleyUtils.setDefaultTimeout(this);
	}

	@Override
	protected void deliverResponse(String response) {
		mListener.onResponse(response);
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			JSONObject json = new JSONObject(jsonString);
			String status = json.getString("status");
			if ("ok".equals(status)) {
				// Success needs data to be a JSON object: data {"id":"42"} with fieldName "id"
				// delivers 42.
				JSONObject jsonData = (JSONObject)json.get("data");
				String result = jsonData.getString(fieldName);
				return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
			} else if ("session".equals(status)) {
				String error = json.getString("error");
				return Response.error(new SessionError(response, error));
			} else {
				String error = json.getString("error");
				return Response.error(new ServerError(response, error));
			}
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}
}
