/*
 * Receives GCM push messages, keeps the registration result in static fields, and turns each valid
 * message into either a direct activity launch or a system notification. onMessage parses the
 * message extra as JSON and passes its fields to startNotification. startNotification builds an
 * intent to IzicabActivity that carries those fields. If the app is in the foreground, the intent
 * starts the activity at once with a playSound extra. Otherwise it is wrapped in a PendingIntent
 * behind a notification whose id comes from a static counter.
 */
package com.torvabex.izicabpro;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.torvabex.util.Android;
import com.torvabex.util.Log;
import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	
	public static Boolean onPause = false;
	/**
	 * Static, so other classes can read the latest registration id and flag without a reference to
	 * this service.
	 */
	public static String regId = null;
	public static boolean registered = false;
	
	/**
	 * Serves as both the notification id and the PendingIntent request code. It starts at 1, goes
	 * up after each posted notification, and is reset to 1 when the process restarts.
	 */
	private static int notificationIdCount = 1;
	private static final String TAG = GCMIntentService.class.toString();
	private IzicabActivity activity;
	
	public GCMIntentService() {
		// The sender id passed to the base class decides which sender this device registers with.
		super(Constants.GCM_CLIENT_SENDER_ID);
		Log.d(TAG, "############################\u00a0GCMIntentService()");
	}
	
    @Override
    public void onRegistered(Context context, String regId) {
        Log.v(TAG, "############################\u00a0Registration ID arrived!");
        Log.v(TAG, "############################\u00a0" + regId);
        GCMIntentService.regId = regId;
        registered = true;
    } 
 
    @Override
	public void onUnregistered(final Context context, String regId) {
        Log.d(TAG, "########################\u00a0onUnregistered - regId: " + regId);
        // Unregistering clears the flag but leaves the last regId in place.
        registered = false;
    } 
 
    @SuppressLint("NewApi")
	@Override
	protected void onMessage(Context context, Intent intent) {
    	
        Log.d(TAG, "######################## GCM GCM GCM GCM #####################################################");
        Log.d(TAG, "########################\u00a0onMessage - context: " + context);

        // Extract the payload from the message
        Bundle extras = intent.getExtras();

        if (extras != null) {
	        try {
	        	Log.v(TAG, "########################\u00a0onMessage - extras: " + extras.getString("message"));
		    	String extrasMessage = extras.getString("message");
		    	// The "message" extra must be a JSON string. An absent or empty one is ignored,
		    	// and a missing notifType, message or cprId throws JSONException, so no
		    	// notification is shown. resaId is optional.
		    	if (extrasMessage != null && !("".equals(extrasMessage))) {
			    	JSONObject jsonMessage = new JSONObject(extrasMessage);
			    	String notifType = jsonMessage.getString("notifType");
			    	String message = jsonMessage.getString("message");
			    	String cprId = jsonMessage.getString("cprId");
			    	// optString with a null default returns null when resaId is absent, so the
			    	// intent's resaId extra is then null.
			    	String resaId = jsonMessage.optString("resaId", null);
			    	Log.v(TAG, "!!!!!!!!!!!!!!!!! notifType:" + notifType + " message: " + message);
		    		startNotification(getString(R.string.notification_info_tile), notifType, message, "show info", cprId, resaId);
		    	}
		    } catch (JSONException e) {
		        Log.e(TAG, "############################\u00a0JSON exception");
		    }
        }
    }
    	
	public void startNotification(String title, String notifType, String message, String action, String cprId, String resaId) {
		Intent infoIntent = new Intent(this, IzicabActivity.class);
        infoIntent.putExtra("action", action);
        infoIntent.putExtra("notifType", notifType);
        infoIntent.putExtra("message", message);
        infoIntent.putExtra("cprId", cprId);
        infoIntent.putExtra("resaId", resaId);
        // ACTION_MAIN with the launcher category makes the intent look like a start from the home
        // screen.
        infoIntent.setAction(Intent.ACTION_MAIN);
        infoIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        boolean mainActivityRunning = Android.isForeground(this, getPackageName());        	
        Log.d(TAG, "############################ izicab driver is running:" + mainActivityRunning);
        if (mainActivityRunning) {
        	// NEW_TASK is needed to start an activity from a service. SINGLE_TOP hands the intent
        	// to an IzicabActivity already on top instead of creating a second one.
        	infoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            infoIntent.putExtra("playSound", true);
            startActivity(infoIntent);
        } else {
	        // Logs each extra key and value before the notification is built.
	        Bundle extras = infoIntent.getExtras();
	        if (extras != null) {
	        	for (String key: extras.keySet()) {
	        		Log.d(TAG, "!!!! " + key + ":" + extras.get(key));
	        	}
	        } else {
	        	Log.d(TAG, "!!!! no intent extras");
	        }
	        // The request code is the notification's own id, so each notification keeps its own
	        // PendingIntent and extras, and tapping an older one opens its own message.
	        PendingIntent pIntent = PendingIntent.getActivity(this, notificationIdCount, infoIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        Uri notificationSound = Uri.parse("android.resource://com.torvabex.izicabpro/2131099651");
	        // Build notification
	        NotificationCompat.Builder builder =
	                new NotificationCompat.Builder(this)
	                        .setSmallIcon(R.drawable.notification_isafe)
	                        .setContentTitle(title)
	                        .setContentText(message)
	                        .setContentIntent(pIntent)
	                        .setAutoCancel(true)
	                        .setSound(notificationSound)
	                        .setVibrate(Constants.VIBRATE_PATTERN);
	        // Get an instance of the NotificationManager service
	        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        // Build the notification and issues it with notification manager.
	        nManager.notify(notificationIdCount++, builder.build());
	        Log.d(TAG, "!!!! notification issued!");
    	}
    }
 
    @Override
	public void onError(Context context, String errorId) {
        // Only logs the error id; the registration fields are left unchanged.
        Log.e(TAG, "onError - errorId: " + errorId);
    }
}
