package com.evmefen.etarab.social;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

/**
 * Joins the Facebook request and dialog callbacks so one listener can serve both.
 */
public interface SocialListener extends AsyncFacebookRunner.RequestListener, Facebook.DialogListener {

    void onComplete(String result);

    /**
     * Called when a dialog request returns an error
     * 
     * @param error
     *            The error value returned by the server hosting the resource
     */
    void onException(Throwable error);

    void onClose();

}
