/*
 * Callbacks for add and delete actions, each given the triggering View.
 */
package com.evmefen.etarab.core;

import android.view.View;

public interface Modifiable {
	
	public abstract void doAdd(View v);

	public abstract void doDelete(View v); 

}
