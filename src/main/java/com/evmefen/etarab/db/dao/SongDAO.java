/*
 * Loads song rows as MusicEntity objects or as id lists, either through the DBManger singleton or
 * through the ContentResolver given at construction and MusicDB.CONTENT_URI. Each list method runs
 * the given string as the query selection and walks the resulting cursor row by row. A row that
 * fails to read is logged and skipped rather than aborting the list, and the cursor is closed
 * before the list is returned.
 */
package com.evmefen.etarab.db.dao;

import android.content.ContentResolver;
import android.database.Cursor;

import com.evmefen.etarab.db.DBManger;
import com.evmefen.etarab.db.MusicDB;
import com.evmefen.etarab.model.MusicEntity;
import com.evmefen.etarab.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class SongDAO
{
    /**
     * Used only by the two methods that query MusicDB.CONTENT_URI; the single-song and id lookups
     * go through DBManger instead.
     */
    private ContentResolver cr;

    public SongDAO(ContentResolver cr)
    {
        this.cr = cr;
    }

    public MusicEntity getSongByID(Long id)
    {
        return DBManger.getInstance().getMusicByID(id);
    }

    public List<Long> getIDsByQuery(String query)
    {
        List<Long> songList = new ArrayList<Long>();
        // The query text goes to DBManger unchanged. A failing row is logged and left out, so
        // three matching rows with one unreadable row give a list of two ids.
        Cursor musicCursor = DBManger.getInstance().getMusicCursorByQuery(query);
        musicCursor.moveToFirst();
        for (int i = 0; i < musicCursor.getCount(); i++)
        {
            try
            {
                musicCursor.moveToPosition(i);
                songList.add(MusicDB.readIdFromCursor(musicCursor));

            }
            catch (Exception e)
            {
                Logger.e(getClass(), "read entity error", e);
            }
        }
        musicCursor.close();
        return songList;
    }

    public List<MusicEntity> findByQuery(String query)
    {
        List<MusicEntity> songList = new ArrayList<MusicEntity>();
        // The string is used as the WHERE selection with no selection arguments and no sort order.
        Cursor musicCursor = cr.query(MusicDB.CONTENT_URI, MusicDB.COLUMNS, query, null, null);
        musicCursor.moveToFirst();
        for (int i = 0; i < musicCursor.getCount(); i++)
        {
            try
            {
                musicCursor.moveToPosition(i);
                songList.add(MusicDB.readFromCursor(musicCursor));

            }
            catch (Exception e)
            {
                Logger.e(getClass(), "read entity error", e);
            }
        }
        musicCursor.close();
        return songList;
    }

    public List<MusicEntity> getListEntityByQuery(String query)
    {
        List<MusicEntity> songList = new ArrayList<MusicEntity>();
        Cursor musicCursor = cr.query(MusicDB.CONTENT_URI, MusicDB.COLUMNS, query, null, null);
        musicCursor.moveToFirst();
        for (int i = 0; i < musicCursor.getCount(); i++)
        {
            try
            {
                musicCursor.moveToPosition(i);
                songList.add(MusicDB.readFromCursor(musicCursor));
            }
            catch (Exception e)
            {
                Logger.e(getClass(), "read entity error", e);
            }
        }
        musicCursor.close();
        return songList;
    }


}
