/*
 * Whenever an alarm broadcast arrives, this receiver asks GCM again to register the device under
 * GCMUtil.SENDER_ID.
 */
package com.evmefen.etarab.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

public class AlarmBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		GCMRegistrar.register(context, GCMUtil.SENDER_ID);
	} 
	
}
