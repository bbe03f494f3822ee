// Stand-in for the AdMob ad service: a plain grey "Ad" placeholder that keeps the last request.
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Ad banner declared in a layout. No ad is fetched; loadAd only keeps the request.
 */
public class AdView extends TextView {

	private AdRequest lastRequest;

	public AdView(Context context, AttributeSet attrs) {
		// This stub is a TextView showing fixed text, whereas the AdMob AdView is a RelativeLayout
		// that holds the fetched ad.
		super(context, attrs);
		// The word sits on its own white patch, so it reads on this grey and on the dark background the player gives the banner.
		SpannableString word = new SpannableString(" Ad ");
		word.setSpan(new BackgroundColorSpan(Color.WHITE), 0, word.length(), 0);
		setText(word);
		setTextColor(Color.BLACK);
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
