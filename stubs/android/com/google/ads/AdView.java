// Stand-in for the AdMob ad service: a plain grey "Ad" placeholder that keeps the last request.
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Ad banner declared in a layout. No ad is fetched; loadAd only keeps the request.
 */
public class AdView extends TextView {

	private AdRequest lastRequest;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
	}

	public void loadAd(AdRequest request) {
		lastRequest = request;
	}

	/**
	 * The request of the last loadAd call, or null if none was loaded.
	 */
	public AdRequest getLastRequest() {
		return lastRequest;
	}
}
