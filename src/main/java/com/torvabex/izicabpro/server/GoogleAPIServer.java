/*
 * Builds Google Maps Directions and Distance Matrix GET requests from an origin and destination
 * coordinate pair and adds them to a Volley RequestQueue. GSONRequest parses each JSON reply into
 * the given response class. Both send methods first call assertConnection, which asks the injected
 * ConnectionHandler. When there is no connection, that handler's onNoConnection runs and nothing
 * is queued, so neither listener passed in is ever called.
 */
package com.torvabex.izicabpro.server;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.torvabex.izicabpro.server.response.DirectionsResponse;
import com.torvabex.izicabpro.server.response.DistanceMatrixResponse;
import com.torvabex.util.Log;
import com.torvabex.util.net.GSONRequest;

public class GoogleAPIServer {

    private static final String TAG = GoogleAPIServer.class.toString();

    /**
     * Each placeholder takes a "lat,lng" string, so origin 1.5, 2.0 fills %1$s as "1.5,2.0".
     */
    public final static String GET_DIRECTIONS_SERVICE ="http://maps.googleapis.com/maps/api/directions/json?origin=%1$s&destination=%2$s&sensor=false&units=metric&mode=driving";
    public final static String GET_DISTANCE_MATRIX_SERVICE ="http://maps.googleapis.com/maps/api/distancematrix/json?origins=%1$s&destinations=%2$s&units=metric&mode=driving";

    private RequestQueue requestQueue;
    private ConnectionHandler connectionHandler;

    public GoogleAPIServer(RequestQueue queue, ConnectionHandler connectionHandler) {
        this.requestQueue = queue;
        this.connectionHandler=connectionHandler;
    }

    /**
     * Returns true with no side effect when connected; otherwise it notifies the handler before
     * returning false.
     */
    public boolean assertConnection() {
        if (connectionHandler.hasConnection()) {
            return true;
        } else {
            connectionHandler.onNoConnection();
            return false;
        }
    }
    public void sendGetDirectionsRequest(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude, final Response.Listener<DirectionsResponse> successListener, final Response.ErrorListener errorListener) {
        if (assertConnection()) {
            // Concatenating doubles uses Double.toString, which is locale-independent, so the
            // decimal separator is always '.' whatever the device locale.
            String url=String.format(GET_DIRECTIONS_SERVICE,fromLatitude+","+fromLongitude,toLatitude+","+toLongitude);
            GSONRequest<DirectionsResponse> request = new GSONRequest<DirectionsResponse>(Request.Method.GET,url ,DirectionsResponse.class, successListener, errorListener);
            Log.d(TAG,"sendGetDirectionsRequest: "+url);
            // Queuing is asynchronous; the result or error arrives later through the listeners
            // passed in.
            requestQueue.add(request);
        }
    }
    public void sendGetDistanceMatrixRequest(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude, final Response.Listener<DistanceMatrixResponse> successListener, final Response.ErrorListener errorListener) {
        if (assertConnection()) {
            String url=String.format(GET_DISTANCE_MATRIX_SERVICE,fromLatitude+","+fromLongitude,toLatitude+","+toLongitude);
            GSONRequest<DistanceMatrixResponse> request = new GSONRequest<DistanceMatrixResponse>(Request.Method.GET,url ,DistanceMatrixResponse.class, successListener, errorListener);
            Log.d(TAG,"sendGetDistanceMatrixRequest: "+url);
            requestQueue.add(request);
        }
    }
}
