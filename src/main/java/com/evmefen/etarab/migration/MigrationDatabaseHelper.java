/*
 * Reads the legacy SQLite file media.db for the migration. It uses the tables CACHED_MUSIC,
 * PLAYLIST_SONGS and PLAYLIST and never creates or alters them. Each public query opens a readable
 * database, walks its cursor, then closes both the cursor and the database. Songs are identified
 * by their file name without ".mp3" and are keyed by the row _id.
 */
package com.evmefen.etarab.migration;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MigrationDatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "media.db";
    private static final int DATABASE_VERSION = 22;

    public MigrationDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * No tables are created here, so the queries below only find data in a file that already holds
     * them.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // do nothing
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // do nothing
    }

    /**
     * Maps each cached row's _id to its file name without ".mp3", so "4711.mp3" becomes "4711".
     */
    private Map<Integer, String> getLocalSongsMap() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT * FROM CACHED_MUSIC WHERE STATUS = 'CACHED';", null);

        Map<Integer, String> res = new HashMap<Integer, String>();
        // On an empty result the cursor is already after the last row, so the loop is skipped and
        // the map stays empty.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String songId = cursor.getString(cursor.getColumnIndex("FILE_NAME"))
                    .replaceAll(".mp3", "");
            int songDbId = cursor.getInt(cursor.getColumnIndex("_id"));

            res.put(songDbId, songId);

            cursor.moveToNext();
        }
        cursor.close();
        database.close();

        return res;
    }

    public Collection<String> getLocalSongIds() {
        return getLocalSongsMap().values();
    }

    /**
     * Reloads the whole cache map on each call and keeps the row order. A SONG_ID with no cached
     * entry yields null in the list.
     */
    public List<String> getSongsForPlaylist(int playlistId) {
        Map<Integer, String> songs = getLocalSongsMap();
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT * FROM PLAYLIST_SONGS WHERE PLAYLIST_ID = " + playlistId + ";", null);
        List<String> playlistSongs = new ArrayList<String>();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int songDbId = cursor.getInt(cursor.getColumnIndex("SONG_ID"));
            playlistSongs.add(songs.get(songDbId));

            cursor.moveToNext();
        }
        cursor.close();
        database.close();

        return playlistSongs;
    }

    /**
     * Returns each playlist's _id mapped to its TITLE.
     */
    public Map<Integer, String> getPlaylists() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM PLAYLIST;", null);

        Map<Integer, String> playlists = new HashMap<Integer, String>();
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String name = cursor.getString(cursor.getColumnIndex("TITLE"));
            int id = cursor.getInt(cursor.getColumnIndex("_id"));

            playlists.put(id, name);
            cursor.moveToNext();
        }
        cursor.close();
        database.close();

        return playlists;
    }

}
