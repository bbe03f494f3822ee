package com.evmefen.etarab.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.evmefen.etarab.db.PlayListDB;

/**
 * Test utils for Dev purposes
 */
public class TestUtils {


    public static void populateDb(Context context){
    }

    private static void addPlaylist(ContentResolver cr, String title, String description, int count) {
        ContentValues cv = new ContentValues();
        try {
            // One ContentValues is reused, so each pass overwrites both keys. A count of zero or
            // less inserts nothing, and the first failure stops the loop.
            for (int i = 0; i < count; i++) {

                cv.put("TITLE", "'" + title + "_" + i + "'");
                cv.put("DESCRIPTION", "'" + description + "_" + i + "'");
                cr.insert(PlayListDB.CONTENT_URI, cv);
            }
        } catch (Exception e) {
            Logger.e(TestUtils.class, e);
        }
    }

}
