/*
 * Describes the PLAYLIST_SONGS join table that links playlists to songs, and gives its content
 * URI. Each row pairs a PLAYLIST_ID with a SONG_ID, and the composite primary key lets a song
 * appear in a given playlist only once.
 */
package com.evmefen.etarab.db;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

public class PlaylistItemDB implements BaseColumns{

	
	public static final String AUTHORITY = "com.evmefen.eTerab.media_provider/playlistItems";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	public static final String TABLE_NAME = "PLAYLIST_SONGS";
	
	public static final String  COMPOSITION_ID = "COMPOSITION_ID";  
	
	public static final String DEFAULT_SORT_ORDER = COMPOSITION_ID+" ASC";
	public static final String[] COLUMNS = {_ID,COMPOSITION_ID};
	
	public static HashMap<String, String> PROJECTION_MAP;
	
	static {
		PROJECTION_MAP = new HashMap<String, String>();
		PROJECTION_MAP.put(_ID, _ID);
		PROJECTION_MAP.put(COMPOSITION_ID, COMPOSITION_ID);
	}
	public static String getTableScript(){
		
		String tableplaylistSongs = "CREATE TABLE "+ TABLE_NAME+" ("
				+ "PLAYLIST_ID INTEGER NOT NULL , "
				+ "SONG_ID INTEGER NOT NULL , "
				+ "PRIMARY KEY (PLAYLIST_ID, SONG_ID)";
		
		// The foreign key ties PLAYLIST_ID to PLAYLIST._ID, while SONG_ID has no such constraint
		// against CACHED_MUSIC.
		String fkPlayList = ",FOREIGN KEY(PLAYLIST_ID) REFERENCES "+ PlayListDB.TABLE_NAME+"("+PlayListDB._ID+")"
				+");";
				
		return tableplaylistSongs+fkPlayList;
		
		
	}
}
