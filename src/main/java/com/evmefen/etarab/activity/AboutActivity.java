/*
 * Shows the About screen inside the More tab group: it sets up the navigation bar with only a back
 * button labelled for the More tab, reads the bundled raw about resource as an HTML string, and
 * renders it in a WebView. The back button returns through TabMoreGroupActivity, and the WebView
 * is released when the activity is destroyed.
 */
package com.evmefen.etarab.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.core.Navigatable;
import com.evmefen.etarab.util.FileUtils;
import com.evmefen.etarab.web.AppWebViewClient;

public class AboutActivity extends BaseActivity implements Navigatable {

    private WebView webview;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_about);

        initGUI();

        String html = FileUtils.readAsString(getResources().openRawResource(R.raw.about));

        webview = (WebView) findViewById(R.id.web_view_about);
        webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(new AppWebViewClient());
        webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webview.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", "");
    }

    private void initGUI() {
        findViewById(R.id.nav_btn_back).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.nav_btn_back)).setText(R.string.tabMore);

        findViewById(R.id.nav_btn_sort_order).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.nav_title)).setText(getText(R.string.about));

        findViewById(R.id.nav_btn_edit).setVisibility(View.INVISIBLE);
    }

    @Override
    public void doEdit(View target) {
    }

    @Override
    public void onSortOrder(View target) {
    }

    @Override
    public void onFinish(View target) {
        TabMoreGroupActivity.getInstance().goBack();
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super.onDestroy so the WebView's resources are released along with this
        // screen.
        webview.destroy();
        super.onDestroy();
    }
}
