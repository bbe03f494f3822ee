/*
 * Shows the stored details of one song. onCreate reads a record ID from the launching intent and
 * looks the song up through DBManger. It then draws the artwork from the stored path and fills
 * labelled text rows from the ID3 tag parsed from the song's local file. Leaving the screen, by
 * the back key or the nav back button, goes through onFinish, which hands control to the group
 * activity named in the "PARENT" extra, or finishes when no parent is named.
 */
package com.evmefen.etarab.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.core.Navigatable;
import com.evmefen.etarab.db.DBManger;
import com.evmefen.etarab.model.ID3Tag;
import com.evmefen.etarab.model.MusicEntity;
import com.evmefen.etarab.util.Logger;
import com.evmefen.etarab.util.Mp3TagParser;

public class SongDetailsActivity extends BaseActivity implements Navigatable {

	public static final String TAG = SongDetailsActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.song_detatails);
		// -1 is the default when "_id" is absent, so any negative value means there is no usable
		// ID.
		long currentMusicID = getIntent().getLongExtra("_id", -1);
		
		if (currentMusicID < 0) {
		    Logger.e(this.getClass(), "incorect song path");
		    setResult(ACTIVITY_RESULT_NO_ID);
		    // The return keeps the database lookup below from running with the invalid ID.
		    onFinish(null);
		    return;
		}
		
		MusicEntity currentMusic = DBManger.getInstance().getMusicByID(currentMusicID);
		String artworkPath = currentMusic.getArtworkPath();
		String songPath = currentMusic.getLocalPath();
	
		ImageView artwork = (ImageView)findViewById(R.id.song_details_artwork);
		// createFromPath gives null when the file can't be decoded, which leaves the view with no
		// image.
		artwork.setImageDrawable(Drawable.createFromPath(artworkPath));
		
		ID3Tag id3Tag = Mp3TagParser.getId3Tag(songPath);
		initGUI(id3Tag);
		
	}
	
	private void initGUI(ID3Tag id3Tag){
		 ((Button)findViewById(R.id.nav_btn_back)).setText(getText(R.string.back));
		 ((TextView)findViewById(R.id.nav_title)).setText(getText(R.string.info));		 
		 // These buttons are hidden because onSortOrder and doEdit do nothing on this screen.
		 findViewById(R.id.nav_btn_sort_order).setVisibility(View.GONE);
		 findViewById(R.id.nav_btn_edit).setVisibility(View.GONE);
		 ((TextView)findViewById(R.id.song_details_albumn)).setText(convMp3Tag(R.string.album, id3Tag.getAlbum()));
		 ((TextView)findViewById(R.id.song_details_artist)).setText(convMp3Tag(R.string.artist, id3Tag.getArtist()));
		 ((TextView)findViewById(R.id.song_details_comment)).setText(convMp3Tag(R.string.comment, id3Tag.getComment()));
		 ((TextView)findViewById(R.id.song_details_duration)).setText(convMp3Tag(R.string.duration, id3Tag.getDuration()));
		 ((TextView)findViewById(R.id.song_details_title)).setText(convMp3Tag(R.string.title, id3Tag.getTitle()));
		 ((TextView)findViewById(R.id.song_details_trackNumber)).setText(convMp3Tag(R.string.trackNumber, id3Tag.getTrackNumber()));
		 ((TextView)findViewById(R.id.song_details_year)).setText(convMp3Tag(R.string.year, id3Tag.getYear()));
	}
	
	
	/**
	 * Builds "label : value"; for example, label "Year" with value "1999" gives "Year : 1999", and
	 * a null or empty value gives "Year : " so the label still shows.
	 */
	private String convMp3Tag(int textResId, String value){
	    StringBuilder txtBuilder = new StringBuilder();
	    txtBuilder.append(getText(textResId).toString())
	    .append(" : ")
	    .append(TextUtils.isEmpty(value)? "": value);	    
	    return txtBuilder.toString();
	}
	  

	@Override
	public void onSortOrder(View v) {
	  //nothing to do
	  
	}

	@Override
	public void doEdit(View v) {
	  //nothing to do
	  
	}

	@Override
	public void onFinish(View v) {
	 
	  Logger.i(this.getClass(), "onFinish");
	  // The parent is matched by full class name; a non-empty name that matches neither group
	  // activity leads to no action at all.
	  String parentClassName = getIntent().getStringExtra("PARENT");
	  if (!TextUtils.isEmpty(parentClassName)){
	      // The group activity's goBack is called instead of finish(), so this screen is left
	      // through its parent container.
	      if (TabMusicGroupActivity.class.getName().equals(parentClassName)) TabMusicGroupActivity.getInstance().goBack();
	      if (PlaylistGroupActivity.class.getName().equals(parentClassName)) PlaylistGroupActivity.getInstance().goBack();
	  }else{
	      Logger.w(this.getClass(), "Parent not found. Exit.");
	      finish();
	  }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is always reported as consumed so the default back handling doesn't also run, while
	    // other keys return the superclass result.
	    boolean consumed = true;
	    if (keyCode == KeyEvent.KEYCODE_BACK) {	    
	        onFinish(null);	        
	    }
	    else
	    {
	        consumed = super.onKeyDown(keyCode, event); 
	    }
	    return consumed;
	}

}
