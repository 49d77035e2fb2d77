/*
 * A broadcast receiver that only logs each broadcast it receives; it reads nothing from the intent
 * and starts no other work.
 */
package com.torvabex.izicabpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvabex.util.Log;

public class InfoNotificationReceiver extends BroadcastReceiver {

	public static final String TAG = InfoNotificationReceiver.class.toString();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive");
	}
}
