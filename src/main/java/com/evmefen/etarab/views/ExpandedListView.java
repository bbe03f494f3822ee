/*
 * Adds a view for every item an adapter provides as a child of a vertical LinearLayout, so the
 * whole list is built and measured at once instead of being scrolled and recycled.
 */
package com.evmefen.etarab.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

public class ExpandedListView extends LinearLayout {

	public ExpandedListView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
	}

	public ExpandedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
	}

	public ExpandedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(LinearLayout.VERTICAL);
	}

	public void fillWithAdapter(Adapter adapter) {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Clears earlier rows first, so each call replaces the content; passing null as the
		// convertView makes the adapter build a fresh view for each position.
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			View view = adapter.getView(i, null, this);
			addView(view, params);
		}
	}
}
