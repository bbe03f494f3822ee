/*
 * Shows a star rating next to a sentence giving the number of ratings, using a RatingBar and a
 * TextView inflated from a child layout once the view itself finishes inflating.
 */
package com.evmefen.etarab.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evmefen.etarab.R;

/**
 * custom coded view of rating bar and number of ratings
 */
public class SmallStarsRatingBar extends LinearLayout {

	private int numberOfRatings;

	private RatingBar ratingBar;

	private TextView numberOfRatingsText;

	public SmallStarsRatingBar(Context context) {
		super(context);
	}

	public SmallStarsRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmallStarsRatingBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The child views exist only after XML inflation calls this; until then, setRating and
		// setNumberOfRatings would hit null fields.
		LayoutInflater.from(getContext()).inflate(R.layout.small_stars_rating_bar, this);
		ratingBar = (RatingBar) findViewById(R.id.inner_rating_bar);
		numberOfRatingsText = (TextView) findViewById(R.id.ratings);
	}

	public void setRating(float rating) {
		ratingBar.setRating(rating);
	}

	public void setNumberOfRatings(int numberOfRatings) {
		this.numberOfRatings = numberOfRatings;
		// This plain number is replaced at once by reloadText's sentence; the stored count lets
		// reloadText rebuild the text later, so a count of 12 gives the average_of string, then
		// 12, then the ratings string.
		numberOfRatingsText.setText(String.valueOf(numberOfRatings));
		numberOfRatingsText.setVisibility(VISIBLE);
		reloadText();
	}

	public void reloadText() {
		String average = String.format(
				"%s %d %s", 
				getResources().getString(R.string.average_of), 
				numberOfRatings, 
				getResources().getString(R.string.ratings)
		);
		numberOfRatingsText.setText(average);
	}
}
