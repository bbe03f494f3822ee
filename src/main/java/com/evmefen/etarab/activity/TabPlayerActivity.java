package com.evmefen.etarab.activity;

import com.evmefen.etarab.ui.view.AudioPlayerView;
import com.evmefen.etarab.util.Logger;

/**
 * 
 * Activity to control the audio streaming from local source.Music player 
 * gui is encoded in {@link AudioPlayerView} 
 */

public class TabPlayerActivity extends BaseActivity {	
	public static final String TAG  = "PlayerTab";
	
	private AudioPlayerView audioPlayerView;

	/**
	 * A new AudioPlayerView is built on every onStart and replaces the previous content view.
	 */
	@Override
	public void onStart() {	
		super.onStart();
		Logger.i(getClass(), "initializing tab");
		
		audioPlayerView = new AudioPlayerView(this);		
		this.setContentView(audioPlayerView);
		
		Logger.i(getClass(), " tab created.");
		
	}
}
