/*
 * Wraps the account endpoints of the server. Each method builds a JSON body or an encoded query,
 * sends it through the inherited request helpers, parses the reply as a JSON object and turns its
 * success field into a return value. IOException and JSONException become
 * UnsuccessfulRequestException. login, register, changePassword and hasSubscription let
 * NotAuthenticatedException through, while loginFacebook and forgotPassword wrap it too. Login
 * state is read only from the inherited cookie store, which logout empties and isLoggedIn scans.
 */
package com.evmefen.etarab.net;

import android.util.Log;

import java.io.IOException;
import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationClient extends RestClient {
	/**
	 * The log tag is the fully qualified class name.
	 */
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
		// Stays null when the server reports success, so a null return means the login was
		// accepted.
		String result = null;

		try {
			JSONObject request = new JSONObject();

			request.put(Fields.EMAIL, email);
			request.put(Fields.PASSWORD, password);

			String responseString = executePostRequest("doLogin", request);
			JSONObject response = new JSONObject(responseString);
			Log.d(TAG, "Login " + response);
			// Boolean.parseBoolean ignores case and reads any other text, such as "1", as false,
			// so such a reply takes the failure path and needs the message field.
			boolean success = Boolean.parseBoolean(response.getString(Fields.SUCCESS));
			if (!success) {
				result = response.getString(Fields.MESSAGE);
			}
		} catch (IOException e) {
			// Only this method logs the I/O failure before wrapping it.
			Log.e(TAG, "Error", e);
			throw new UnsuccessfulRequestException(e);
		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		}
		return result;
	}

	/**
	 * Returns a two-element array: a Boolean flag at index 0, and at index 1 the server's message
	 * on success or its error text on failure. Callers must cast both entries.
	 */
	public Object[] register(String email, String password)
			throws UnsuccessfulRequestException, NotAuthenticatedException {
		try {
			JSONObject request = new JSONObject();
			request.put(Fields.EMAIL, email);
			request.put(Fields.PASSWORD, password);
			// Registration is the only request here that also sends the value from getLanguage.
			request.put(Fields.LANGUAGE, getLanguage());
			String responseString = executePostRequest("register", request);
			JSONObject response = new JSONObject(responseString);
			boolean success = Boolean.parseBoolean(response.getString(Fields.SUCCESS));
			if (success) {
				return new Object[] { true, response.getString(Fields.MESSAGE) };
			} else {
				return new Object[] { false, response.getString(Fields.ERROR) };
			}

		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		}
	}

	/**
	 * The reply body is ignored, so any completed request counts as success. Only an exception
	 * signals failure, and NotAuthenticatedException is rewrapped so callers see one type.
	 */
	public void loginFacebook(String email, String id)
			throws UnsuccessfulRequestException {
		try {
			String query = encodeQuery(Fields.EMAIL, email, "id", id);
			executeGetRequest("loginFB", query);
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
			// This compares case-sensitively, unlike the parseBoolean checks elsewhere, so a reply
			// of "TRUE" is read as failure and the error field must then be present.
			boolean success = "true".equals(response.getString(Fields.SUCCESS));
			return !success ? response.getString(Fields.ERROR) : null;
		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		}
	}

	/**
	 * Returns the success message or the error text, so the string alone does not say which
	 * outcome occurred.
	 */
	public String forgotPassword(String email)
			throws UnsuccessfulRequestException {
		try {
			String query = encodeQuery(Fields.EMAIL, email);
			String responseString = executeGetRequest("forgotPassword", query);
			JSONObject response = new JSONObject(responseString);
			boolean success = Boolean.parseBoolean(response.getString(Fields.SUCCESS));
			if (success) {
				return response.getString(Fields.MESSAGE);
			} else {
				return response.getString(Fields.ERROR);
			}
		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (NotAuthenticatedException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		}
	}

	public boolean hasSubscription() throws UnsuccessfulRequestException, NotAuthenticatedException {
		try {
			String query = encodeQuery();
			String responseString = executeGetRequest("IsSubOK", query);
			JSONObject response = new JSONObject(responseString);
			// Reads the "valid" field rather than the success field. If it is missing,
			// JSONException is thrown and surfaces as UnsuccessfulRequestException.
			return Boolean.parseBoolean(response.getString("valid"));
		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		}
	}

	public void logout() {
		// Clears every cookie in the store, not only the authentication one, and sends nothing to
		// the server.
		getCookieStore().clear();
	}

	public boolean isLoggedIn() {
		for (Cookie cookie : getCookieStore().getCookies()) {
			// A fresh Date is taken for each cookie. The first unexpired cookie named
			// AUTHENTICATION_COOKIE ends the scan with true, and an empty store yields false.
			if (!cookie.isExpired(new Date())
					&& AUTHENTICATION_COOKIE.equals(cookie.getName())) {
				return true;
			}
		}
		return false;
	}
}
