package com.evmefen.etarab.net;

import android.util.Log;

import java.io.IOException;
import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the account endpoints. The session lives in the cookie store inherited from
 * RestClient, so logout and isLoggedIn work locally without a server call.
 */
public class AuthenticationClient extends RestClient {
	private static final String TAG = AuthenticationClient.class.getName();

	public AuthenticationClient(String url) {
		super(url);
	}

	/**
	 * A non-null result is the server's failure message. A body that does not parse or lacks the
	 * success field throws UnsuccessfulRequestException. NotAuthenticatedException from the
	 * request is passed through, not wrapped.
	 */
	public String login(String email, String password)
			throws UnsuccessfulRequestException, NotAuthenticatedException {
		String result = null;

		try {
			JSONObject request = new JSONObject();

			request.put("email", email);
			request.put("password", password);

			String responseString = executePostRequest("doLogin", request);
			JSONObject response = new JSONObject(responseString);
			Log.d(TAG, "Login " + response);
			// getString also turns a JSON boolean into "true"/"false", so both forms parse.
			// parseBoolean ignores case, and any other value counts as failure.
			boolean success = Boolean.parseBoolean(response.getString("success"));
			if (!success) {
				result = response.getString("message");
			}
		} catch (IOException e1) {
			Log.e(TAG, "Error", e1);
			throw new UnsuccessfulRequestException(e1);
		} catch (JSONException e1) {
			throw new UnsuccessfulRequestException(e1);
		}
		return result;
	}

	/**
	 * Returns a two-element array: the Boolean success flag, then the server text. The text comes
	 * from "message" on success and from "error" on failure.
	 */
	public Object[] register(String email, String password)
			throws UnsuccessfulRequestException, NotAuthenticatedException {
		try {
			JSONObject request = new JSONObject();
			request.put("email", email);
			request.put("password", password);
			request.put("lang", getLanguage());
			String responseString = executePostRequest("register", request);
			JSONObject response = new JSONObject(responseString);
			boolean success = Boolean.parseBoolean(response.getString("success"));
			if (success) {
				return new Object[] { true, response.getString("message") };
			} else {
				return new Object[] { false, response.getString("error") };
			}

		} catch (JSONException e1) {
			throw new UnsuccessfulRequestException(e1);
		} catch (IOException e1) {
			throw new UnsuccessfulRequestException(e1);
		}
	}

	/**
	 * The response body is ignored. Only transport and authentication failures are reported, both
	 * as UnsuccessfulRequestException.
	 */
	public void loginFacebook(String email, String id)
			throws UnsuccessfulRequestException {
		try {
			String url = encodeQuery("email", email, "id", id);
			executeGetRequest("loginFB", url);
		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (NotAuthenticatedException e) {
			throw new UnsuccessfulRequestException(e);
		}
	}

	/**
	 * @return null if changed successfully
	 * @throws UnsuccessfulRequestException
	 * @throws NotAuthenticatedException
	 */
	public String changePassword(String newPass)
			throws UnsuccessfulRequestException, NotAuthenticatedException {
		try {
			JSONObject request = new JSONObject();
			request.put("newPassword", newPass);

			String responseString = executePostRequest("changePassword",
					request);
			JSONObject response = new JSONObject(responseString);
			Log.d(TAG, "Change password response: " + response);
			// This comparison is case-sensitive, unlike the parseBoolean checks in the other
			// methods, so "True" counts as failure here.
			boolean success = "true".equals(response.getString("success"));
			return !success ? response.getString("error") : null;
		} catch (IOException e1) {
			throw new UnsuccessfulRequestException(e1);
		} catch (JSONException e1) {
			throw new UnsuccessfulRequestException(e1);
		}
	}

	public String forgotPassword(String email)
			throws UnsuccessfulRequestException {
		try {
			String url = encodeQuery("email", email);
			String responseString = executeGetRequest("forgotPassword", url);
			JSONObject response = new JSONObject(responseString);
			boolean success = Boolean.parseBoolean(response.getString("success"));
			if (success) {
				return response.getString("message");
			} else {
				return response.getString("error");
			}
		} catch (IOException e1) {
			throw new UnsuccessfulRequestException(e1);
		} catch (NotAuthenticatedException e1) {
			throw new UnsuccessfulRequestException(e1);
		} catch (JSONException e1) {
			throw new UnsuccessfulRequestException(e1);
		}
	}

	public boolean hasSubscription() throws UnsuccessfulRequestException, NotAuthenticatedException {
		try {
			String url = encodeQuery();
			String responseString = executeGetRequest("IsSubOK", url);
			JSONObject response = new JSONObject(responseString);
			// This endpoint reports through the "valid" key, not "success".
			boolean success = Boolean.parseBoolean(response.getString("valid"));
			return success;
		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		}
	}

	/**
	 * This only drops the local cookies. Nothing is sent to the server.
	 */
	public void logout() {
		getCookieStore().clear();
	}

	/**
	 * Only an unexpired cookie named exactly SESSIONID counts. Other cookies are ignored.
	 */
	public boolean isLoggedIn() {
		for (Cookie cookie : getCookieStore().getCookies()) {
			if (!cookie.isExpired(new Date())
					&& "SESSIONID".equals(cookie.getName())) {
				return true;
			}
		}
		return false;
	}
}
