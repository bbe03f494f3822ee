// Stand-in for the Facebook sign-in and social service: sign-in completes at once with a made-up
// token, "me" answers a fixed profile, and posts are kept in memory in POSTS.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Facebook {

	public static final int FORCE_DIALOG_AUTH = -1;

	/**
	 * The profile that request("me") answers.
	 */
	public static final String ME = "{\"id\":\"1000001\",\"email\":\"facebook.user@example.com\"}";

	/**
	 * The parameters of every post, feed requests and feed dialogs alike, oldest first.
	 */
	public static final List<Bundle> POSTS = new CopyOnWriteArrayList<Bundle>();

	private static final long SESSION_LENGTH = 60L * 24 * 60 * 60 * 1000;

	private String accessToken;
	private long accessExpires;

	/**
	 * The app id is ignored here, while the SDK's constructor throws when it is null.
	 */
	public Facebook(String appId) {
	}

	/**
	 * Signs in at once: sets a new token valid for 60 days, then completes with the token and its
	 * lifetime in seconds, as a finished authorize dialog does.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		accessToken = UUID.randomUUID().toString();
		accessExpires = System.currentTimeMillis() + SESSION_LENGTH;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(SESSION_LENGTH / 1000));
		listener.onComplete(values);
	}

	/**
	 * Keeps the dialog's parameters as a post and completes with its post_id.
	 */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		POSTS.add(parameters);
		Bundle values = new Bundle();
		values.putString("post_id", String.valueOf(POSTS.size()));
		listener.onComplete(values);
	}

	public String request(String graphPath) throws IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	/**
	 * A POST is kept as a post and answers its id; anything else answers the profile.
	 */
	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		if ("POST".equals(httpMethod)) {
			POSTS.add(parameters);
			return "{\"id\":\"" + POSTS.size() + "\"}";
		}
		return ME;
	}

	/**
	 * The SDK's logout also clears cookies and expires the session on the server and returns its
	 * response. Here it only resets the token and expiry.
	 */
	public void logout(Context context) throws IOException {
		accessToken = null;
		accessExpires = 0;
	}

	/**
	 * True while a token is set and not expired; an expiry of 0 never expires.
	 */
	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/**
	 * Results of sign-in and dialogs.
	 */
	public interface DialogListener {

		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
