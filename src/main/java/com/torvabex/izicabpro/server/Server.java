package com.torvabex.izicabpro.server;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.torvabex.izicabpro.Constants;
import com.torvabex.util.Log;
import com.torvabex.util.net.DataRequest;
import com.torvabex.util.net.FieldRequest;
import com.torvabex.util.net.ObjectByTypeRequest;
import com.torvabex.util.net.ObjectRequest;
import com.torvabex.util.net.RequestParameters;
import com.torvabex.util.net.VolleyUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Centralizes and facilitates requests to the server
 */
public abstract class Server<T>{

	/**
	 * toString yields "class " followed by the fully qualified name, so every log tag carries that
	 * prefix rather than the simple name.
	 */
	private static final String TAG  = Server.class.toString();

	protected boolean requestingServiceURL = false;
	/**
	 * Kept in a HashSet, so a listener added twice is notified once per event, and notification
	 * order is not defined.
	 */
	protected HashSet<Listener<T>> listeners = new HashSet<Listener<T>>();
	
	/**
	 * Holds one Runnable per service string. Registering again for the same string replaces the
	 * earlier one.
	 */
	protected HashMap<String, Runnable> preRequestCode = new HashMap<String, Runnable>();
	protected HashMap<String, Runnable> postRequestCode = new HashMap<String, Runnable>();
	
	/**
	 * This stays null until a subclass sets it. While it is null, every request method sends
	 * nothing and reports "Service URL is not set." to listeners only.
	 */
	protected String serviceURL;
	protected RequestQueue requestQueue;
	protected ConnectionHandler connectionHandler;
	
	public Server(RequestQueue rq, ConnectionHandler ch){
		requestQueue = rq;
		connectionHandler = ch;
	}

	/**
	 * Evaluates current network connection and, if none exists, handles
	 * the situation
	 * @return true if a there is a network connection, false if not
	 */
	public boolean assertConnection(){
		// Calls onNoConnection every time the check fails. The request methods then return
		// silently, so neither the wrapper nor the listeners hear anything.
		if(connectionHandler.hasConnection())
			return true;
		else
			connectionHandler.onNoConnection();
		
		return false;
	}
	
	public boolean isReachable(){
		return serviceURL != null;
	}
	
