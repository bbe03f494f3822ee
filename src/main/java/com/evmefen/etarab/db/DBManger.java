/*
 * Gives the app one shared access point to music and playlist data. It reaches that data through
 * the content resolver at the cached-music, playlist and playlist-item URIs, and directly through
 * the SQLite database that DatabaseHelper opens for raw SQL. MusicDB supplies the column lists and
 * turns music rows into MusicEntity objects. Playlist membership lives in the PLAYLIST_SONGS join
 * table as PLAYLIST_ID and SONG_ID pairs, which the playlist methods read and write.
 */
package com.evmefen.etarab.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.evmefen.etarab.activity.MainApplicationActivity;
import com.evmefen.etarab.model.CacheStatus;
import com.evmefen.etarab.model.MusicEntity;
import com.evmefen.etarab.model.Playlist;
import com.evmefen.etarab.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class DBManger {
	/**
	 * This is built when the class is first initialized. The constructor calls
	 * MainApplicationActivity.getInstance(), so getInstance() here must not be reached before that
	 * instance exists.
	 */
	private static DBManger _INSTANCE = new DBManger();
	private DatabaseHelper helper;
	private ContentResolver cr;

	private DBManger() {
		helper = new DatabaseHelper(MainApplicationActivity.getInstance());
		cr= MainApplicationActivity.getInstance().getContentResolver();
	}

	public static DBManger getInstance() {
		return _INSTANCE;
	}

	public Cursor executeRawQuery(String query) {
		SQLiteDatabase db = helper.getReadableDatabase();

		return db.rawQuery(query, null);
	}

	/**
	 * selection may hold ? placeholders, which rawQuery binds from selectionArgs in order, so
	 * values passed that way need no quoting.
	 */
	public Cursor executeRawQuery(String inTables, String[] projectionIn, String selection, String[] selectionArgs,
			String groupBy, String having, String sortOrder, String limit) {
		SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
		sb.setTables(inTables);
		String query = sb.buildQuery(projectionIn, selection, selectionArgs, groupBy, having, sortOrder, limit);
		return helper.getReadableDatabase().rawQuery(query, selectionArgs);
	}

	// musics

	public MusicEntity getMusicByID(Long id) {
		String where = MusicDB._ID + "=" + id;
		return getMusicByQuery(where);
	}

	public MusicEntity getMusicByName(String name) {

		// Single quotes are doubled so a name with an apostrophe stays inside the literal. The
		// match is exact, so "42.mp3" does not match "142.mp3".
		String where = MusicDB.FILE_NAME + "='" + String.valueOf(name).replace("'", "''") + "'";
		return getMusicByQuery(where);
	}

	/**
	 * Returns the first row the provider gives as a MusicEntity, or null when nothing matches. Any
	 * further matches are only logged, and the cursor is closed on both paths.
	 */
	public MusicEntity getMusicByQuery(String where) {
		MusicEntity me = null;
		Cursor cursor = cr.query(MusicDB.CONTENT_URI, MusicDB.COLUMNS, where, null, null);
		int resultCount = cursor.getCount();
		if (resultCount < 1) {
			Logger.w(getClass(), "query has no results.");
			cursor.close();
		}  else {
			if (resultCount > 1) {
				Logger.i(getClass(), "query by id return more thet one record.");
			}
			cursor.moveToFirst();
			me = MusicDB.readFromCursor(cursor);
			cursor.close();
		}
		return me;
	}
	/**
	 * Rows that fail to convert are logged and skipped, so the list can be shorter than the cursor
	 * count. No match gives an empty list, not null.
	 */
	public List<MusicEntity> getListEntityByQuery(String where) {
		List<MusicEntity> list = new ArrayList<MusicEntity>();
		Cursor cursor = cr.query(MusicDB.CONTENT_URI, MusicDB.COLUMNS, where, null, null);
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			try {
				cursor.moveToPosition(i);
				list.add(MusicDB.readFromCursor(cursor));
			} catch (Exception e) {
				Logger.e(getClass(), "read entity error", e);
			}
		}
		cursor.close();
		return list;
	}

	/**
	 * Inserts the row, then finds it again by FILE_NAME to read its generated _ID. FILE_NAME is
	 * UNIQUE in the table, so the lookup matches at most one row.
	 */
	public Long insertMusic(MusicEntity musicEntity) {
		
		cr.insert(MusicDB.CONTENT_URI, MusicDB.toContentValues(musicEntity));
		
		
		String selection = MusicDB.FILE_NAME + "='"+ String.valueOf(musicEntity.getName()).replace("'", "''")+"'";
		Cursor cursor = cr.query(MusicDB.CONTENT_URI, MusicDB.REQUIRED_COLUMNS, selection, null, null);
	
		cursor.moveToFirst();
		Long id = cursor.getLong(cursor.getColumnIndex(MusicDB._ID));
		
		cursor.close();
		
		return id;
	}
	public Cursor getMusicCursorByQuery(String where) {
		return cr.query(MusicDB.CONTENT_URI, MusicDB.COLUMNS, where, null, null);
	}

	/**
	 * For playlistId 5 the clause reads _ID in ( SELECT SONG_ID FROM PLAYLIST_SONGS WHERE
	 * PLAYLIST_ID=5), which picks the songs linked to that playlist.
	 */
	public Cursor getMusicCursorByPlaylistId(Long playlistId) {
		String where = String.format("%s in ( SELECT SONG_ID FROM %s WHERE PLAYLIST_ID=%d)", MusicDB._ID,
				PlaylistItemDB.TABLE_NAME, playlistId);
		
		return cr.query(MusicDB.CONTENT_URI, MusicDB.COLUMNS, where, null, null);
	}

	public Cursor getMusicCursorByStatus(CacheStatus status) {
		// STATUS is written with name(), so this clause matches only while CacheStatus's toString
		// gives the same text.
		String where = String.format("%s='%s'", MusicDB.STATUS, status);
		return getMusicCursorByQuery(where);
	}

	public int updateMusic(MusicEntity musicEntity) {
		
		
		// Matches on the entity's _ID and returns how many rows changed, so 0 means no row had
		// that id.
		return cr.update(MusicDB.CONTENT_URI, MusicDB.toContentValues(musicEntity), MusicDB._ID+"="+musicEntity.getId(), null);
	}

	
	public int deleteMusicById(Long id) {
		String where = MusicDB._ID + "=" + id;
		return deleteMusic(where);
	}

	
	private int deleteMusic(String where) {
		
		return cr.delete(MusicDB.CONTENT_URI, where, null);
	}

	// playlist

	public List<List<Playlist>> getPlaylists() {

		return null;
	}

	public Playlist getPlaylist(String name) {

		return null;
	}

	public void updatePlayList(Playlist playlist) {

	}

	/**
	 * Returns SONG_ID values as strings in the order SQLite gives them. A playlist with no songs
	 * gives an empty array.
	 */
	public String[] getPlaylistSongsIds(Long playlistId) {
		String query = "SELECT SONG_ID FROM " + PlaylistItemDB.TABLE_NAME + " WHERE PLAYLIST_ID=" + playlistId;
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = db.rawQuery(query, null);

		String[] ids = new String[cursor.getCount()];

		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			ids[i] = cursor.getString(cursor.getColumnIndexOrThrow("SONG_ID"));
		}
		cursor.close();
		return ids;
	}

	public void addToPlaylist(Long playListId, Long songId) {
		// The (PLAYLIST_ID, SONG_ID) primary key makes adding the same song to a playlist twice
		// fail, and execSQL then throws SQLException.
		String query = String.format("INSERT INTO %s(PLAYLIST_ID,SONG_ID) VALUES(%s,%s)", PlaylistItemDB.TABLE_NAME, playListId, songId);
		SQLiteDatabase db = helper.getReadableDatabase();
		db.execSQL(query);
	}

	private int deleteSongsFromPlaylist(String where) {
		
		Logger.i(getClass(), where);
		
		return cr.delete(PlaylistItemDB.CONTENT_URI, where, null);
	}

	public int deleteSongFromPlaylist(long playlistId, Long songId) {
		String where = String.format("SONG_ID = (%d) AND PLAYLIST_ID=%d", songId, playlistId);
		return deleteSongsFromPlaylist(where);
	}

	/**
	 * Join rows are removed first, then the playlist row, which the PLAYLIST_ID foreign key needs
	 * when foreign keys are enforced. The return value counts only playlist rows deleted.
	 */
	public int deletePlaylistById(Long id) {
		String where = String.format("PLAYLIST_ID=%d", id);
		
		Logger.i(getClass(),"deletePlaylistById with query "+where);
		deleteSongsFromPlaylist(where);
		where = PlayListDB._ID + " = " + id;
		return cr.delete(PlayListDB.CONTENT_URI, where, null);
	}

}
