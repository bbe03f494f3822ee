/*
 * Copies cached songs and playlists from the old media.db into the ORMLite database, then opens
 * MainActivity. The songs phase asks Cloud for info on each cached song whose file exists, once
 * per language. Replies arrive through a subscribed Handler and are written by createOrUpdateSong.
 * Once every pair is answered, the playlists phase rebuilds each old playlist from songs already
 * stored and marks the migration done. The progress bar counts one step per song-language pair
 * plus one per playlist, and the phase, both counts and the pending pairs survive activity
 * recreation through the saved state.
 */
package com.evmefen.etarab.migration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;

import com.evmefen.etarab.FileUtils;
import com.evmefen.etarab.MainActivity;
import com.evmefen.etarab.Preferences;
import com.evmefen.etarab.R;
import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.db.PlaylistDao;
import com.evmefen.etarab.db.SongDao;
import com.evmefen.etarab.entities.Playlist;
import com.evmefen.etarab.entities.Song;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MigrationActivity extends Activity {

    private static final String TAG = MigrationActivity.class.getName();

    /**
     * Bundle keys for the state kept across recreation.
     */
    private static final String STATE = "STATE";
    private static final String TOTAL = "TOTAL";
    private static final String MIGRATED = "MIGRATED";
    private static final String SONGS_TO_MIGRATE = "SONGS_TO_MIGRATE";

    private enum State {
        MIGRATE_SONGS,
        MIGRATE_PLAYLISTS
    };

    private MigrationDatabaseHelper migrationDatabase;
    private State state;
    private int countTotal;
    private int countMigrated;
    /**
     * Pending requests, each written as id, underscore and language, such as "123_ar".
     */
    private Set<String> songsToMigrate;

    private ProgressBar progressBar;

    private Handler onGetSongHandler;

    private SongDao songDao;
    private PlaylistDao playlistDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.migration);

        // Opens the legacy database, which MigrationDatabaseHelper only reads.
        migrationDatabase = new MigrationDatabaseHelper(UserApplication.getInstance());

        if (savedInstanceState == null) {
            Log.d(TAG, "Initiate new migration");
            initMigration();
        } else {
            Log.d(TAG, "Continue started migration");
            state = (State) savedInstanceState.getSerializable(STATE);
            countTotal = savedInstanceState.getInt(TOTAL);
            countMigrated = savedInstanceState.getInt(MIGRATED);

            // The pending set is saved only during the songs phase, so it is restored only then.
            if (state == State.MIGRATE_SONGS) {
                songsToMigrate = new HashSet<String>(
                        savedInstanceState.getStringArrayList(SONGS_TO_MIGRATE));
            }
        }

        // A Handler created here runs handleMessage on the main thread. The reply carries the Song
        // in obj and the language in its data.
        onGetSongHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                onGetSong((Song) msg.obj, msg.getData().getString("language"));
            }

        };

        progressBar = (ProgressBar) findViewById(R.id.progress);

        // The helper obtained here is released in onDestroy.
        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        playlistDao = databaseHelper.getPlaylistDao();
        songDao = databaseHelper.getSongDao();

        // Subscribing only after the DAOs exist lets every reply handled by onGetSong reach
        // songDao.
        Cloud.INSTANCE.subscribe(RequestType.GET_SONG_INFO, onGetSongHandler);
    }

    /**
     * Each start sends again every request still pending, including after returning from the
     * background. Replies that arrive twice are dropped in onGetSong.
     */
    @Override
    protected void onStart() {
        super.onStart();

        progressBar.setMax(countTotal);
        progressBar.setProgress(countMigrated);
        if (state == State.MIGRATE_SONGS) {
            migrateSongs();
        } else {
            migratePlaylists();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops replies from reaching a destroyed activity.
        Cloud.INSTANCE.unsubscribe(onGetSongHandler);
        OpenHelperManager.releaseHelper();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "Save instance state");

        outState.putSerializable(STATE, state);
        if (state == State.MIGRATE_SONGS) {
            outState.putStringArrayList(SONGS_TO_MIGRATE, new ArrayList<String>(songsToMigrate));
        }
        outState.putInt(TOTAL, countTotal);
        outState.putInt(MIGRATED, countMigrated);
    }

    /**
     * A song whose file exists adds two steps, one per language. For example, 3 cached ids with 2
     * files present and 4 playlists give a total of 2*2+4 = 8.
     */
    private void initMigration() {
        state = State.MIGRATE_SONGS;

        countMigrated = 0;

        songsToMigrate = new HashSet<String>();
        for (String songId : migrationDatabase.getLocalSongIds()) {
            File songFile = FileUtils.INSTANCE.getSong(songId);

            if (songFile.exists()) {
                Log.d(TAG, songId + " exists");
                songsToMigrate.add(songId + "_ar");
                songsToMigrate.add(songId + "_en");
            } else {
                Log.d(TAG, songId + " not exists");
            }
        }

        countTotal = songsToMigrate.size() + migrationDatabase.getPlaylists().size();
        // With no song present no reply will come, so the playlists follow at once.
        if (songsToMigrate.isEmpty()) {
            state = State.MIGRATE_PLAYLISTS;
        }
    }

    private void onGetSong(Song song, String language) {
        // Removing the entry marks this language as done; the songs phase ends once the set is
        // empty. A reply to a request sent again on a restart finds no entry and is dropped.
        if (!songsToMigrate.remove(song.getId() + "_" + language)) {
            return;
        }
        countMigrated++;
        progressBar.setProgress(countMigrated);

        Log.d(TAG, "Got info for song: " + song.getId() + ", lang: " + language);

        // Any language other than "en" is stored as Arabic.
        createOrUpdateSong(song, language.equals("en"));

        if (songsToMigrate.isEmpty()) {
            state = State.MIGRATE_PLAYLISTS;
            migratePlaylists();
        }
    }

    /**
     * The first reply for an id creates the song as downloaded, dated by its file's last-modified
     * time. The reply for the other language only updates the row that already exists.
     */
    private void createOrUpdateSong(Song song, boolean isEnglish) {
        Song existingSong = songDao.queryForId(song.getId());
        if (existingSong == null) {
            Log.d(TAG, "Creating new song");
            song.setDownloaded(true);
            Date downloadedOn = new Date(FileUtils.INSTANCE.getSong(song.getId()).lastModified());
            song.setDownloadedOn(downloadedOn);
            songDao.createOrUpdate(song);
        } else {
            Log.d(TAG, "Updating language for existing song");
            songDao.updateLanguageAndMissingInformation(song, isEnglish);
        }
    }

    /**
     * The loop walks a copy, so it does not depend on the pending set staying unchanged while
     * requests are sent.
     */
    private void migrateSongs() {
        Log.d(TAG, "Start migrating " + songsToMigrate.size() + " songs");

        List<String> copy = new ArrayList<String>(songsToMigrate);
        for (String request : copy) {
            // For example, "123_en" splits into id "123" and language "en".
            String[] parts = request.split("_");
            Cloud.INSTANCE.getSongInfo(parts[0], parts[1]);
            Log.d(TAG, "Requested id: " + parts[0] + ", lang: " + parts[1]);
        }
    }

    /**
     * Each old playlist becomes a new default playlist holding only the songs already in the new
     * database. The method then ends the migration, so it runs once.
     */
    private void migratePlaylists() {
        Map<Integer, String> playlists = migrationDatabase.getPlaylists();
        for (Map.Entry<Integer, String> entry : playlists.entrySet()) {
            Log.d(TAG, "Migrate playlist " + entry.getValue());
            Playlist playlist = Playlist.createEmptyDefault(entry.getValue());
            // addSongs uses this playlist's id, so the playlist is created first.
            playlistDao.create(playlist);

            List<Song> songsToAdd = new ArrayList<Song>();
            for (String songId : migrationDatabase.getSongsForPlaylist(entry.getKey())) {
                // getSongsForPlaylist yields null for playlist rows whose song is not cached.
                if (songId != null) {
                    Song song = songDao.queryForId(songId);
                    if (song != null) {
                        Log.d(TAG, "Add song " + songId + " to playlist. Song name: " +
                                song.getName());
                        songsToAdd.add(song);
                    } else {
                        Log.d(TAG, "Song " + songId + " doesn't exist locally, skip.");
                    }
                }
            }

            playlistDao.addSongs(playlist.getId(), songsToAdd);

            // Each playlist counts as one progress step, whether or not it had songs.
            countMigrated++;
            progressBar.setProgress(countMigrated);
        }

        finishMigration();
    }

    private void finishMigration() {
        // The preference is recorded before MainActivity starts, and finish takes this screen off
        // the back stack.
        Preferences.setMigrationDone();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

        finish();
    }

}
