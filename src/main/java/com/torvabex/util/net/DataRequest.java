/*
 * Volley request that expects a JSON envelope with a status field and hands the listener its data
 * member as a string. On "ok" the data value's text is delivered. On "session" a SessionError
 * carries the envelope's error text, and any other status gives a ServerError. Malformed JSON, a
 * missing key or an unsupported charset become a ParseError. Both constructors turn caching off
 * and apply the default timeout.
 */
package com.torvabex.util.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.torvabex.util.Log;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class DataRequest extends Request<String> {
	private static final String TAG = ObjectRequest.class.toString();
	private final Response.Listener<String> mListener;

	public DataRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.mListener = listener;
		setShouldCache(false);
		VolleyUtils.setDefaultTimeout(this);
	}

	public DataRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Gson gson) {
		super(method, url, errorListener);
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
			// Logs the body decoded with the platform default charset, before the header's charset
			// is applied.
			Log.d(TAG, "DataRequest got: "+new String(response.data));
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			JSONObject json = new JSONObject(jsonString);
			String status = json.getString("status");
			if ("ok".equals(status)) {
				// A string value comes through as-is; an object or array comes through as its JSON
				// text.
				String result = json.get("data").toString();
				return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
			} else if ("session".equals(status)) {
				// A missing error key throws JSONException, which ends up as a ParseError.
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
