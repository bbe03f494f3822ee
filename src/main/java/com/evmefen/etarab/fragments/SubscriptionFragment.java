/*
 * Hosts a `WebView` for the subscription page and the song, album and playlist payment pages. On
 * start it asks `Cloud` for an IP address, then for an ad mode, and only then loads the page,
 * adding an ads flag when the mode has a URL. Before loading, it copies the `RestClient` cookies
 * into the web cookie store. A custom client watches each page start for markers that resume a
 * purchased download, open the ad screen, or leave this screen.
 */
package com.evmefen.etarab.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.evmefen.etarab.Download;
import com.evmefen.etarab.R;
import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.entities.AdMode;
import com.evmefen.etarab.entities.ItemType;
import com.evmefen.etarab.net.RestClient;

import org.apache.http.cookie.Cookie;

public class SubscriptionFragment extends EtarabFragment {
	private static final String TAG = SubscriptionFragment.class.getName();
	private static final String URL = "URL";
	/**
	 * Taken from the `etarab.shop.url` system property when it is set. Every page URL and the
	 * cookie target are built from this value.
	 */
	private static final String BASE_URL = System.getProperty("etarab.shop.url", "https://shop.example/NG/");
	private static final String SUBSCRIPTION_URL = BASE_URL + "account2.aspx";
	/**
	 * Song and album ids are appended directly after this query parameter.
	 */
	private static final String ALBUM_PAYMENT_URL = BASE_URL
			+ "PaymentOptionsAl.aspx?songnumber=";
	private static final String SONG_PAYMENT_URL = BASE_URL
			+ "PaymentOptions.aspx?songnumber=";
	private static final String PLAYLIST_PAYMENT_URL = BASE_URL
			+ "Payment.aspx";
	private static final String PLAYLIST_ID = "PLAYLIST_ID";
	private WebView webView;
	private String downloadId;
	private AdMode mode;
	private String playlistId;
	private ItemType type;

