/*
 * Activity adding nothing to BaseActivity; onStart only delegates upward.
 */
package com.evmefen.etarab.activity;

public class StartupActivity extends BaseActivity {

	@Override
	protected void onStart() {
		super.onStart();
	}	
}
