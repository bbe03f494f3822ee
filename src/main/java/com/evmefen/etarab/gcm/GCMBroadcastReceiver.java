package com.evmefen.etarab.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Handles both push payloads and plain text messages, which share the GCMUtil.RECEIVER_MESSAGE
 * extra key.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only intents with the "PUSH" flag carry a serialized PushMessage; anything else carries
		// a String and is only logged.
		boolean isPush = intent.getBooleanExtra("PUSH", false);
		if (isPush) {
			GCMUtil .showNotification((PushMessage) intent.getSerializableExtra(GCMUtil.RECEIVER_MESSAGE), context);
		} else {
			String message = intent.getStringExtra(GCMUtil.RECEIVER_MESSAGE);
			Log.i("eTarab", "received message : " + message); 
		}
	}

}
