/*
 * Builds one shared scribe OAuthService for Twitter and turns the callback URL that the login page
 * redirects to into an access token. The first getTwitterInstance call with arguments fixes the
 * callback URL, consumer key and consumer secret for the process. The no-argument getter returns
 * that same object, or null before the first call. The dialog uses getService for the request
 * token and the authorization URL, then calls getAccessToken once the callback URL starts loading.
 */
package com.evmefen.etarab.social;

import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * Twitter authorize util class.
 * 
 */
public class TwitterOAuthUtil {

    /**
     * Base of every endpoint in this class, read once when the class loads. The system property
     * etarab.twitter.url replaces the default host, and it must end with a slash because paths are
     * appended to it directly.
     */
    private static final String TWITTER_URL = System.getProperty("etarab.twitter.url", "https://api.twitter.com/");

    public static final String UPDATE_URL = TWITTER_URL + "1/statuses/update.xml";

    /**
     * Not final: the constructor overwrites it with the caller's callback URL. The dialog matches
     * loaded URLs against it by prefix, so it holds the real value only after the first instance
     * is built.
     */
    public static String URL_CALLBACK = "http://success";

    public static final String PARAM_VERIFIER_NAME = "oauth_verifier";

    private static final String TAG = "OAuthUtil";

    private static TwitterOAuthUtil authUtil;

    private OAuthService mOAuth;

    private TwitterOAuthUtil(String callback_url, String twitter_consumer_key, String twitter_consumer_secret) {
        // The callback URL is loaded by the twitter dialog after authorizing.
        URL_CALLBACK = callback_url;
        mOAuth = new ServiceBuilder().provider(SettingTwitterApi.class).apiKey(twitter_consumer_key)
                .apiSecret(twitter_consumer_secret).callback(URL_CALLBACK).build();
    }

    /**
     * Later calls ignore their arguments and return the first instance, so a different key, secret
     * or callback takes effect only in a new process.
     */
    public static TwitterOAuthUtil getTwitterInstance(String callback_url, String twitter_consumer_key,
            String twitter_consumer_secret) {
        if (authUtil == null) {
            authUtil = new TwitterOAuthUtil(callback_url, twitter_consumer_key, twitter_consumer_secret);
        }
        return authUtil;
    }

    public static TwitterOAuthUtil getTwitterInstance() {
        return authUtil;
    }

    public OAuthService getService() {
        return mOAuth;
    }

    /**
     * Call the oauth util , check the token isn't null
     * 
     * @param requestToken
     * @param callbackUrl
     * @return
     */
    public Token getAccessToken(Token requestToken, String callbackUrl) {
        Token accessToken = null;
        // Returns null without any network call when there is no request token. It also returns
        // null when the URL has no oauth_verifier parameter, cannot be parsed as a URI, or the
        // exchange throws an OAuthException.
        if (requestToken != null) {

            try {
                List<NameValuePair> pairs = URLEncodedUtils.parse(
                        new URI(callbackUrl), "UTF-8");
                for (NameValuePair p : pairs) {

                    if (p.getName().equals(PARAM_VERIFIER_NAME)) {
                        // 这个Verifier就是callback Url中的参数，由Twitter返回
                        Verifier verifier = new Verifier(p.getValue());
                        // 几乎所有的操作都要经过OAuth流程拿到access token
                        accessToken = mOAuth.getAccessToken(requestToken,
                                verifier);
                        break;
                    }

                }
            } catch (URISyntaxException e) {
                Log.i(TAG, "getAccessToken exception. Perhaps uri parser exception , please check callback url");
                e.printStackTrace();
            } catch (OAuthException e) {
                // No network or a failed exchange: no access token.
                Log.i(TAG, "getAccessToken exception: " + e.getMessage());
            }

        }
        return accessToken;
    }

    /**
     * Twitter's OAuth endpoints under the etarab.twitter.url setting.
     */
    public static class SettingTwitterApi extends TwitterApi {
        /**
         * Overriding these three endpoints makes every request-token, access-token and authorize
         * URL use the configured base.
         */
        @Override
        public String getRequestTokenEndpoint() {
            return TWITTER_URL + "oauth/request_token";
        }

        @Override
        public String getAccessTokenEndpoint() {
            return TWITTER_URL + "oauth/access_token";
        }

        @Override
        public String getAuthorizationUrl(Token requestToken) {
            return String.format(TWITTER_URL + "oauth/authorize?oauth_token=%s", requestToken.getToken());
        }
    }

}
