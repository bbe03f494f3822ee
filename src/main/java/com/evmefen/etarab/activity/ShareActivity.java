/*
 * Opens an in-app browser on the share page of one song. The song id arrives as the SONG_ID string
 * extra, and URLAnalyser turns it into a URL. Four toolbar buttons share one listener that maps
 * back, forward, refresh and home onto the WebView; home loads the share URL computed in onCreate
 * again.
 */
package com.evmefen.etarab.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evmefen.etarab.R;
import com.evmefen.etarab.util.URLAnalyser;

public class ShareActivity extends Activity {

  private WebView webview;
  /**
   * Intent extra key for the song id, which is read as a String.
   */
  public static String SONG_ID = "SONG_ID";

  /**
   * mShareUrl is read at click time, so home uses the URL set in onCreate even though that field
   * is declared below.
   */
  private View.OnClickListener mClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      switch (v.getId()) {
      case R.id.browser_back:
        webview.goBack();
        break;
      case R.id.browser_forward:
        webview.goForward();
        break;
      case R.id.browser_refresh:
        webview.reload();
        break;
      case R.id.browser_home:
        webview.loadUrl(mShareUrl);
        break;
      default:
        break;
      }
    }
  };
  /**
   * Empty until onCreate builds the share URL.
   */
  private String mShareUrl = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String songId = getIntent().getStringExtra(SONG_ID);
    mShareUrl = URLAnalyser.buildShareUrl(songId);
    setContentView(R.layout.tab_home);
    webview = (WebView) findViewById(R.id.web_view);
    findViewById(R.id.browser_back).setOnClickListener(mClickListener);
    findViewById(R.id.browser_forward).setOnClickListener(mClickListener);
    findViewById(R.id.browser_home).setOnClickListener(mClickListener);
    findViewById(R.id.browser_refresh).setOnClickListener(mClickListener);
    webview.setWebChromeClient(new WebChromeClient());
    // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
    // another app.
    webview.setWebViewClient(new WebViewClient());
    webview.getSettings().setSupportZoom(true);
    webview.getSettings().setUseWideViewPort(true);
    webview.getSettings().setJavaScriptEnabled(true);
    // Pages are fetched from the network instead of the WebView cache.
    webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    // setInitialScale takes a percentage, so with wide viewport support on, pages open scaled to
    // 35 percent.
    webview.setInitialScale(35);
    webview.getSettings().setRenderPriority(WebSettings.RenderPriority.NORMAL);

    webview.loadUrl(mShareUrl);
  }
  
  
}
