// Stand-in for the Facebook sign-in and social service: only the request listener type the app
// names; requests are made through Facebook.request.
package com.facebook.android;

public class AsyncFacebookRunner {

	/**
	 * Result of a request made off the caller's thread.
	 */
	public interface RequestListener {

		/**
		 * Only completion here; the SDK's listener also declares error callbacks.
		 */
		void onComplete(String response, Object state);
	}
}
