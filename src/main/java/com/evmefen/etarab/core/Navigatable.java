/*
 * Callbacks for finish, sort order and edit actions, each taking a View.
 */
package com.evmefen.etarab.core;

import android.view.View;

public interface Navigatable {
	
	public abstract void onFinish(View v);
	public abstract void onSortOrder(View v);
	public abstract void doEdit(View v);

}
