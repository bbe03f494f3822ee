/*
 * Opens the app's SQLite database at schema version 3 through ORMLite. On first creation it builds
 * one table per entity class and then inserts a default playlist. On upgrade it applies each
 * version step in turn, from the old version plus one up to the new one. The DAO getters wrap
 * ORMLite DAOs from this helper's connection source in the app's own DAO classes. SQL failures are
 * rethrown as RuntimeException, so callers never handle checked exceptions.
 */
package com.evmefen.etarab.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evmefen.etarab.FileUtils;
import com.evmefen.etarab.entities.Album;
import com.evmefen.etarab.entities.Artist;
import com.evmefen.etarab.entities.Playlist;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.entities.SongDownload;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getName();
    private static final String DB_NAME = "eTarab.db";
    private static final int CURRENT_VERSION = 3;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, CURRENT_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            // A SQLException on any class stops the loop and is rethrown unchecked, so the default
            // playlist is then never inserted.
            Class[] entities = {SongDownload.class, Artist.class, Album.class, Song.class,
                    Playlist.class, PlaylistSong.class, PlaySongInfo.class};
            for (Class clazz : entities) {
                Log.d(TAG, "Create table for: " + clazz.getName());
                TableUtils.createTable(connectionSource, clazz);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // This runs only after every table exists, because it writes both the playlist row and any
        // default-flag updates.
        createDefaultPlaylist();
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Steps run one version at a time, so a jump still passes through every step. For example,
        // oldVersion 1 and newVersion 3 call upgrade(2) and then upgrade(3). Only version 2 has a
        // branch in upgrade, so step 3 changes nothing.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            upgrade(connectionSource, i);
        }
    }

    /**
     * Each call builds a new wrapper object around the DAO that ORMLite returns for the class.
     */
    public SongDownloadDao getSongDownloadDao() {
        try {
            Dao<SongDownload, String> dao = DaoManager.createDao(this.connectionSource, SongDownload.class);
            return new SongDownloadDao(dao);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public SongDao getSongDao() {
        try {
            Dao<Song, String> dao = DaoManager.createDao(this.connectionSource, Song.class);
            return new SongDao(dao);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public PlaylistDao getPlaylistDao() {
        try {
            Dao<Playlist, String> dao = DaoManager.createDao(this.connectionSource, Playlist.class);
            return new PlaylistDao(dao);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The ALTER statements run before any song is read or written through the DAO, so the new
     * columns exist when the backfill updates each downloaded song.
     */
    private void upgrade(ConnectionSource connectionSource, int version) {
        try {
            if (version == 2) {
                executeStatement(connectionSource, "ALTER TABLE songs ADD COLUMN `downloadedOnInt` BIGINT;");
                executeStatement(connectionSource, "ALTER TABLE playSongInfo ADD COLUMN `lastPlayedInt` BIGINT;");
                SongDao songDao = getSongDao();
                List<Song> songs = songDao.getDownloadedSongs();

                // Fill the new download date from the file's modification time where the file is present
                for (Song song : songs) {
                    if (FileUtils.INSTANCE.getSong(song.getId()).exists()) {
                        Date date = new Date(FileUtils.INSTANCE.getSong(song.getId()).lastModified());
                        song.setDownloadedOn(date);
                    } else {
                        // A downloaded song whose file is gone gets the time of the upgrade
                        // instead.
                        song.setDownloadedOn(new Date());
                    }
                    songDao.update(song);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private void executeStatement(ConnectionSource connectionSource, String statement) throws SQLException {
        // Sends raw SQL on the read-write connection for schema changes that TableUtils does not
        // express.
        connectionSource.getReadWriteConnection().executeStatement(statement, -1);
    }

    private void createDefaultPlaylist() {
        // Going through PlaylistDao.create means its default handling runs if the new playlist
        // reports isDefault.
        getPlaylistDao().create(Playlist.createEmptyDefault("الافتراضي"));
    }
}
