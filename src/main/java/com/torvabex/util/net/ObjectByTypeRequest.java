/*
 * Volley request that uses Gson to deserialize the data member of a status/data/error JSON
 * envelope into a reflective Type, so generic targets such as lists can be described. The body is
 * decoded with the header charset, logged and parsed into a tree. On "ok" data is converted to the
 * target. "session" yields SessionError and other statuses ServerError. Malformed JSON, or data
 * that doesn't fit the type, is reported as ParseError. Caching is disabled and the default
 * timeout applied.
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
import java.lang.reflect.Type;

public class ObjectByTypeRequest extends Request<Object> {
	private static final String TAG = ObjectByTypeRequest.class.toString();
	private final Gson mGson;
	private final Response.Listener<Object> mListener;
	/**
	 * Target of the Gson conversion. The listener receives a plain Object and must cast it.
	 */
	private final Type mType;

	public ObjectByTypeRequest(int method, String url, Type type, Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.mType = type;
		this.mListener = listener;
		mGson = new Gson();
		setShouldCache(false);
		VolleyUtils.setDefaultTimeout(this);
	}

	/**
	 * Uses the caller's Gson, so its registered adapters and settings apply. The other constructor
	 * builds a plain Gson.
	 */
	public ObjectByTypeRequest(int method, String url, Type type, Response.Listener<Object> listener, Response.ErrorListener errorListener, Gson gson) {
		super(method, url, errorListener);
		this.mType = type;
		this.mListener = listener;
		this.mGson = gson;
		setShouldCache(false);
		VolleyUtils.setDefaultTimeout(this);
	}

	@Override
	protected void deliverResponse(Object response) {
		mListener.onResponse(response);
	}

	@Override
	protected Response<Object> parseNetworkResponse(NetworkResponse response) {
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			Log.d(TAG, "server response=" + jsonString);
			JsonParser parser = new JsonParser();
			JsonObject json = (JsonObject) parser.parse(jsonString);
			String status = json.get("status").getAsString();
			if ("ok".equals(status)) {
				JsonElement jsonData = json.get("data");
				// A data value that is the JSON string "empty" is swapped for an empty array. A
				// list type then yields an empty list instead of failing on a string.
				if ("\"empty\"".equals(jsonData.toString()))
					jsonData = parser.parse("[]");
				return Response.success(mGson.fromJson(jsonData, mType), HttpHeaderParser.parseCacheHeaders(response));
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
