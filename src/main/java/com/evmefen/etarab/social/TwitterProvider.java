/*
 * Posts status updates to Twitter with a stored OAuth access token, and starts the login dialog
 * that obtains one. One shared instance restores the token from TwitterSessionStore when it is
 * built. The dialog saves a new token there, but this object sees it only after initToken is
 * called, so checkToken stays false until then. postFeed sends the signed request on a worker
 * thread and hands the response body back to the caller's thread through a Handler, which sorts it
 * into success, duplicate or failure.
 */
package com.evmefen.etarab.social;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.Executors;

import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

/**
 * Usage: Twitter provided .<br>
 * 
 */
public class TwitterProvider {

	private final String TAG = "TwitterProvider";
	
	private static final String PARAM_STATUS = "status";
	private static final int TWITTER_FEED_LENGTH = 140;
	private static final String TWITTER_FEED_TEXT = "<text>";
	private static final String TWITTER_FEED_FAILED = "Status is a duplicate.";
    private static TwitterProvider provider;

    private Context mContext;

    private Token mToken;

    /**
     * Also creates the shared TwitterOAuthUtil, so the first caller's callback URL and keys win
     * for both singletons.
     */
    private TwitterProvider(Context context, String callback_url, String twitter_consumer_key, String twitter_consumer_secret) {
    	mToken = TwitterSessionStore.restore(context);

        authUtil = TwitterOAuthUtil.getTwitterInstance(callback_url, twitter_consumer_key, twitter_consumer_secret);
        
        this.mContext = context;
    }

    /**
     * Arguments of later calls are ignored, including the context, which is kept for initToken.
     */
    public static synchronized TwitterProvider getInstance(Context context, String callback_url, String twitter_consumer_key, String twitter_consumer_secret) {
        if (provider == null) {
            provider = new TwitterProvider(context, callback_url, twitter_consumer_key, twitter_consumer_secret);
        }
        return provider;
    }

    
    private TwitterOAuthUtil authUtil;
    
    
    public void authorize(Activity activity,
            PublicSocialListener authorizeListener) {

        // With no listener, nothing is shown and nothing is reported.
        if (authorizeListener == null) {
            Log.i(TAG, "authorize listener isn't null");
        } else {
            new TwitterDialog(activity, authorizeListener, authUtil).show();
        }

    }

    public boolean checkToken() {
        return mToken != null;
    }

    public void initToken() {
        mToken = TwitterSessionStore.restore(mContext);
    }

    /**
     * Invalid input returns without calling the listener: no token, null text, or more than 140
     * characters. For example, a 141-character string is dropped, while one of exactly 140
     * characters is sent.
     */
    public void postFeed(final String shareContent, PublicSocialListener requestListener) {
        // check valid.
        if (!checkToken()) {
            Log.e(TAG, "Twitter don't authroized, so cann't post feed.");
            return;
        } else if (shareContent == null || shareContent.length() > TWITTER_FEED_LENGTH) {
            Log.e(TAG, "Post feed content > " + TWITTER_FEED_LENGTH);
            return;
        }

        // Created here rather than on the worker, so its messages are handled on the thread that
        // called postFeed, which therefore needs a Looper.
        final PostFeedHandler handler = new PostFeedHandler(requestListener);
        
      Executors.newCachedThreadPool().execute(new Runnable() {

          @Override
          public void run() {
        	  OAuthService service = authUtil.getService();
              OAuthRequest request = new OAuthRequest(Verb.POST,
                      TwitterOAuthUtil.UPDATE_URL);
        	  
              request.addBodyParameter(PARAM_STATUS, shareContent);
              
              service.signRequest(mToken, request);

              String responseStatus;
              // A failed send becomes an empty body, which the handler treats as neither success
              // nor duplicate and reports through onCancel.
              try {
                  Response response = request.send();
                  responseStatus = response.getBody();
              } catch (OAuthException e) {
                  // No network or a failed request: reported to the listener as a failed share.
                  responseStatus = "";
              }
              Log.i(TAG, "Return body : " + responseStatus + " when post feed is successful.");
              
              Message msg = Message.obtain();
              msg.obj = responseStatus;
              handler.sendMessage(msg);
          }

      });

    }

    private class PostFeedHandler extends Handler {

        private PublicSocialListener requestListener;

        public PostFeedHandler(PublicSocialListener requestListener) {
            this.requestListener = requestListener;
        }

        @Override
        public void handleMessage(Message msg) {
            String responseStatus = (String) msg.obj;
            // The update endpoint returns XML, so a <text> element marks a posted tweet. The
            // checks run in order, so a body containing both the <text> tag and the duplicate
            // message counts as success.
            if (responseStatus.indexOf(TWITTER_FEED_TEXT) != -1) {
                Log.i(TAG, "Share twitter successfully.");
                requestListener.onComplete(responseStatus);
            } else if (responseStatus.contains(TWITTER_FEED_FAILED)) {
                Log.i(TAG, TWITTER_FEED_FAILED);
                requestListener.onException(new Exception(TWITTER_FEED_FAILED));
            } else {
                Log.i(TAG, "Share twitter failed.");
                requestListener.onCancel();
            }
        }

    }
}
