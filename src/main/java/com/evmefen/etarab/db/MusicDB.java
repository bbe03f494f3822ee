/*
 * Defines the CACHED_MUSIC table and its content URI, and converts MusicEntity objects to and from
 * ContentValues and cursor rows. The column constants feed the CREATE TABLE script, the COLUMNS
 * and REQUIRED_COLUMNS projections, PROJECTION_MAP and the where-clause helpers, so a new column
 * has to be added in each of these places to be stored and read back. STATUS holds a CacheStatus
 * constant name and DATE holds epoch milliseconds, and both are parsed back on read.
 * DEFAULT_SORT_ORDER is mutable static state that setSortOrder rewrites for any code that reads it
 * afterwards.
 */
package com.evmefen.etarab.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.evmefen.etarab.model.CacheStatus;
import com.evmefen.etarab.model.MusicEntity;
import com.evmefen.etarab.util.Logger;

import java.util.Date;
import java.util.HashMap;

public class MusicDB implements BaseColumns{
	
	public static final String AUTHORITY = "com.evmefen.eTerab.media_provider/cached_music";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	public static final String TABLE_NAME = "CACHED_MUSIC";

	public static final String CONTENT_TYPE = "MusicEntry";
	
	//required fields
	public static final String FILE_NAME = "FILE_NAME";
	public static final String LOCAL_PATH = "LOCAL_PATH";
	public static final String ARTWORK_PATH = "ARTWORK_PATH";
	public static final String STATUS = "STATUS";
	
	//optional
	public static final String SOURCE_URI = "SOURCE_URI";
	public static final String ARTWORK_URI = "ARTWORK_URI";
	public static final String TITLE = "TITLE";
	public static final String ARTIST = "ARTIST";
	public static final String ALBUM = "ALBUM";
	public static final String COMMENTS = "COMMENTS";
	public static final String YEAR = "YEAR";
	public static final String IS_HQ = "IS_HQ";
	public static final String TRACK_NUMBER = "TRACK_NUMBER";
	public static final String DATE = "DATE";
	public static final String LISTEN_COUNT = "LISTEN_COUNT";
	
	/**
	 * readFromCursor looks up every one of these sixteen columns, so a cursor with this projection
	 * can be fully converted. REQUIRED_COLUMNS is enough only for reading the id or the required
	 * fields.
	 */
	public static final String[] COLUMNS = {_ID,FILE_NAME,LOCAL_PATH,ARTWORK_PATH,STATUS,SOURCE_URI,ARTWORK_URI,IS_HQ,DATE,TITLE, ARTIST, ALBUM, COMMENTS, YEAR, TRACK_NUMBER, LISTEN_COUNT};
	public static final String[] REQUIRED_COLUMNS = {_ID,FILE_NAME,LOCAL_PATH,ARTWORK_PATH,STATUS};
	public static String DEFAULT_SORT_ORDER = MusicDB.DATE+" DESC";
	/**
	 * For example, setSortOrder(TITLE, true) sets the order to TITLE ASC. field is concatenated as
	 * given, so it must already be a column name.
	 */
	public static void setSortOrder(String field,boolean isAscending){
		DEFAULT_SORT_ORDER = field+(isAscending?" ASC":" DESC");
		
	}

	/**
	 * Maps each column name to itself and covers the same sixteen columns as COLUMNS.
	 */
	public static HashMap<String, String> PROJECTION_MAP;

	static {
		PROJECTION_MAP = new HashMap<String, String>();
		PROJECTION_MAP.put(_ID, _ID);
		PROJECTION_MAP.put(FILE_NAME, FILE_NAME);
		PROJECTION_MAP.put(LOCAL_PATH, LOCAL_PATH);
		PROJECTION_MAP.put(ARTWORK_PATH, ARTWORK_PATH);
		PROJECTION_MAP.put(SOURCE_URI, SOURCE_URI);
		PROJECTION_MAP.put(ARTWORK_URI, ARTWORK_URI);
		PROJECTION_MAP.put(STATUS, STATUS);
		PROJECTION_MAP.put(IS_HQ, IS_HQ);
		PROJECTION_MAP.put(DATE, DATE);
		
		PROJECTION_MAP.put(TITLE, TITLE);
		PROJECTION_MAP.put(ARTIST, ARTIST);
		PROJECTION_MAP.put(ALBUM, ALBUM);
		PROJECTION_MAP.put(COMMENTS, COMMENTS);
		PROJECTION_MAP.put(YEAR, YEAR);
		PROJECTION_MAP.put(TRACK_NUMBER, TRACK_NUMBER);
		PROJECTION_MAP.put(LISTEN_COUNT, LISTEN_COUNT);

	}


