/*
 * ActivityGroup for the playlist tab that exposes its latest instance statically and, on each
 * start, shows TabPlaylistActivity through ActivityGroupBase.startActivity.
 */
package com.evmefen.etarab.activity;

import android.content.Intent;
import android.os.Bundle;

public class PlaylistGroupActivity extends ActivityGroupBase {
    
    public final static String TAG = "PlaylistGroupActivity";
    
    private static PlaylistGroupActivity _INSTANCE;
    
    public static PlaylistGroupActivity getInstance() {
        return _INSTANCE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        _INSTANCE = this;
        
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Started under id "PlayList" with no callback; ActivityGroupBase pushes it onto the
        // history stack and shows its view.
        startActivity("PlayList", new Intent(this, TabPlaylistActivity.class), null);
        
    }
}
