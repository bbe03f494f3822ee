// Stand-in for the GCM push service client: the service that gets registration results and
// push messages, as intents delivered to it.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Dispatches each intent it is started with: a registration intent to onRegistered,
 * onUnregistered or onError by its extras, any other intent to onMessage as a push message.
 */
public abstract class GCMBaseIntentService extends IntentService {

	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	/**
	 * The sender ids are ignored here; the GCM library's base service keeps them.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any action other than registration counts as a push message here; the GCM library passes
		// only RECEIVE intents to onMessage.
		if (!ACTION_REGISTRATION.equals(intent.getAction())) {
			onMessage(this, intent);
		} else if (intent.hasExtra(EXTRA_ERROR)) {
			onError(this, intent.getStringExtra(EXTRA_ERROR));
		} else if (intent.hasExtra(EXTRA_UNREGISTERED)) {
			onUnregistered(this, intent.getStringExtra(EXTRA_UNREGISTERED));
		} else {
			onRegistered(this, intent.getStringExtra(EXTRA_REGISTRATION_ID));
		}
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);
}
