/*
 * Shows one RSS message's web page inside the More tab group. It reads the link from the
 * NewsDetailsAction carried by its launch intent, configures a zoomable wide-viewport WebView with
 * Arabic-friendly font families and loads the link. Both the navigation back button and the device
 * back key return through TabMoreGroupActivity.
 */
package com.evmefen.etarab.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.event.NewsDetailsAction;
import com.evmefen.etarab.web.AppWebViewClient;

public class NewsDetailsActivity extends Activity {

    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.news_view);

        ((Button) findViewById(R.id.nav_btn_back)).setText(getText(R.string.back));
        ((TextView) findViewById(R.id.nav_title)).setText(getText(R.string.rss));
        findViewById(R.id.nav_btn_edit).setVisibility(View.INVISIBLE);
        findViewById(R.id.nav_btn_sort_order).setVisibility(View.INVISIBLE);

        // Rebuilds the action from the incoming intent; FeedActivity creates it from the clicked
        // message.
        NewsDetailsAction newsDetailsAction = new NewsDetailsAction(getIntent());

        webview = (WebView) findViewById(R.id.news_view_web);
        webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(new AppWebViewClient());
        
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
        // Starts zoomed out to 35 percent so a wide page fits, with zoom support letting the user
        // enlarge it.
        webview.setInitialScale(35);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.NORMAL);
        webview.getSettings().setStandardFontFamily("Simplified Arabic");
        webview.getSettings().setFixedFontFamily("DroidSans");
        webview.loadUrl(newsDetailsAction.getLink());
    }

    /**
     * Back button handler; the view argument is unused, so onKeyDown passes null.
     */
    public void onFinish(View target) {
        TabMoreGroupActivity.getInstance().goBack();
    }

    /**
     * Overrides the default implementation for KeyEvent.KEYCODE_BACK so that when the back button is pressed, the
     * group returns to the previous activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consumes the back key so the group, not the system, handles navigation.
            onFinish(null);
            returnValue = true;
        } else {
            returnValue = super.onKeyDown(keyCode, event);
        }
        return returnValue;
    }
}
