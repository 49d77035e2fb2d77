// Stand-in for the GCM client's GCMBaseIntentService: dispatches registration and message intents.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		// The sender ids are ignored here, while the library keeps them and names its worker
		// thread after them.
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			if (intent.hasExtra(GCMRegistrar.EXTRA_ERROR))
				onError(this, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
			else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED))
				onUnregistered(this, intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED));
			else
				onRegistered(this, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			onMessage(this, intent);
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);
}
