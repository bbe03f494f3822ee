/*
 * Exposes the app's SQLite tables for cached music, playlists and playlist items through a content
 * provider keyed by the URI paths registered in the static matcher. Each operation maps the URI to
 * a table, runs against a database obtained from the DatabaseHelper built in onCreate, and
 * notifies observers of the URI. Cursors returned by query register for their URI, so they can
 * refresh after those notifications. Insert stamps cached music rows with the current time when no
 * date is given and returns the row URI with the new id appended. Insert, update and query accept
 * cached music and playlists, while delete also accepts playlist items.
 */
package com.evmefen.etarab.db.pvl;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.db.MusicDB;
import com.evmefen.etarab.db.PlayListDB;
import com.evmefen.etarab.db.PlaylistItemDB;
import com.evmefen.etarab.util.Logger;

public class MusicProvider extends ContentProvider
{
    public static final String AUTHORITY_BASE = "com.evmefen.eTerab.media_provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY_BASE);


    private DatabaseHelper dbHelper;


    /**
     * Match codes returned by URI_MATCHER. The values only need to stay distinct, and
     * UriMatcher.NO_MATCH (-1) falls to each switch's default branch.
     */
    private static final int MATCH_CACHED = 0;
    private static final int MATCH_CACHED_GROUP = 4;
    private static final int MATCH_PLAYLIST = 1;
    private static final int MATCH_PLAYLIST_ITEMS = 3;
    private static final UriMatcher URI_MATCHER;

    static
    {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY_BASE, "cached_music", MATCH_CACHED);
        URI_MATCHER.addURI(AUTHORITY_BASE, "playlist", MATCH_PLAYLIST);
        URI_MATCHER.addURI(AUTHORITY_BASE, "playlistItems", MATCH_PLAYLIST_ITEMS);
        URI_MATCHER.addURI(AUTHORITY_BASE, "cached_music/group#", MATCH_CACHED_GROUP);
    }

    @Override
    public boolean onCreate()
    {
        // Only creates the helper; each operation asks it for a database when it runs.
        dbHelper = new DatabaseHelper(getContext());

        return true;
    }

    @Override
    public String getType(Uri uri)
    {
        String type = null;
        // The type string is the authority plus a path. An unmatched URI throws instead of
        // returning null.
        switch (URI_MATCHER.match(uri))
        {
            case MATCH_CACHED:

                type = AUTHORITY_BASE + "/cached_music";
                break;
            case MATCH_PLAYLIST:

                type = AUTHORITY_BASE + "/playlist";
                break;
            case MATCH_PLAYLIST_ITEMS:

                type = AUTHORITY_BASE + "/playlist";
                break;
            default:
                throw new IllegalArgumentException("Unknown SOURCE_URI " + uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        ContentValues realValues;
        if (values != null)
        {
            // Copying lets the date default be added without changing the caller's ContentValues;
            // a null argument becomes an empty set.
            realValues = new ContentValues(values);
        }
        else
        {
            realValues = new ContentValues();
        }

        String tableName = null;

        switch (URI_MATCHER.match(uri))
        {
            case MATCH_CACHED:
                tableName = MusicDB.TABLE_NAME;

                // Inserting a cached song without DATE stores the current epoch milliseconds. A
                // caller-supplied DATE is kept even when its value is null, since containsKey
                // still returns true.
                if (realValues.containsKey(MusicDB.DATE) == false)
                {
                    realValues.put(MusicDB.DATE, System.currentTimeMillis());
                }

                break;

            case MATCH_PLAYLIST:
                tableName = PlayListDB.TABLE_NAME;
                break;

            default:
                throw new SQLException("Unknow TABLE_NAME to insert row into " + uri);
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure. A new id such as 7 turns a cached_music URI
        // into cached_music/7, and observers are notified on that row URI.
        long rId = db.insert(tableName, null, realValues);
        if (rId > 0)
        {
            Uri rowUri = ContentUris.withAppendedId(uri, rId);
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }
        Logger.w(getClass(), "row is not inserted to " + tableName);
        throw new SQLException("row is not inserted to " + tableName);
    }

    /**
     * Appends an _id test taken from the URI's last segment. With selection "a=1" and a URI ending
     * in /5 it returns "a=1 and _id = 5", and with a null selection it returns "_id = 5". When
     * parseId gives -1 the selection comes back unchanged.
     */
    private String getSelectionFromId(Uri uri, String selection)
    {
        long id = ContentUris.parseId(uri);
        String realSelection = selection == null ? "" : selection + " and ";

        if (id != -1L)
        {
            selection = realSelection + "_id = " + id;
        }
        return selection;
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs)
    {
        int count = 0;

        // A null where deletes every row of the table. The count is returned even when it is zero,
        // and observers of the URI are notified either way.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (URI_MATCHER.match(uri))
        {

            case MATCH_CACHED:
                count = db.delete(MusicDB.TABLE_NAME, where, selectionArgs);
                break;

            case MATCH_PLAYLIST:
                count = db.delete(PlayListDB.TABLE_NAME, where, selectionArgs);
                break;

            case MATCH_PLAYLIST_ITEMS:
                count = db.delete(PlaylistItemDB.TABLE_NAME, where, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown SOURCE_URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }


    @Override
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs)
    {
        int count = 0;

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (URI_MATCHER.match(uri))
        {

            case MATCH_CACHED:
                // Only the given values are written; the date default applied by insert is not
                // applied here.
                count = db.update(MusicDB.TABLE_NAME, values, where, selectionArgs);
                break;

            case MATCH_PLAYLIST:
                count = db.update(PlayListDB.TABLE_NAME, values, where, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown SOURCE_URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;

    }

    @Override
    public Cursor query(Uri srcUri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (URI_MATCHER.match(srcUri))
        {

            case MATCH_CACHED:

                qb.setTables(MusicDB.TABLE_NAME);
                // Requested column names are mapped through the table's projection map. An empty
                // or null sort order falls back to the table's default order.
                qb.setProjectionMap(MusicDB.PROJECTION_MAP);

                if (TextUtils.isEmpty(sortOrder))
                {
                    sortOrder = MusicDB.DEFAULT_SORT_ORDER;
                }
                break;

            case MATCH_PLAYLIST:

                qb.setTables(PlayListDB.TABLE_NAME);

                qb.setProjectionMap(PlayListDB.PROJECTION_MAP);

                if (TextUtils.isEmpty(sortOrder))
                {
                    sortOrder = PlayListDB.DEFAULT_SORT_ORDER;
                }
                break;



            default:
                throw new IllegalArgumentException("Unknown SOURCE_URI " + srcUri);
        }


        final Cursor c = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor for change notifications on the query URI, so changes notified for
        // it, as insert, update and delete do, can refresh the cursor.
        c.setNotificationUri(getContext().getContentResolver(), srcUri);

        return c;
    }


}
