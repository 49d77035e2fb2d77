// Stand-in for the GCM client's GCMRegistrar: makes a local registration id and hands it to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static volatile String regId;

	private GCMRegistrar() {
	}

	/** Sends a registration intent with a new random id; the service calls onRegistered. */
	public static void register(Context context, String... senderIds) {
		regId = UUID.randomUUID().toString();
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		startAppService(context, intent);
	}

	/** Sends an "unregistered" intent with the last id; the service calls onUnregistered. */
	public static void unregister(Context context) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.putExtra(EXTRA_UNREGISTERED, regId);
		regId = null;
		startAppService(context, intent);
	}

	public static void onDestroy(Context context) {
	}

	/** Delivers the intent to the app's service, <package>.GCMIntentService. */
	static void startAppService(Context context, Intent intent) {
		String pkg = context.getPackageName();
		intent.setClassName(pkg, pkg + ".GCMIntentService");
		context.startService(intent);
	}
}
