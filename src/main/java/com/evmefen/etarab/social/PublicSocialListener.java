package com.evmefen.etarab.social;

import android.os.Bundle;

/**
 * Base for social callbacks. A plain string response is wrapped in a Bundle, so subclasses only
 * implement the Bundle form.
 */
public abstract class PublicSocialListener {
	
	public static final String CONTENT = "Socail_content";
	
    public abstract void onComplete(Bundle bundle);

    /**
     * Called when a web request returns the response
     * 
     * @param response
     *            The response returned by the server hosting the resource
     */
    public void onComplete(String response) {
        Bundle bundle = new Bundle();
        // The raw response text is stored under CONTENT, so receivers read it back with that key.
        bundle.putString(CONTENT, response);
        onComplete(bundle);
    }

    /**
     * Called when a dialog request returns an error
     * 
     * @param error
     *            The error value returned by the server hosting the resource
     */
    public abstract void onException(Throwable error);

    public abstract void onCancel();
    
}