	/**
	 * Fires only once: it unsubscribes itself first. A non-empty IP continues the chain with an ad
	 * request; an empty one ends it, and the page is never loaded.
	 */
	private Handler get_ip_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Cloud.INSTANCE.unsubscribe(this);
			String ip = (String) msg.obj;
			if (!TextUtils.isEmpty(ip)) {
				Cloud.INSTANCE.subscribe(RequestType.GETAD, get_ad_handler);
				Cloud.INSTANCE.getAd(ip);
			}
		}
	};

	/**
	 * Also fires only once; the ad mode it receives decides whether `loadWebContent` adds the ads
	 * flag.
	 */
	private Handler get_ad_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Cloud.INSTANCE.unsubscribe(this);
			AdMode mode = (AdMode) msg.obj;
			loadWebContent(mode);
		}
	};

	public static SubscriptionFragment createSubscription() {
		return createFragment(SUBSCRIPTION_URL);
	}

	public static SubscriptionFragment createSongPayment(String songId) {
		return createFragment(SONG_PAYMENT_URL + songId, songId, ItemType.SONG);
	}

	public static SubscriptionFragment createAlbumPayment(String albumId) {
		return createFragment(ALBUM_PAYMENT_URL + albumId, albumId,
				ItemType.ALBUM);
	}

	public static SubscriptionFragment createPlaylistPayment(String id) {
		SubscriptionFragment fragment = createFragment(PLAYLIST_PAYMENT_URL,
				id, ItemType.PLAYLIST);
		// The playlist payment URL carries no id, so the id is stored in the arguments.
		// `loadWebContent` copies it into `playlistId`, which the success-page check needs.
		fragment.getArguments().putString(PLAYLIST_ID, id);
		return fragment;
	}

	@Override
	public boolean requiresRegistration() {
		return true;
	}

	@Override
	public boolean requiresInternet() {
		return true;
	}

	public void getAd() {
	}

	private static SubscriptionFragment createFragment(String url) {
		Bundle args = new Bundle();
		args.putString(URL, url);
		SubscriptionFragment fragment = new SubscriptionFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private static SubscriptionFragment createFragment(String url,
			String downloadId, ItemType type) {
		SubscriptionFragment fragment = createFragment(url);
		fragment.setDownloadId(downloadId);
		// `type` and `downloadId` live in fields rather than in the arguments. They are passed on
		// to `PlayAdFragment` when the ad marker appears.
		fragment.type = type;
		return fragment;
	}

	public void setDownloadId(String id) {
		downloadId = id;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		webView = new WebView(getActivity());
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		// The view stays hidden until `loadWebContent` has a URL to show.
		webView.setVisibility(View.INVISIBLE);

		return webView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Once a mode is known it is kept, so a later start loads the page again without repeating
		// the IP and ad requests.
		if (mode == null) {
			Cloud.INSTANCE.subscribe(RequestType.GETIP, get_ip_handler);
			Cloud.INSTANCE.getIP();
		} else {
			loadWebContent(mode);
		}
	}

	private void loadWebContent(AdMode mode) {
		this.mode = mode;
		// The cookies are copied before `loadUrl`, so the first request already carries them.
		loadCookiesFromRestClient();
		if (getArguments().containsKey(PLAYLIST_ID)) {
			playlistId = getArguments().getString(PLAYLIST_ID);
		}
		String url = getArguments().getString(URL);
		// The separator depends on the URL. A song payment URL ending in `?songnumber=42` gets
		// `&ads=true`, while the subscription URL, which has no query, gets `?ads=true`.
		if (!TextUtils.isEmpty(mode.getUrl())) {
			if (url.contains("?")) {
				url += "&ads=true";
			} else {
				url += "?ads=true";
			}
		}
		webView.setVisibility(View.VISIBLE);
		webView.loadUrl(url);
	}

	@Override
	public void onLanguageChange() {
	}

	private class WebViewClient extends android.webkit.WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "Page started " + url);
			// The marker is the text after the first `$`. For an ending of `$(7,3)` the result is
			// `(7,3)`, and trimming its first and last characters gives `7,3`, so album `7`
			// resumes. For `$12,5`, song `12` resumes.
			if (url.contains("$")) {
				String result = url.substring(url.indexOf("$") + 1);
				if (result.startsWith("(")) { // it's album
					result = result.substring(1, result.length() - 1);
					String[] parts = result.split(",");
					String albumId = parts[0];
					Download.INSTANCE.continueDownloadAfterPurchasing(
							ItemType.ALBUM, albumId);
				} else {
					// The ad marker stops loading and opens the ad screen. It returns early, so
					// this screen is not popped.
					if (result.endsWith("GetAd")) {
						webView.stopLoading();
						UserApplication.getInstance().showFragment(
								PlayAdFragment.newFragment(mode, type,
										downloadId),
								R.string.subscription, true);
						return;
					}
					String[] parts = result.split(",");
					String songId = parts[0];
					Download.INSTANCE.continueDownloadAfterPurchasing(
							ItemType.SONG, songId);
				}
				// After an album or song resumes, this screen is popped off the back stack.
				UserApplication.getInstance().getFragmentManager()
						.popBackStack();
			}
			// This check runs apart from the `$` check and compares case-insensitively. It can
			// match only for playlist payments, because only they set `playlistId`.
			if (url.toLowerCase().contains("ng/subsuccess.aspx")
					&& playlistId != null) {
				Download.INSTANCE.continueDownloadAfterPurchasing(
						ItemType.PLAYLIST, playlistId);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}

	private void loadCookiesFromRestClient() {
		CookieSyncManager.createInstance(getActivity());
		CookieManager cookieManager = CookieManager.getInstance();

		for (Cookie c : RestClient.getCookies()) {
			// Each cookie is rebuilt as `name=value; path=...` and stored against `BASE_URL`,
			// whatever domain the cookie names.
			String cookieValue = c.getName() + "=" + c.getValue()
					+ "; path=" + c.getPath();
			Log.d(TAG, "Setting cookie: " + c.getName());
			cookieManager.setCookie(BASE_URL, cookieValue);
		}
		// Syncing writes the cookies to the `WebView` cookie store before the page request is
		// made.
		CookieSyncManager.getInstance().sync();
	}
}