	public void requestField(final T requestType, final String serviceString, final RequestParameters params, final String field, final RequestWrapper<T> wrapper){

		if(!assertConnection())
			return;
		
		// Only listeners are told here. The wrapper gets no beforeRequest and no error for this
		// request.
		if(serviceURL == null){
			notifyError(requestType, "Service URL is not set.");
			return;
		}

		String requestUrl = serviceURL + serviceString;
		
		// getParams is called when Volley builds the request body, not here, so params must be
		// non-null by then. No timeout is set, so the request class default applies.
		FieldRequest request = new FieldRequest(Request.Method.POST, requestUrl, field, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(TAG, "server response: " + response);
						// Post-request code runs before the wrapper and the listeners, so both see
						// its effects. The wrapper is always notified before the listeners.
						runPostRequestCode(serviceString);
						if(wrapper != null)
							wrapper.requestSuccess(requestType, response);
						
						notifySuccess(requestType, response);
					}
					
				},
				new Response.ErrorListener() {
	             	@Override
	             	public void onErrorResponse(VolleyError error) {
	            		Log.d(TAG, "error: " + error);
	            		runPostRequestCode(serviceString);
	            		
	            		if(wrapper != null)
	            			wrapper.requestError(requestType, error);
	            		notifyError(requestType, error);
	             	}
				}) {
			       @Override
			       public Map<String, String> getParams() {
			    	   return params.getAsMap();
			       }
			   };

		// The order is wrapper.beforeRequest, then pre-request code, then queueing, so both finish
		// before any response can arrive.
		if(wrapper != null)
			wrapper.beforeRequest(requestType);
		
		runPreRequestCode(serviceString);
		Log.d(TAG, "Sending request : " + requestUrl);
	    requestQueue.add(request);
	}
	
	/**
	 * Requests that the Server wrap a string response, using a 30 second
	 * timeout
	 * @param serviceString a string appended to the service URL
	 * @param params the parameters for the request
	 * @param wrapper the RequestWrapper to wrap the response in
	 */
	public void requestData(final T requestType, final String serviceString, final RequestParameters params, final RequestWrapper<T> wrapper ){
		// Connection is checked here and again in the overload. On failure the overload is
		// skipped, so onNoConnection runs once.
		if(assertConnection())
			requestData(requestType, serviceString, params, wrapper, Constants.DEFAULT_SOCKET_TIMEOUT);
	}
	
	/**
	 * Requests that the Server wrap a string response
	 * @param serviceString a string appended to the service URL
	 * @param params the parameters for the request
	 * @param wrapper the RequestWrapper to wrap the response in
	 * @param requestTimeout the time-out for the request
	 */
	public void requestData(final T requestType, final String serviceString, final RequestParameters params, final RequestWrapper<T> wrapper, int requestTimeout){

		if(!assertConnection())
			return;
		
		if(serviceURL == null){
			notifyError(requestType, "Service URL is not set.");
			return;
		}

		String requestUrl = serviceURL + serviceString;
		
		DataRequest request = new DataRequest(Request.Method.POST, requestUrl, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(TAG, "server response: " + response);
						runPostRequestCode(serviceString);
						
						if(wrapper != null)
							wrapper.requestSuccess(requestType, response);
						
						notifySuccess(requestType, response);						
					}
					
				}, 
				new Response.ErrorListener() {
	             	@Override
	             	public void onErrorResponse(VolleyError error) {
	             		Log.d(TAG, "error: " + error);
	             		runPostRequestCode(serviceString);
	             		if(wrapper != null)
	             			wrapper.requestError(requestType, error);
	             		
	             		notifyError(requestType, error);
	             	}
				}) {
			       @Override
			       public Map<String, String> getParams() {
			    	   return params.getAsMap();
			       }
			   };
			   
		// Only the DataRequest paths apply an explicit timeout.
		VolleyUtils.setTimeout(request, requestTimeout);
		
		if(wrapper != null)	
			wrapper.beforeRequest(requestType);
		
		runPreRequestCode(serviceString);
		Log.d(TAG, "Sending request : " + requestUrl);
	    requestQueue.add(request);
	}
	
	/**
	 * Requests that the Server wrap a string response, using a 30 second
	 * timeout.  The wrapper methods will be called on the calling thread
	 * in line with the request.
	 * @param serviceString a string appended to the service URL
	 * @param params the parameters for the request
	 * @param wrapper the RequestWrapper to wrap the response in
	 */
	public void requestDataBlocking(final T requestType, final String serviceString, final RequestParameters params, final RequestWrapper<T> wrapper ){
		// No connection check here; the overload performs it once.
		requestDataBlocking(requestType, serviceString, params, wrapper, Constants.DEFAULT_SOCKET_TIMEOUT);
	}
	
	/**
	 * Requests that the Server wrap a string response.  The wrapper methods 
	 * will be called on the calling thread in line with the request.
	 * @param serviceString a string appended to the service URL
	 * @param params the parameters for the request
	 * @param wrapper the RequestWrapper to wrap the response in
	 * @param requestTimeout the time-out for the request
	 */
	public void requestDataBlocking(final T requestType, final String serviceString, final RequestParameters params, 
			final RequestWrapper<T> wrapper, int requestTimeout){

		// Blocks the caller for up to requestTimeout ms. The future completes on Volley's delivery
		// thread, which is the main thread by default. If this runs on that thread, get waits out
		// the full timeout.
		if(!assertConnection())
			return;
		
		if(serviceURL == null){
			Log.d(TAG, "Cannot send request : service URL is null");
			notifyError(requestType, "Service URL is not set.");			
			return;
		}

		String requestUrl = serviceURL + serviceString;
		
		Log.d(TAG, "######## sending to url: " + requestUrl);
		
		RequestFuture<String> future = RequestFuture.newFuture();
		
		// The future serves as both listener and error listener. Post-request code and registered
		// listeners therefore never run for blocking requests; only the wrapper is told.
		DataRequest request = new DataRequest(Request.Method.POST, requestUrl, future, future) {
			       @Override
			       public Map<String, String> getParams() {
			    	   return params.getAsMap();
			       }
			   };

			   
		VolleyUtils.setTimeout(request, requestTimeout);
		
		if(wrapper != null)	
			wrapper.beforeRequest(requestType);
		
		runPreRequestCode(serviceString);
		Log.d(TAG, "Sending request : " + requestUrl);
	    requestQueue.add(request);

		try {
			// Failures reach the wrapper as the caught exception itself: TimeoutException,
			// InterruptedException, or an ExecutionException wrapping the VolleyError. This
			// differs from the asynchronous methods, which pass the VolleyError directly.
			String response = future.get(requestTimeout, TimeUnit.MILLISECONDS);
			Log.d(TAG, "Blocking request returned: " +  response);
			if(wrapper != null)
				wrapper.requestSuccess(requestType, response);
		} catch (TimeoutException e) {
			if(wrapper != null)
				wrapper.requestError(requestType, e);
		} catch (InterruptedException e) {
			if(wrapper != null)
				wrapper.requestError(requestType, e);
		} catch (ExecutionException e) {
			if(wrapper != null)
				wrapper.requestError(requestType, e);
		}

		Log.d(TAG, "Blocking request complete");
	}
	
	/**
	 * ObjectRequest converts the response into an instance of clazz, and that instance is what the
	 * wrapper and listeners receive.
	 */
	public <C> void requestObject(final T requestType, final String serviceString, final  RequestParameters params, final Class<C> clazz, final RequestWrapper<T> wrapper){
	
		if(!assertConnection())
			return;
		
		if(serviceURL == null){
			notifyError(requestType, "Service URL is not set.");
			return;
		}

		String requestUrl = serviceURL + serviceString;
		
		ObjectRequest<C> request = new ObjectRequest<C>(Request.Method.POST, requestUrl, clazz, 
				new Response.Listener<C>() {
					@Override
					public void onResponse(C response) {
						Log.d(TAG, "server response: " + response);
						runPostRequestCode(serviceString);
						
						if(wrapper != null)
							wrapper.requestSuccess(requestType, response);
						
						notifySuccess(requestType, response);
					}
					
				}, 
				new Response.ErrorListener() {
	             	@Override
	             	public void onErrorResponse(VolleyError error) {
	             		Log.d(TAG, "error: " + error);
	             		runPostRequestCode(serviceString);
	             		if(wrapper != null)
	             			wrapper.requestError(requestType, error);
	             		notifyError(requestType, error);
	             	}
				}) {
			       @Override
			       public Map<String, String> getParams() {
			    	   return params.getAsMap();
			       }
			   };
			   
		if(wrapper != null)	
			wrapper.beforeRequest(requestType);
		runPreRequestCode(serviceString);
		Log.d(TAG, "Sending request : " + requestUrl);
	    requestQueue.add(request);
	}
	
	/**
	 * Requests that the Server process the response with the specified Type
	 * @param serviceString a string appended to the service URL
	 * @param params the parameters for the request
	 * @param wrapper the RequestWrapper to wrap the response in
	 */
	public void requestObjectByType(final T requestType, final String serviceString, final RequestParameters params, final Type type, final RequestWrapper<T> wrapper ){
		
		if(!assertConnection())
			return;
		
		if(serviceURL == null){
			notifyError(requestType, "Service URL is not set.");
			return;
		}

		String requestUrl = serviceURL + serviceString;
		
		ObjectByTypeRequest request = new ObjectByTypeRequest(Request.Method.POST, requestUrl, type, 
				new Response.Listener<Object>() {
					@Override
					public void onResponse(Object response) {
						Log.d(TAG, "server response: " + response);
						runPostRequestCode(serviceString);
						if(wrapper != null)
							wrapper.requestSuccess(requestType, response);
						notifySuccess(requestType, response);
					}
					
				}, 
				new Response.ErrorListener() {
	             	@Override
	             	public void onErrorResponse(VolleyError error) {
	             		Log.d(TAG, "error: " + error + " cause : " + error.getCause());
	             		runPostRequestCode(serviceString);
	             		if(wrapper != null)
	             			wrapper.requestError(requestType, error);
	             		notifyError(requestType, error);
	             	}
				}) {
			       @Override
			       public Map<String, String> getParams() {
			    	   return params.getAsMap();
			       }
			   }
			   
			   ;
			   
		if(wrapper != null)	
			wrapper.beforeRequest(requestType);
		runPreRequestCode(serviceString);
		Log.d(TAG, "Sending request : " + requestUrl);
	    requestQueue.add(request);
	
	}
	
	/**
	 * Registers Runnables for invocation before the specified request
	 * @param serviceString the request identifier at which the code will be executed
	 * @param code the Runnable whose run method will be called before the specified request
	 */
	public void addPreRequestCodeForService(String serviceString, Runnable code){
		// One Runnable per service string; a later call for the same string overwrites the earlier
		// one. The Runnable runs on the thread that sends the request.
		preRequestCode.put(serviceString, code);
	}
	
	/**
	 * Registers Runnables for invocation after the specified request
	 * @param serviceString the request identifier at which the code will be executed
	 * @param code the Runnable whose run method will be called after the specified request
	 */
	public void addPostRequestCodeForService(String serviceString, Runnable code){
		// One Runnable per service string, overwritten like pre-request code. It runs on the
		// thread that delivers the response or error.
		postRequestCode.put(serviceString, code);
	}
	
	public void runPreRequestCode(String serviceString){
        Runnable code = preRequestCode.get(serviceString);
        if(code != null)
        	code.run();
	}
	
	public void runPostRequestCode(String serviceString){
        Runnable code = postRequestCode.get(serviceString);
        if(code != null)
        	code.run();
	}
	
	/**
	 * An interface used to allow a class to notify another class of a network response.
	 */
	public interface Listener<U>{
		/**
		 * The handler for a successful message from the server
		 */
		public void requestSuccess(U requestType, Object result);
		/**
		 * The handler for erroneous messages from the server
		 */
		public void requestError(U requestType, Object error);
	}
	
	/**
	 * A Listener that also performs necessary pre-request code.  
	 * The RequestWrapper adds a beforeRequest method that will be called before the 
	 * request occurs.
	 */
	public interface RequestWrapper<U> extends Listener<U> {
		/**
		 * Perform necessary pre-request code by calling this method before a 
		 * request is sent.
		 */
		public void beforeRequest(U requestType);
	}
	
	/**
	 * No-op defaults, so a subclass overrides only the callbacks it needs.
	 */
	public abstract static class DefaultRequestWrapper<U> implements RequestWrapper<U>{
		public void beforeRequest(U requestType){
			
		}
		public void requestSuccess(U requestType, Object result){
			
		}
		public void requestError(U requestType, Object error){
			
		}
		
	}
	
	
	/**
	 * A Listener with a field for the result of a blocking request.
	 */
	public static class BlockingListener<T> implements Listener<T>{
		public Object returnValue;
		public BlockingListener(){}
		@Override
		public void requestSuccess(T requestType, Object result) {}
		@Override
		public void requestError(T requestType, Object error) {}			
	}
	
	/**
	 * Same test as isReachable.
	 */
	public boolean hasServiceURL(){
		return serviceURL != null;
	}
	
	public void addListener(Listener<T> listener){
		listeners.add(listener);
	}
	
	public void removeListener(Listener<T> listener){
		listeners.remove(listener);
	}
	
	protected void notifySuccess(T requestType, Object result){
		// Listeners must not call addListener or removeListener from inside a callback, or the
		// HashSet iterator throws ConcurrentModificationException.
		for(Listener<T> listener : listeners){
			listener.requestSuccess(requestType, result);
		}
	}
	
	protected void notifyError(T requestType, Object error){
		for(Listener<T> listener : listeners){
			listener.requestError(requestType, error);
		}
	}
}
