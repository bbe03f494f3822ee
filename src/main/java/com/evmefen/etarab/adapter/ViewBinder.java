package com.evmefen.etarab.adapter;

import android.view.View;

/**
 * Interface to bind one object of the one dimension of the list
 * 
 *
 * @param <T>
 */
public interface ViewBinder <T> {
	/**
	 * 
	 * @return int resource id of the view layout of the object
	 */
	int getViewLayoutId();
	/**
	 * Bind date from object to the view
	 *
	 * @param view - view where will be set 
	 * @param item - object with what will be data bound
	 */
	void bindView(View view, T item);
	
}
