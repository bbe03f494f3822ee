/*
 * Shows a web page in a zoomable WebView with JavaScript enabled. The page is one of three fixed
 * addresses, chosen by the factory methods and passed through the arguments.
 */
package com.evmefen.etarab.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class HelpFragment extends EtarabFragment {

    private static final String URL = "URL";
    private WebView webView;

    @Override
    public boolean requiresInternet() {
        return true;
    }

    /**
     * Each base comes from a system property with a default, and a fixed path is appended. The
     * values are computed once, when the class loads.
     */
    private static final String CUSTOMER_SERVICE = System.getProperty("etarab.musicstore.url", "http://www.musicstore.example/") + "iphone2/customer.aspx";
    private static final String PRIVATE_POLICY = System.getProperty("etarab.publisher.url", "http://www.publisher.example/") + "PrivacyPolicy.html";
    private static final String TERMS_AND_CONDITIONS = System.getProperty("etarab.musicstore.url", "http://www.musicstore.example/") + "iphone2/TermsAndConditions.aspx";

    public static HelpFragment createCustomerService() {
        return create(CUSTOMER_SERVICE);
    }

    public static HelpFragment createPrivatePolicy() {
        return create(PRIVATE_POLICY);
    }

    public static HelpFragment createTermsAndConditions() {
        return create(TERMS_AND_CONDITIONS);
    }

    private static HelpFragment create(String url) {
        Bundle args = new Bundle();
        args.putString(URL, url);
        HelpFragment fragment = new HelpFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code with no layout. The page loads in onStart, so it loads again
        // on every start.
        webView = new WebView(getActivity());
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setJavaScriptEnabled(true);
        return webView;
    }

    @Override
    public void onStart() {
        super.onStart();
        webView.loadUrl(getArguments().getString(URL));
    }

    @Override
    public void onLanguageChange() {
    }
}
