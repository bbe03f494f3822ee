/*
 * Builds the home tab: a WebView with back, forward, home and refresh buttons that loads the
 * configured home URL when online, or a bundled no-internet HTML page when offline. The layout,
 * listeners and WebView settings are applied in onStart, so they are rebuilt each time the
 * activity becomes visible. The options menu loads fixed shop URLs into the same WebView or fills
 * the database through TestUtils. onResume broadcasts an ExceptionEvent while there is no
 * connection, and onDestroy tears the WebView down, after which the webview field is null.
 */
package com.evmefen.etarab.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.config.ETarabConfig;
import com.evmefen.etarab.event.ExceptionEvent;
import com.evmefen.etarab.util.FileUtils;
import com.evmefen.etarab.util.Logger;
import com.evmefen.etarab.util.NetworkUtils;
import com.evmefen.etarab.util.TestUtils;
import com.evmefen.etarab.web.AppWebViewClient;

/**
 * Main Tab of this application
 * 
 */
public class TabHomeActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = TabHomeActivity.class.getName();

	/**
	 * Menu item ids passed to menu.add and matched in onMenuItemSelected; they only need to differ
	 * from each other.
	 */
	private static final int MENU_TEST_DOWNLOADS = 0;

	private static final int MENU_MULTI_DOWNLOAD = 2;

	private static final int MENU_PREVIEW = 3;

	private static final int MENU_SINGLE_DOWNLOAD = 4;

	private static final int MENU_POPULATE = 5;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Logger.i(getClass(), "initializing tab");
		// Calling setContentView here inflates fresh views on every start, so each findViewById
		// below and the webview assignment refer to the new layout.
		setContentView(R.layout.tab_home);

		findViewById(R.id.browser_back).setOnClickListener(this);
		findViewById(R.id.browser_forward).setOnClickListener(this);		
		findViewById(R.id.browser_home).setOnClickListener(this);
		findViewById(R.id.browser_refresh).setOnClickListener(this);
		
		// The webview field is set only here, and the menu, click and destroy handlers read it, so
		// they depend on onStart having run first.
		webview = (WebView) findViewById(R.id.web_view);
		webview.setWebChromeClient(new WebChromeClient());
		webview.setWebViewClient(new AppWebViewClient());
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setJavaScriptEnabled(true);
		// LOAD_NO_CACHE makes every load come from the network and ignore cached content.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// The value is a percentage, so pages open at 35% zoom; this works together with the wide
		// viewport set above.
		webview.setInitialScale(35);
		
		webview.getSettings().setRenderPriority(WebSettings.RenderPriority.NORMAL);
			
		// When offline, the raw resource no_internet is read into a string and shown as inline
		// HTML instead of the remote page.
		if (NetworkUtils.isInternetConnected(getApplicationContext())) {
			webview.setOnClickListener(this);

			webview.loadUrl(ETarabConfig.getHomeURL());
		} else {
			String html = FileUtils.readAsString(getResources()
					.openRawResource(R.raw.no_internet));
			webview.loadData(html, "text/html", "UTF-8");
		}
	}

	private WebView webview;

	@Override
	protected void onResume() {
		super.onResume();
		// The connectivity check runs again on every resume, and the broadcast carries only the
		// message's string resource id.
		if (!NetworkUtils.isInternetConnected(getApplicationContext())) {
			this.sendBroadcast(new ExceptionEvent(R.string.msg_no_internet));
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_PREVIEW, 0, "Preview");
		menu.add(0, MENU_SINGLE_DOWNLOAD, 0, "Single download");
		menu.add(0, MENU_MULTI_DOWNLOAD, 0, "Multi download");
		menu.add(0, MENU_TEST_DOWNLOADS, 0, "Test Downloads");
		menu.add(0, MENU_POPULATE, 0, "Populate DB");

		return false;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		switch (item.getItemId()) {
		case MENU_TEST_DOWNLOADS:
			webview.loadUrl("http://shop.example/iphone/$(20101123000,3,274424)");
			webview.loadUrl("http://shop.example/iphone/$(20060114000,4,274424)");
			webview.loadUrl("http://shop.example/iphone/$20071220004,0,274424");
			webview.loadUrl("http://shop.example/iphone/$20060530060,0,274424");
			webview.loadUrl("http://shop.example/iphone/$20020628005,0,274424");
			webview.loadUrl("http://shop.example/iphone/$20100905001,0,274424)");
			break;

		case MENU_MULTI_DOWNLOAD:
			webview.loadUrl("http://shop.example/iphone/$20071030020,4,274424)");
			webview.loadUrl("http://shop.example/iphone/$20060701000,3,274424)");

			break;
		case MENU_PREVIEW:
			webview.loadUrl("http://shop.example/iphone/$20100704020");
			break;
		case MENU_SINGLE_DOWNLOAD:
			webview.loadUrl("http://shop.example/iphone/$20100905002,0,274424");
			break;
		case MENU_POPULATE:
			TestUtils.populateDb(this);
			break;
		}
		// Returns true for every item, including unknown ids, so the selection always counts as
		// handled.
		return true;
	}

	@Override
	protected void onDestroy() {
		// Loading is stopped before destroy, and the field is cleared before super.onDestroy.
		webview.stopLoading();
		webview.destroy();
		webview = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Refresh loads a fixed store URL instead of reloading the current page, while home
		// reloads the configured home URL.
		switch (v.getId()) {
		case R.id.browser_back:
			webview.goBack();
			break;
		case R.id.browser_forward:
			webview.goForward();
			break;
		case R.id.browser_refresh:
			webview.loadUrl("http://shop.example/iPhone/MusicStore.aspx?type=ja");
			break;

		case R.id.browser_home:
			webview.loadUrl(ETarabConfig.getHomeURL());
			break;
		}
	}

}
