/*
 * Typed version of the envelope request. It converts data with Gson into Class<T> and passes the
 * listener a T directly. "ok" delivers the converted data, "session" gives SessionError and other
 * statuses ServerError. Malformed JSON or data that doesn't match the class becomes ParseError.
 * There is no special case for "empty", so data must already fit the class. Caching is off and the
 * default timeout applied.
 */
package com.torvabex.util.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.torvabex.util.Log;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

public class ObjectRequest<T> extends Request<T> {
	private static final String TAG = ObjectRequest.class.toString();
	private final Gson mGson;
	private final Response.Listener<T> mListener;
	private final Class<T> mClazz;

	public ObjectRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.mClazz = clazz;
		this.mListener = listener;
		mGson = new Gson();
		setShouldCache(false);
		VolleyUtils.setDefaultTimeout(this);
	}

	/**
	 * The caller's Gson is used, so its adapters and settings shape the conversion.
	 */
	public ObjectRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener, Gson gson) {
		super(method, url, errorListener);
		this.mClazz = clazz;
		this.mListener = listener;
		this.mGson = gson;
		setShouldCache(false);
		VolleyUtils.setDefaultTimeout(this);
	}

	@Override
	protected void deliverResponse(T response) {
		mListener.onResponse(response);
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			Log.d(TAG, "server response=" + jsonString);
			JsonParser parser = new JsonParser();
			JsonObject json = (JsonObject) parser.parse(jsonString);
			String status = json.get("status").getAsString();
			if ("ok".equals(status)) {
				JsonElement jsonData = json.get("data");
				// Gson returns null for a missing data member or a JSON null, so the listener can
				// receive null.
				return Response.success(mGson.fromJson(jsonData, mClazz), HttpHeaderParser.parseCacheHeaders(response));
			} else if ("session".equals(status)) {
				String error = json.get("error").getAsString();
				return Response.error(new SessionError(response, error));
			} else {
				String error = json.get("error").getAsString();
				return Response.error(new ServerError(response, error));
			}
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}
}
