/*
 * Logs each connection-change broadcast it receives, followed by every key and value in its
 * extras, and changes no state.
 */
package com.torvabex.izicabpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torvabex.util.Log;

public class OnUpdateConnectionReceiver extends BroadcastReceiver {

	public static final String TAG = OnUpdateConnectionReceiver.class.toString();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Logging the whole intent prints its action, so the log shows which broadcast arrived.
		Log.d(TAG, "~~~~~~~~~~ received connection changed: " + intent);
		Bundle extras = intent.getExtras();
        for (String key: extras.keySet()) {
        	Log.d(TAG, "~~~~~~~~~~ " + key + ":" + extras.get(key));
        }
	}
}
