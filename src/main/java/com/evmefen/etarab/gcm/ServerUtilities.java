/*
 * Sends the device's GCM registration id to the app's server with an HTTP GET and reads a JSON
 * answer. register and unregister both go through send. send builds the URL from Cloud.SERVER_URL
 * and a path format, encodes the id, and reports whether the JSON field success parses as true.
 * Only unregister acts on that result.
 */
package com.evmefen.etarab.gcm;

import android.content.Context;
import android.util.Log;

import com.evmefen.etarab.data.Cloud;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Tells the app's server this device's GCM registration id. Calls run on the caller's thread, so
 * they must not be made on the UI thread.
 */
public class ServerUtilities {

	private static final String TAG = "ServerUtilities";

	public static void register(Context context, String regId) {
		// The outcome is only logged; nothing here records whether the server accepted the
		// registration.
		send("registerDevice.aspx?regId=%s&os=3", regId);
	}

	/**
	 * The registered-on-server flag is cleared only when the server confirms.
	 */
	public static void unregister(Context context, String regId) {
		if (send("unregisterDevice.aspx?regId=%s", regId)) {
			GCMRegistrar.setRegisteredOnServer(context, false);
		}
	}

	/**
	 * Returns whether the server answered with "success" true; failures are only logged.
	 */
	private static boolean send(String path, String regId) {
		HttpURLConnection connection = null;
		try {
			// The id is URL-encoded before it fills %s, so characters such as '+' or '/' in it
			// cannot change the query.
			String url = Cloud.SERVER_URL + String.format(path, URLEncoder.encode(regId, "UTF-8"));
			connection = (HttpURLConnection) new URL(url).openConnection();
			// The \A delimiter makes Scanner return the whole stream as one token.
			String body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
			// getString throws JSONException when success is missing. parseBoolean ignores case,
			// so "True" counts and any other text counts as false.
			if (Boolean.parseBoolean(new JSONObject(body).getString("success"))) {
				return true;
			}
			Log.e(TAG, "Server refused " + path + ": " + body);
		} catch (IOException e) {
			Log.e(TAG, "Cannot reach " + path, e);
		} catch (JSONException e) {
			Log.e(TAG, "Bad answer to " + path, e);
		} finally {
			if (connection != null) {
				// Running in finally, this releases the connection on success, refusal and failure
				// alike.
				connection.disconnect();
			}
		}
		return false;
	}
}
