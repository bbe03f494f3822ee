/*
 * Hosts the More tab's activity stack: onCreate records the instance in a static field and starts
 * TabMoreActivity under TAG. getInstance returns null until onCreate has run.
 */
package com.evmefen.etarab.activity;

import android.content.Intent;
import android.os.Bundle;

/**
 * Activity Group for managing activities stored
 * in the More Tab
 *
 */
public class TabMoreGroupActivity extends ActivityGroupBase {
	public static final String TAG = "TabMoreActivity";
	
    /**
     * Holds the most recently created group; nothing in this class clears it.
     */
    private static TabMoreGroupActivity _INSTANCE = null;
    
    public static TabMoreGroupActivity getInstance(){
    	return _INSTANCE;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	_INSTANCE = this;
    	
    	Intent i = new Intent(this, TabMoreActivity.class);	    
    	startActivity(TAG, i, null);
    }


}
