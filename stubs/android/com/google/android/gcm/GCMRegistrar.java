// Stand-in for the GCM push service client: registration makes a local id and starts the app's
// GCMIntentService with it, as the push service would; no outside service is contacted.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Keeps the registration id and the registered-on-server flag in the "gcm" preferences.
 */
public final class GCMRegistrar {

	private static final String PREFERENCES = "gcm";
	private static final String REGISTRATION_ID = "registration_id";
	private static final String ON_SERVER = "registered_on_server";

	private GCMRegistrar() {
	}

	/**
	 * Accepts every device, whereas the GCM library throws UnsupportedOperationException when the
	 * device cannot use GCM.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * Checks nothing, whereas the GCM library throws IllegalStateException when the manifest lacks
	 * the needed permissions or receivers.
	 */
	public static void checkManifest(Context context) {
	}

	public static void onDestroy(Context context) {
	}

	/**
	 * Makes an id on the first call and keeps it; each call hands the id to onRegistered.
	 */
	public static void register(Context context, String senderId) {
		// senderId goes unused here.
		String id = getRegistrationId(context);
		if (id.length() == 0) {
			id = UUID.randomUUID().toString();
			getPreferences(context).edit().putString(REGISTRATION_ID, id).commit();
		}
		startService(context, GCMBaseIntentService.EXTRA_REGISTRATION_ID, id);
	}

	/**
	 * Forgets the id and hands it to onUnregistered. The registered-on-server flag is left to the app.
	 */
	public static void unregister(Context context) {
		String id = getRegistrationId(context);
		getPreferences(context).edit().remove(REGISTRATION_ID).commit();
		startService(context, GCMBaseIntentService.EXTRA_UNREGISTERED, id);
	}

	/**
	 * Returns "" when not registered.
	 */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(REGISTRATION_ID, "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(ON_SERVER, flag).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Starts the app's GCMIntentService (in the root package) with a registration intent.
	 */
	private static void startService(Context context, String extra, String id) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra(extra, id);
		context.startService(intent);
	}
}
