/*
 * Defines the PLAYLIST table, its content URI and column projection, and maps Playlist objects to
 * and from ContentValues and cursor rows. TITLE is UNIQUE and NOT NULL, so no two playlists share
 * a title, and _ID is the key that PLAYLIST_SONGS references.
 */
package com.evmefen.etarab.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.evmefen.etarab.model.Playlist;

import java.util.HashMap;

public class PlayListDB implements BaseColumns {
	public static final String AUTHORITY = "com.evmefen.eTerab.media_provider/playlist";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	public static final String TABLE_NAME = "PLAYLIST";

	public static final String TITLE = "TITLE";
	public static final String DESCRIPTION = "DESCRIPTION";

	public static final String DEFAULT_SORT_ORDER = TITLE+" ASC";
	public static final String[] COLUMNS = { _ID, DESCRIPTION, TITLE };

	public static HashMap<String, String> PROJECTION_MAP;

	static {
		PROJECTION_MAP = new HashMap<String, String>();
		PROJECTION_MAP.put(_ID, _ID);
		PROJECTION_MAP.put(TITLE, TITLE);
		PROJECTION_MAP.put(DESCRIPTION, DESCRIPTION);

	}

	/**
	 * An id of zero or less is treated as unset, so _ID is left out and an insert gets a new key.
	 * This and fromContentValues are instance methods, unlike readFromCursor.
	 */
	public ContentValues toContentValues(Playlist entry) {
		ContentValues cv = new ContentValues();

		if (entry.id > 0) {
			cv.put(_ID, entry.id);
		}
		cv.put(TITLE, entry.title);
		cv.put(DESCRIPTION, entry.description);

		return cv;
	}

	public Playlist fromContentValues(ContentValues values) {
		Playlist entry = new Playlist();

		entry.id = values.getAsLong(_ID);
		entry.title = values.getAsString(TITLE);
		entry.description = values.getAsString(DESCRIPTION);

		return entry;
	}

	public static String getTableScript() {

		String createSQL = "CREATE TABLE " + TABLE_NAME + " ("
				+ _ID + " INTEGER PRIMARY KEY,"
				+ TITLE + " TEXT UNIQUE NOT NULL,"
				+ DESCRIPTION + " TEXT);";
		
		return createSQL;
	}
	
	/**
	 * Fixed sample row with a title and a description but no _ID.
	 */
	public static ContentValues getTestContentValues(){
		ContentValues cv = new ContentValues();
		cv.put(TITLE,"TESST title");
		cv.put(DESCRIPTION,"Test description");
		
		return cv;
	}

	/**
	 * Reads the row the cursor is on. Unlike MusicDB.readFromCursor it has no check for position
	 * -1, so callers must move the cursor onto a row first.
	 */
	public static Playlist readFromCursor(Cursor cursor) {

		Playlist entry = new Playlist();

		entry.id = cursor.getLong(cursor.getColumnIndex(_ID));
		entry.title = cursor.getString(cursor.getColumnIndex(TITLE));
		entry.description = cursor.getString(cursor.getColumnIndex(DESCRIPTION));

		return entry;

	}
}