	/**
	 * _ID is left out when the entity has no id, so an insert gets a new key from the INTEGER
	 * PRIMARY KEY. Source URL, artwork URL and date are also skipped when null, while the other
	 * fields are put even when null. getStatus() must be non-null because name() is called on it,
	 * and the date is stored as Date.getTime() milliseconds.
	 */
	public static ContentValues toContentValues(MusicEntity musicEntity) {
		ContentValues cv = new ContentValues();
		if (musicEntity.getId() != null) {
			cv.put(_ID, musicEntity.getId());
		}
		cv.put(FILE_NAME, musicEntity.getName());
		cv.put(LOCAL_PATH, musicEntity.getLocalPath());
		cv.put(ARTWORK_PATH, musicEntity.getArtworkPath());
		if (musicEntity.getSourceUrl() != null) {
			cv.put(SOURCE_URI, musicEntity.getSourceUrl().toString());
		}
		if (musicEntity.getArtworkUrl() != null) {
			cv.put(ARTWORK_URI, musicEntity.getArtworkUrl().toString());
		}
		cv.put(STATUS, musicEntity.getStatus().name());
		cv.put(IS_HQ, musicEntity.isHQ());
		if(musicEntity.getDownloadDate()!=null)cv.put(DATE, musicEntity.getDownloadDate().getTime());
		cv.put(TITLE, musicEntity.getTitle());
		cv.put(ARTIST, musicEntity.getArtist());
		cv.put(ALBUM, musicEntity.getAlbum());
		cv.put(COMMENTS, musicEntity.getComments());
		cv.put(YEAR, musicEntity.getYear());
		cv.put(TRACK_NUMBER, musicEntity.trackNumber);
		cv.put(LISTEN_COUNT, musicEntity.getListenCount());
		return cv;
	}

	/**
	 * This reverses toContentValues. STATUS must hold a CacheStatus constant name, or valueOf
	 * throws IllegalArgumentException. IS_HQ is parsed as text, so only "true" in any letter case
	 * gives true, and an absent or empty value leaves the entity's default.
	 */
	public static MusicEntity fromContentValues(ContentValues values) {
		MusicEntity musicEntity = new MusicEntity(values.getAsString(LOCAL_PATH));

		musicEntity.setId(values.getAsLong(_ID));
		musicEntity.setName(values.getAsString(FILE_NAME));
		musicEntity.setArtworkPath(values.getAsString(ARTWORK_PATH));
		musicEntity.setSourceUrl(values.getAsString(SOURCE_URI));
		musicEntity.setArtworkUrl(values.getAsString(ARTWORK_URI));
		musicEntity.setStatus(CacheStatus.valueOf(values.getAsString(STATUS)));
		String isHQ = values.getAsString(IS_HQ);
		if(!TextUtils.isEmpty(isHQ))musicEntity.setHQ(Boolean.parseBoolean(isHQ));
		if(values.getAsLong(DATE)!=null)musicEntity.setDownloadDate(new Date(values.getAsLong(DATE)));
		
		musicEntity.setTitle(values.getAsString(TITLE));
		musicEntity.setArtist(values.getAsString(ARTIST));
		musicEntity.setAlbum(values.getAsString(ALBUM));
		musicEntity.setComment(values.getAsString(COMMENTS));
		musicEntity.setYear(values.getAsString(YEAR));
		musicEntity.trackNumber = values.getAsString(TRACK_NUMBER);
		musicEntity.setListenCount(values.getAsInteger(LISTEN_COUNT));
		
		return musicEntity;
	}

	/**
	 * FILE_NAME is UNIQUE NOT NULL, which insertMusic relies on to find a new row by name. STATUS
	 * is the only other NOT NULL column, and DATE is an INTEGER that holds milliseconds.
	 */
	public static String getTableScript() {
		String createSQL = "CREATE TABLE " + TABLE_NAME + " ("
				+ _ID + " INTEGER PRIMARY KEY,";

		String requiredSQL = FILE_NAME + " TEXT NOT NULL UNIQUE,"
				+ LOCAL_PATH + " TEXT,"
				+ ARTWORK_PATH + " TEXT,"
				+ STATUS + " TEXT NOT NULL ,";

		String optionalSQL = SOURCE_URI + " TEXT,"
				+ ARTWORK_URI + " TEXT,"
				+ TITLE + " TEXT,"
				+ ARTIST + " TEXT,"
				+ ALBUM + " TEXT,"
				+ COMMENTS + " TEXT,"
				+ YEAR + " TEXT,"
				+ IS_HQ + " BOOLEAN,"
				+ TRACK_NUMBER + " TEXT,"
				+ DATE + " INTEGER,"
				+ LISTEN_COUNT + " INTEGER);";

		return createSQL + requiredSQL + optionalSQL;
	}

