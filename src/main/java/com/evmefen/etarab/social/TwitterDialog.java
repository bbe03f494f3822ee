package com.evmefen.etarab.social;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;

/**
 * Usage: The Twitter page in the WebView.<br>
 * 
 */
public class TwitterDialog extends Dialog {

    /**
     * Passed to onException when the WebView fails to load a page. It carries the WebView error
     * code and the failing URL.
     */
    class TwitterDialogError extends Throwable {
        private static final long serialVersionUID = 1L;

        /** The mError code indicate error type. */
        private int mErrorCode;

        /** The URL that failed to load. */
        private String mFailingUrl;

        public TwitterDialogError(final String msg, final int errorCode,
                final String failingUrl) {
            super(msg);
            mErrorCode = errorCode;
            mFailingUrl = failingUrl;
        }

        int getErrorCode() {
            return mErrorCode;
        }

        String getFailingUrl() {
            return mFailingUrl;
        }
    }

    /**
     * Makes the WebView fill its padded container.
     */
    static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.FILL_PARENT);

    private static final String LOADING = "Loading...";

    private static final String TAG = "TWDialog";

    private FrameLayout mContent;

    private ImageView mCrossImage;

    private PublicSocialListener mListener;

    private TwitterOAuthUtil authUtil;

    /** The support objects to track the status of the authorizing. */
    private Token mRequestToken;

    private ProgressDialog mSpinner;

    /** The main webview of display the authorize page. */
    private WebView mWebView;

    /**
     * Runs TokenThread. shutdown() stops it.
     */
    private ExecutorService tokenExecutor;

    /***
     * Get twitter authorize Token thread.
     */
    private class TokenThread implements Runnable {

        /**
         * Fetches the request token off the UI thread, since this is a network call. The finally
         * block always posts a result, so the handler hears back even when an OAuthException is
         * thrown.
         */
        @Override
        public void run() {
            boolean gotRequestToken = true;
            Log.i(TAG, "Start get requestToken....");
            try {
                // Call the OAuthService function to get request token
                // for authorized.
                mRequestToken = authUtil.getService().getRequestToken();
            } catch (OAuthException e) {
                gotRequestToken = false;
                Log.e(TAG, "Twitter authorize exception : " + e.getMessage());
            } finally {
                // 1 means the request token is ready. Any other value makes the handler close the
                // dialog and cancel.
                handler.sendEmptyMessage(gotRequestToken ? 1 : 0);
            }
        }

    }

    /**
     * After get token ,the handler to communicate with thread.
     */
    private Handler handler = new Handler() {

        // Runs on the looper of the thread that built the dialog, so the WebView is touched from
        // that thread.
        @Override
        public void dispatchMessage(Message msg) {
            if (msg.what == 1) {
                Log.i(TAG, "Get requested . loading url.");
                
                // Load the twitter auhorization url. Redirect to login page.
                mWebView.loadUrl(authUtil.getService().getAuthorizationUrl(mRequestToken));
            } else {
                Log.i(TAG, "Exception. so shutdown authroized.");
                // Dismisses the spinner and the dialog and stops the executor before reporting the
                // cancel.
                shutdown();
                mListener.onCancel();
            }
        }

    };

    public TwitterDialog(final Context context,
            final PublicSocialListener listener, final TwitterOAuthUtil authUtil) {
        // The translucent, untitled theme leaves only the content view visible.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.authUtil = authUtil;
        mListener = listener;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage(LOADING);

        mContent = new FrameLayout(getContext());
        createCrossImage();
        // The cross is built before the WebView because half its width pads the WebView. A
        // 40px-wide image gives 20px on every side.
        int crossWidth = mCrossImage.getDrawable().getIntrinsicWidth();
        setUpWebView(crossWidth / 2);
        // The cross is added after the WebView container, so the FrameLayout draws it on top, in
        // the top-left corner.
        mContent.addView(mCrossImage, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addContentView(mContent, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        // Add action and start the token.
        tokenExecutor = Executors.newSingleThreadExecutor();
        // The token fetch starts only after mWebView exists, because the handler loads the
        // authorization URL into it.
        tokenExecutor.execute(new TokenThread());

        // The spinner stays up until the first page finishes loading or the dialog shuts down.
        mSpinner.show();
    }

    /**
     * Create the cross image in the right top corner. When you click on it ,you
     * can quit the twitter authorize dialog.
     */
    private void createCrossImage() {
        mCrossImage = new ImageView(getContext());
        // Dismiss the entire dialog if the user clicks the close button over
        // the WebView.
        mCrossImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                shutdown();
                mListener.onCancel();
            }
        });

        // Get cross image from resources.
        int res = 0;
        try {
            // The app must ship a drawable named "close". If it is not found, res stays 0 and
            // getDrawable fails.
            res = getContext()
                    .createPackageContext(getContext().getPackageName(), 0)
                    .getResources()
                    .getIdentifier("close", "drawable", getContext().getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Drawable crossDrawable = getContext().getResources().getDrawable(res);
        mCrossImage.setImageDrawable(crossDrawable);

        // Hide at first.
        mCrossImage.setVisibility(View.INVISIBLE);
    }

    /**
     * The WebView is padded by margin on all sides and stays hidden until onPageFinished. The
     * authorization page needs JavaScript.
     */
    private void setUpWebView(final int margin) {
        LinearLayout webViewContainer = new LinearLayout(getContext());
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new TwitterWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setLayoutParams(FILL);
        mWebView.setVisibility(View.INVISIBLE);
        webViewContainer.setPadding(margin, margin, margin, margin);
        webViewContainer.addView(mWebView);
        mContent.addView(webViewContainer);
    }

    /**
     * Dismisses the spinner and the dialog and stops the token executor. The isShutdown check lets
     * this run again after the executor has already stopped.
     */
    private void shutdown() {
        mSpinner.dismiss();
        dismiss();
        if (tokenExecutor != null && !tokenExecutor.isShutdown()) {
            tokenExecutor.shutdown();
        }
    }

    /**
     * If the key back pressed , the twitter dialog is also closed and the
     * authorizing is cancelled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back closes the dialog and reports a cancel. The key event is still passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            shutdown();
            mListener.onCancel();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The twitter dialog rsponse web view client .
     * 
     */
    private class TwitterWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(final WebView view, final int errorCode,
                final String description, final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The dialog closes before the listener gets the error, with the code and failing URL
            // attached.
            TwitterDialog.this.shutdown();
            mListener.onException(new TwitterDialogError(description,
                    errorCode, failingUrl));
        }

        @Override
        public void onPageStarted(WebView view, final String url,
                final Bitmap favicon) {
            Log.d("Twitter-WebView", "Webview loading URL: " + url);

            // The callback URL carries the verifier; exchange it for an
            // access token in the background.
            if (url.startsWith(TwitterOAuthUtil.URL_CALLBACK)) {
                // Loading stops at the callback URL. That URL only carries the oauth_verifier
                // parameter used below.
                view.stopLoading();
                shutdown();

                // Created on the WebView callback (UI) thread, so the result is delivered back on
                // that thread.
                AccessTokenHandler handler = new AccessTokenHandler(mListener);

                Executors.newSingleThreadExecutor().execute(new Runnable() {

                    @Override
                    public void run() {
                        // Null when there is no request token, the URL has no oauth_verifier or
                        // the exchange fails. save() ignores a null token.
                        Token accessToken = authUtil.getAccessToken(mRequestToken, url);
                        TwitterSessionStore.save(getContext(), accessToken);
                        
                        Message msg = Message.obtain();
                        // 1 means an access token was obtained and handed to TwitterSessionStore.
                        if(accessToken != null) {
                            msg.what = 1;
                        } else {
                            msg.what = 0;
                        }
                        handler.sendMessage(msg);
                    }
                    
                });
               
            }
        }

        /**
         * The first finished page hides the spinner and reveals the WebView and the cross.
         */
        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);
            // Show success and cross image when load page successful.
            mSpinner.dismiss();
            mContent.setBackgroundColor(Color.TRANSPARENT);
            mWebView.setVisibility(View.VISIBLE);
            mCrossImage.setVisibility(View.VISIBLE);
        }
    }

    private class AccessTokenHandler extends Handler {

        private PublicSocialListener mListener;

        public AccessTokenHandler(PublicSocialListener listener) {
            mListener = listener;
        }

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {
                // The listener gets empty content. The access token was saved to
                // TwitterSessionStore before this message was sent.
                mListener.onComplete("");
            } else {
                mListener.onCancel();
            }

        }

    }

}
