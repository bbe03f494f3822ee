/*
 * Persists one Twitter access token and its secret in a private SharedPreferences file. This file
 * is where the dialog saves a login and where the provider restores it.
 */
package com.evmefen.etarab.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.scribe.model.Token;

public class TwitterSessionStore {
    private static final String KEY = "twitter-session";

    private static final String TOKEN = "access_token";
    private static final String SECRET = "expires_in";

    /**
     * A null token writes nothing and returns false; otherwise the result of commit tells whether
     * the pair was written.
     */
    public static boolean save(Context context, Token token) {
        if (token != null) {

            SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
            editor.putString(TOKEN, token.getToken());
            editor.putString(SECRET, token.getSecret());
            
            Log.d("Dream", "Twitter token saved.");
            return editor.commit();
        }

        return false;
    }

    public static Token restore(Context context) {
        SharedPreferences pref = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        String token = pref.getString(TOKEN, null);
        String secret = pref.getString(SECRET, null);
        
        Log.d("Dream", "Twitter token restored: " + (token != null && secret != null));

        // Both parts must be present to rebuild a Token; a half-written pair is treated as no
        // session.
        if (token != null && secret != null) {
            return new Token(token, secret);
        }

        return null;
    }

    /**
     * Removes every key in the file, so restore then returns null.
     */
    public static void clear(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }
}
