/*
 * Hosts the Music tab's activity stack: onCreate records the static instance, and every onStart
 * launches TabMusicActivity under its TAG. getInstance is null until onCreate has run.
 */
package com.evmefen.etarab.activity;

import android.content.Intent;
import android.os.Bundle;

public class TabMusicGroupActivity extends ActivityGroupBase {
	public static final String TAG = "TabMusicActivity";
	
    private static TabMusicGroupActivity _INSTANCE = null;
    
    public static TabMusicGroupActivity getInstance(){
    	return _INSTANCE;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	_INSTANCE = this;
    }

	@Override
	protected void onStart() {
		// The child is started again each time the group becomes visible, not only once at
		// creation.
		super.onStart();
		
    	Intent i = new Intent(this, TabMusicActivity.class);
    	
    	startActivity(TabMusicActivity.TAG, i, null);
	};
}
