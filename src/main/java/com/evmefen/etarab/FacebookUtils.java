/*
 * Keeps one Facebook session for the app and uses it to sign in, sign out, read the user's email
 * and id, and post to the user's feed. Saved preferences carry the access token, its expiry, the
 * email and the id across runs: the constructor restores the session from them and each completed
 * authorization stores it again. Posts, profile fetches and logouts all run on one shared
 * single-thread executor, so they run one at a time in the order they were queued. Sign-in and
 * share requests that find no valid session open the authorize dialog with this enum as listener,
 * and onComplete then saves the session and resumes any pending share.
 */
package com.evmefen.etarab;

import android.os.Bundle;
import android.util.Log;

import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.entities.ShareableItem;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public enum FacebookUtils implements Facebook.DialogListener {
  INSTANCE;

  private static final String TAG = FacebookUtils.class.getName();
  private static final String APP_ID = "YOUR_FACEBOOK_APP_ID"; //$NON-NLS-1$
  private static final String[] PERMISSIONS = new String[] {"publish_stream", "read_stream", "offline_access"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  private static final String EMAIL = "email"; //$NON-NLS-1$
  private static final String ID = "id"; //$NON-NLS-1$

  private static final String ACCESS_TOKEN = "ACCESS_TOKEN"; //$NON-NLS-1$
  private static final String ACCESS_EXPIRES = "ACCESS_EXPIRES"; //$NON-NLS-1$
  /**
   * Single worker thread: queued tasks run strictly one after another, so a logout queued after a
   * post starts only once that post has finished.
   */
  private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

  private Facebook facebook;
  /**
   * Item waiting to be shared once authorization completes; showShareMessageDialog clears it after
   * reading it, so it is offered once.
   */
  private ShareableItem shareItem;

  FacebookUtils() {
    facebook = new Facebook(APP_ID);
    String token = Preferences.getPreferences().getString(ACCESS_TOKEN, null);
    long expires = Preferences.getPreferences().getLong(ACCESS_EXPIRES, -1);

    if (token != null) {
      facebook.setAccessToken(token);
    }
    // -1 marks an expiry that was never saved, and the session's expiry is then left as the
    // library set it.
    if (expires != -1) {
      facebook.setAccessExpires(expires);
    }

  }

  public boolean isLoggedIn() {
    // Needs both a token saved in preferences and a session the library still treats as valid;
    // once logout removes the saved token this returns false, even before the library logout has
    // run.
    return isLogin() && facebook.isSessionValid();
  }

  private boolean isLogin() {
    String token = Preferences.getPreferences().getString(ACCESS_TOKEN, null);
    return token != null;
  }

  public void login() {
    // With a valid session the dialog is skipped and the app's own service is signed into with the
    // saved email and id; otherwise authorization ends in onComplete, which does that sign-in
    // itself when needed.
    if (isLoggedIn()) {
      loginFacebookToEtarab();
    } else {
      facebook.authorize(UserApplication.getInstance().getActivity(), PERMISSIONS, Facebook.FORCE_DIALOG_AUTH, this);
    }
  }

  public String getEmail() {
    return Preferences.getPreferences().getString(EMAIL, ""); //$NON-NLS-1$
  }

  public void loginFacebookToEtarab() {
    // Values never saved come through as empty strings, for example while saveInfo is still
    // waiting on the executor.
    String email = Preferences.getPreferences().getString(EMAIL, ""); //$NON-NLS-1$
    String userId = Preferences.getPreferences().getString(ID, ""); //$NON-NLS-1$
    Cloud.INSTANCE.loginFacebook(email, userId);
  }

  public void logout() {
    EXECUTOR.execute(new Runnable() {
      @Override
      public void run() {
        try {
          // The stored token and expiry are removed first, so isLoggedIn reports false from here
          // on even if the library logout then throws.
          Preferences.getPreferences().edit().remove(ACCESS_EXPIRES).remove(ACCESS_TOKEN).commit();
          Log.d(TAG, "Logout from Facebook"); //$NON-NLS-1$
          facebook.logout(UserApplication.getInstance());
        } catch (MalformedURLException e) {
          Log.e(TAG, "Error", e); //$NON-NLS-1$
        } catch (IOException e) {
          Log.e(TAG, "Error", e); //$NON-NLS-1$
        }
      }
    });
  }

  public void showSignOutDialog() {
    // The confirm action signs out of the app's own service first, then queues the Facebook
    // logout.
    Utils.showQuestionDialog(R.string.already_signed_in_facebook, R.string.sign_out, R.string.cancel, new SerializableRunnable() {

      @Override
      public void run() {
        Cloud.INSTANCE.logout();
        logout();
      }
    });
  }

  public void shareItem(ShareableItem item) {
    // The item is stored before authorizing so that onComplete can open the feed dialog for it
    // once a session exists.
    this.shareItem = item;
    if (isLoggedIn()) {
      showShareMessageDialog();
    } else {
      facebook.authorize(UserApplication.getInstance().getActivity(), PERMISSIONS, Facebook.FORCE_DIALOG_AUTH, this);
    }
  }

  public void shareItem(String text) {
    // The text goes under the message key, the same key postMessage logs; without a session only
    // the authorize dialog starts.
    if (isLoggedIn()) {
      Bundle bundle = new Bundle();
      bundle.putString("message", text); //$NON-NLS-1$
      postMessage(bundle);
    } else {
      facebook.authorize(UserApplication.getInstance().getActivity(), PERMISSIONS, Facebook.FORCE_DIALOG_AUTH, this);
    }
  }

  public void postMessage(final Bundle message) {
    // Without a session the bundle is dropped and nothing is reported. The post goes to the user's
    // own feed on the executor, and failures are only logged.
    if (isLoggedIn()) {
      EXECUTOR.execute(new Runnable() {
        @Override
        public void run() {
          try {
            Log.d(TAG, "Sending post " + message.getString("message")); //$NON-NLS-1$ //$NON-NLS-2$
            String result = facebook.request("me/feed", message, "POST"); //$NON-NLS-1$ //$NON-NLS-2$
            Log.d(TAG, "Result " + result); //$NON-NLS-1$
          } catch (IOException e) {
            Log.e(TAG, "Couldn't post on wall", e); //$NON-NLS-1$
          }
        }
      });
    }

  }

  private void showShareMessageDialog() {
    // Reads name, link and picture from the pending item and clears it before opening the feed
    // dialog, whose result comes back to onComplete.
    Bundle parameters = new Bundle();
    parameters.putString("name", shareItem.getNameAndArtist()); //$NON-NLS-1$
    parameters.putString("link", shareItem.getUrl()); //$NON-NLS-1$
    parameters.putString("picture", "http://media.example/NG/" + shareItem.getImageUrl()); //$NON-NLS-1$ //$NON-NLS-2$
    shareItem = null;
    facebook.dialog(UserApplication.getInstance().getActivity(), "feed", parameters, this); //$NON-NLS-1$
  }

  private void saveAccessTokens() {
    // Copies the session's current token and expiry into preferences, where the constructor and
    // isLoggedIn read them.
    Preferences.getPreferences().edit()
        .putString(ACCESS_TOKEN, facebook.getAccessToken())
        .putLong(ACCESS_EXPIRES, facebook.getAccessExpires())
        .commit();
  }

  /**
   * Blocking profile request, called here only from the executor; any network or parse failure
   * yields null, which saveInfo skips.
   */
  private JSONObject getUserInfo() {
    JSONObject object = null;
    try {
      object = new JSONObject(facebook.request("me")); //$NON-NLS-1$
    } catch (MalformedURLException e) {
      Log.e(TAG, "Error", e); //$NON-NLS-1$
    } catch (IOException e) {
      Log.e(TAG, "Error", e); //$NON-NLS-1$
    } catch (JSONException e) {
      Log.e(TAG, "Error", e); //$NON-NLS-1$
    }
    return object;
  }

  private void saveInfo(JSONObject userInfo) {
    if (userInfo != null) {
      Log.d(TAG, "Got info: " + userInfo.toString()); //$NON-NLS-1$
      try {
        // Both getString calls run before commit, so if either email or id is missing the
        // JSONException skips the whole write and neither value is saved.
        Preferences.getPreferences().edit()
            .putString(EMAIL, userInfo.getString(EMAIL))
            .putString(ID, userInfo.getString(ID))
            .commit();
      } catch (JSONException e) {
        Log.e(TAG, "Error", e); //$NON-NLS-1$
      }
    }
  }

  /**
   * Handles results from both dialogs. A result carrying post_id comes from a finished feed post
   * and stops here; any other result is a finished authorization.
   */
  @Override
  public void onComplete(Bundle values) {
    if (values == null || !values.containsKey("post_id")) {
      Log.d(TAG, "Authorize complete " + values); //$NON-NLS-1$
      saveAccessTokens();
      // Profile fetch and app sign-in run on the executor because the request blocks; the sign-in
      // is skipped when the app's service already reports a login.
      EXECUTOR.execute(new Runnable() {

        @Override
        public void run() {
          saveInfo(getUserInfo());
          if (!Cloud.INSTANCE.isLoggedIn()) {
            loginFacebookToEtarab();
          }
        }
      });
    } else if (values.containsKey("post_id")) {
      return;
    }
    // Reached after an authorization, possibly while the profile fetch is still running; a pending
    // share is shown only when the Facebook-sharing preference is on, and otherwise it stays
    // stored.
    if (shareItem != null && Preferences.isShareFacebook()) {
      showShareMessageDialog();
    }
  }

  @Override
  public void onFacebookError(FacebookError e) {
    Log.e(TAG, "Authorize facebook error", e); //$NON-NLS-1$
  }

  @Override
  public void onError(DialogError e) {
    Log.e(TAG, "Authorize error", e); //$NON-NLS-1$
  }

  @Override
  public void onCancel() {
    Log.e(TAG, "Authorize cancelled"); //$NON-NLS-1$
  }

}
