/*
 * Base for the server clients. It builds endpoint URLs from a base url, encodes queries that
 * always start with the version and language, and sends GET or POST requests through a per-thread
 * HttpClient. It turns 401 replies into NotAuthenticatedException. Before each request,
 * verifySessionToken makes sure the static cookie store holds an unexpired session cookie and
 * fetches one from the token URL under a lock when it does not. Cookies are static, so a cookie
 * gained by one client is sent by every other, while the HTTP client and language are held per
 * thread in each instance.
 */
package com.evmefen.etarab.net;

import android.util.Log;

import com.evmefen.etarab.UserApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RestClient {
    protected static final String AUTHENTICATION_COOKIE = "SESSIONID";
    /**
     * Name of the cookie that hasSessionToken treats as proof of a live session.
     */
    private static final String SESSION_COOKIE = "TOKEN";
    private static final String TAG = RestClient.class.getName();

    /**
     * Read once at class load from the etarab.token.url system property, falling back to the
     * built-in default.
     */
    private static final String SESSION_TOKEN_URL = System.getProperty("etarab.token.url", "https://service.example/NG/getToken.aspx?secret=YOUR_SECRET_HERE");

    /**
     * Static, so every subclass and instance sends and receives the same cookies; getCookies
     * exposes them.
     */
    private static final CookieStore COOKIE_STORE = new BasicCookieStore();
    /**
     * Shares the cookie store across threads; each thread keeps its own request attributes. The
     * same object is the lock in verifySessionToken.
     */
    private static final HttpContext CONTEXT = getContext(COOKIE_STORE);

    /**
     * Created lazily by getClient; since the ThreadLocal is an instance field, each pair of client
     * object and thread gets its own HttpClient.
     */
    private ThreadLocal<HttpClient> client = new ThreadLocal<HttpClient>();
    /**
     * A language set on one thread stays null on other threads until they set it too.
     */
    private ThreadLocal<String> language = new ThreadLocal<String>();

    private String url;

    public RestClient(String url) {
        this.url = url;
    }

    public static List<Cookie> getCookies() {
        return COOKIE_STORE.getCookies();
    }

    /**
     * Success is read as a string and parsed, so only "true" in any case passes; a missing field
     * or any other value such as "false" or "yes" throws, the latter carrying the full reply text.
     */
    protected void validateResponseForPostRequest(JSONObject response)
            throws JSONException, UnsuccessfulRequestException {
        if (!response.has(Fields.SUCCESS))
            throw new UnsuccessfulRequestException("No 'success' field in response.");
        if (!Boolean.parseBoolean(response.getString(Fields.SUCCESS)))
            throw new UnsuccessfulRequestException("Server returned: " + response.toString());
    }

    /**
     * Order is token check, send, 401 check, then read the body; the body is trimmed before the
     * "]" comparison, so " ] " is rewritten as well.
     */
    protected String executeGetRequest(String name, String query)
            throws IOException, NotAuthenticatedException {
        verifySessionToken();
        HttpGet request = new HttpGet(buildUrl(name, query));
        Log.d(TAG, "Execute GET request: " + name + " query: " + query);
        HttpResponse response = getClient().execute(request, CONTEXT);
        validateAuthentication(response);
        String responseBody = EntityUtils.toString(response.getEntity()).trim();
        if("]".equals(responseBody)) {
            responseBody = "[]";
            Log.d(TAG, "Invalid response: ']', converting to '[]'");
        }
        Log.d(TAG, "Got GET response: " + name + " query: " + query);
        return responseBody;
    }

    /**
     * The query here holds only the version and language; the JSON object travels as a UTF-8
     * string body.
     */
    protected String executePostRequest(String name, JSONObject body)
            throws IOException, NotAuthenticatedException {
        String query = encodeQuery();
        verifySessionToken();
        Log.d("RestClient", "Execute POST request: " + name + " query: " + query);
        HttpPost request = new HttpPost(buildUrl(name, query));
        request.setEntity(new StringEntity(body.toString(), "UTF-8"));
        HttpResponse response = getClient().execute(request, CONTEXT);
        Log.d(TAG, "Got POST response: " + name + " query: " + query);
        validateAuthentication(response);
        String responseBody = EntityUtils.toString(response.getEntity()).trim();
        if("]".equals(responseBody)) {
            responseBody = "[]";
            Log.d(TAG, "Invalid response: ']', converting to '[]'");
        }
        return responseBody;
    }

    /**
     * Expects alternating keys and values, so an odd count runs keysAndValues[i + 1] past the end.
     * For example, (PAGE, 2) yields the VERSION and LANGUAGE pairs followed by the PAGE pair with
     * value 2.
     */
    protected String encodeQuery(Object... keysAndValues) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(Fields.VERSION, getVersion()));
        params.add(new BasicNameValuePair(Fields.LANGUAGE, getLanguage()));
        for(int i = 0; i < keysAndValues.length; i += 2) {
            // Pairs with a null value are skipped, so optional parameters can be passed as null;
            // keys and values are turned into strings with toString.
            if(keysAndValues[i + 1] != null)
                params.add(new BasicNameValuePair(
                        keysAndValues[i].toString(), keysAndValues[i + 1].toString()));
        }
        return URLEncodedUtils.format(params, "UTF-8");
    }

    protected CookieStore getCookieStore() {
        return COOKIE_STORE;
    }

    public String getLanguage() {
        return language.get();
    }

    /**
     * Calls equals on the constant's language, so a null language on this thread gives false
     * instead of an exception.
     */
    protected boolean isEnglish() {
        return UserApplication.ENGLISH.getLanguage().equals(getLanguage());
    }

    public void setLanguage(String language) {
        this.language.set(language);
    }

    /**
     * Fixed version value sent with every request.
     */
    private String getVersion() {
        return "5.0";
    }

    /**
     * Only status 401 is treated specially; other statuses such as 500 pass through, and their
     * body is returned to the caller.
     */
    private void validateAuthentication(HttpResponse response) throws IOException, NotAuthenticatedException {
        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
            // The body is read first, so the client's one connection is free for the next request.
            EntityUtils.consume(response.getEntity());
            throw new NotAuthenticatedException();
        }
    }

    private String buildUrl(String name, String query) {
        return url + name + ".aspx?" + query;
    }

    /**
     * Allowing circular redirects lets a redirect chain that revisits an earlier URL go on instead
     * of failing.
     */
    private HttpClient getClient() {
        if(client.get() == null) {
            client.set(new DefaultHttpClient());
            client.get().getParams().setParameter(
                    ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
        }
        return client.get();
    }

    private static HttpContext getContext(final CookieStore cookieStore) {
        // Requests run on several threads at once, and a request keeps its connection, route and
        // cookie origin in the context, so each thread gets its own; only the cookie store is shared.
        final ThreadLocal<HttpContext> contexts = new ThreadLocal<HttpContext>() {
            @Override
            protected HttpContext initialValue() {
                HttpContext context = new BasicHttpContext();
                context.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
                return context;
            }
        };
        // Each attribute call is forwarded to the calling thread's own context, so the one static
        // CONTEXT can be passed to every execute call.
        return new HttpContext() {
            public Object getAttribute(String id) {
                return contexts.get().getAttribute(id);
            }

            public void setAttribute(String id, Object obj) {
                contexts.get().setAttribute(id, obj);
            }

            public Object removeAttribute(String id) {
                return contexts.get().removeAttribute(id);
            }
        };
    }

    /**
     * Holding the lock makes threads that find no token fetch it one at a time; a later thread
     * sees the cookie and skips the fetch. An IO failure is logged and swallowed, so the caller's
     * request still runs without a token and may get a 401. A reply that sets no cookie leaves the
     * store unchanged, so the next request tries again.
     */
    private void verifySessionToken() {
        synchronized(CONTEXT) {
            if(!hasSessionToken(COOKIE_STORE)) {
                Log.d(TAG, "Request session cookies");
                HttpGet request = new HttpGet(SESSION_TOKEN_URL);
                try {
                    // The body is read to the end, so the client's one connection is free again.
                    EntityUtils.consume(getClient().execute(request, CONTEXT).getEntity());
                    Log.d(TAG, "Got session cookies: " + COOKIE_STORE.getCookies().size());
                } catch (IOException e) {
                    Log.e(TAG, "Error on getting session cookie", e);
                }
            }
        }
    }

    private static boolean hasSessionToken(CookieStore store) {
        for(Cookie cookie: store.getCookies())
            System.out.println(cookie.getName());
        // A cookie counts only if it has the session name and is not expired at this moment; a
        // cookie with no expiry date is not expired.
        for(Cookie cookie: store.getCookies()) {
            if(SESSION_COOKIE.equals(cookie.getName()) && !cookie.isExpired(new Date()))
                return true;
        }
        return false;
    }
}