	public static Long readIdFromCursor(Cursor cursor) {
		return cursor.getLong(cursor.getColumnIndex(_ID));
	}

	/**
	 * Wraps the value in double quotes and doubles any inner double quote. For example, fld TITLE
	 * and value a"b give TITLE="a""b". A null value becomes the text null.
	 */
	public static String buildSQLParam(String fld, String value) {
		return String.format("%s=\"%s\"", fld, String.valueOf(value).replace("\"", "\"\""));
	}

	/**
	 * Limits matches to CACHED rows and then looks for the term anywhere in artist, album or
	 * title. For example, param Rock's puts LIKE '%Rock''s%' into each of the three tests. Any %
	 * or _ in the term keeps its LIKE wildcard meaning.
	 */
	public static String getSearchQuery(String param) {
		String escaped = String.valueOf(param).replace("'", "''");
		StringBuilder sb = new StringBuilder();

		sb.append(STATUS).append("='").append(CacheStatus.CACHED + "' AND ");
		sb.append("(");
		sb.append(ARTIST).append(" LIKE '%").append(escaped).append("%' OR ");
		sb.append(ALBUM).append(" LIKE '%").append(escaped).append("%' OR ");
		sb.append(TITLE).append(" LIKE '%").append(escaped).append("%'");
		sb.append(")");
		return sb.toString();
	}

	public static MusicEntity readFromCursor(Cursor cursor) {

		MusicEntity musicEntity;
		// A cursor not yet moved onto a row sits at position -1 and yields null here instead of
		// throwing.
		if (cursor.getPosition() < 0) {
			Logger.w(MusicDB.class, "read  empty cursor");
			musicEntity = null;
		} else {
			musicEntity = new MusicEntity(cursor.getString(cursor.getColumnIndex(LOCAL_PATH)));

			musicEntity.setId(cursor.getLong(cursor.getColumnIndex(_ID)));
			musicEntity.setName(cursor.getString(cursor.getColumnIndex(FILE_NAME)));
			musicEntity.setArtworkPath(cursor.getString(cursor.getColumnIndex(ARTWORK_PATH)));
			musicEntity.setSourceUrl(cursor.getString(cursor.getColumnIndex(SOURCE_URI)));
			musicEntity.setArtworkUrl(cursor.getString(cursor.getColumnIndex(ARTWORK_URI)));
			musicEntity.setStatus(CacheStatus.valueOf(cursor.getString(cursor.getColumnIndex(STATUS))));
			
			// SQLite stores the boolean as integer 1 or 0, which reads back as text "1" or "0".
			String isHQ = cursor.getString(cursor.getColumnIndex(IS_HQ));
			if(!TextUtils.isEmpty(isHQ))musicEntity.setHQ("1".equals(isHQ) || Boolean.parseBoolean(isHQ));
			// DATE is checked for SQL NULL first because getLong may read NULL as 0, which would
			// turn a missing date into the epoch.
			Long date = cursor.isNull(cursor.getColumnIndex(DATE)) ? null : cursor.getLong(cursor.getColumnIndex(DATE));
			if(date!=null)musicEntity.setDownloadDate(new Date(date));
			
			musicEntity.setTitle(cursor.getString(cursor.getColumnIndex(TITLE)));
			musicEntity.setArtist(cursor.getString(cursor.getColumnIndex(ARTIST)));
			musicEntity.setAlbum(cursor.getString(cursor.getColumnIndex(ALBUM)));
			musicEntity.setComment(cursor.getString(cursor.getColumnIndex(COMMENTS)));
			musicEntity.setYear(cursor.getString(cursor.getColumnIndex(YEAR)));
			musicEntity.trackNumber = cursor.getString(cursor.getColumnIndex(TRACK_NUMBER));
			musicEntity.setListenCount(cursor.getInt(cursor.getColumnIndex(LISTEN_COUNT)));
		}
		return musicEntity;
	}

	/**
	 * Joins field=value pairs with AND, quoting each value the same way as buildSQLParam. Fields
	 * and values are paired by index, so values must be at least as long as fields. For example,
	 * {TITLE, ARTIST} with {A, B} gives TITLE="A" AND ARTIST="B", and empty arrays give an empty
	 * string.
	 */
	public static String buildAndQuery(String[] fields, String[] values) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < fields.length; i++) {
			sb.append(fields[i]).append("=\"").append(String.valueOf(values[i]).replace("\"", "\"\"")).append("\"");
			if (i < fields.length - 1) {
				sb.append(" AND ");
			}
		}

		return sb.toString();
	}

}
