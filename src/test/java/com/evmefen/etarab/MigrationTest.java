/*
 * Tests that an old installation's media.db (schema version 22, with cached-music, playlist and
 * playlist-song tables) is carried into the new ORMLite database. Each test seeds that database
 * with oldDatabase(), then drives MainActivity and MigrationActivity under Robolectric. The first
 * test checks that the song info requests, the finishing of both activities and the Preferences
 * flag happen in the right order, and that a second launch does not migrate again. The second test
 * checks that a playlist still moves over when no song file exists. roadTrips matches the migrated
 * playlist by name, so a migration that ran twice would show up as two entries.
 */
package com.evmefen.etarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.entities.Playlist;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.fragments.BrowseFragment;
import com.evmefen.etarab.migration.MigrationActivity;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Migration from the old version's database. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest extends TestSupport {

	@Test
	public void anOldInstallationsCachedSongsAndPlaylistsMoveOverOnce() throws Exception {
		// The old database must exist before any activity is built, because its presence is what
		// sends MainActivity to the migration.
		oldDatabase();
		// Only 10101 gets a file on disk. 10102 is still DOWNLOADING and 10103 is CACHED but has
		// no file, so neither of them should survive the migration.
		File song = FileUtils.INSTANCE.getSong("10101");
		song.getParentFile().mkdirs();
		FileOutputStream file = new FileOutputStream(song);
		file.write(new byte[1024]);
		file.close();
		// The song's infos were asked for before, so their replies come at once.
		List<Message> replies = new ArrayList<Message>();
		// Every GET_SONG_INFO reply is collected here, so the count below also includes the
		// requests the migration makes.
		Cloud.INSTANCE.subscribe(RequestType.GET_SONG_INFO, new Handler() {
			public void handleMessage(Message msg) {
				replies.add(msg);
			}
		});
		Cloud.INSTANCE.getSongInfo("10101", "ar");
		Cloud.INSTANCE.getSongInfo("10101", "en");
		// The two replies are one per language, asked for in advance so that they are ready when
		// the migration asks.
		waitUntil("the infos", () -> replies.size() == 2);

		// The activity is only created: with a pending migration it finishes at once and starts
		// MigrationActivity instead.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).create();
		assertTrue(first.get().isFinishing());
		first.destroy();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MigrationActivity.class.getName(), next.getComponent().getClassName());
		// Started, stopped and started again before the replies are handled, it asks twice.
		ActivityController<MigrationActivity> migration = Robolectric.buildActivity(MigrationActivity.class, next).create();
		// A bare Instrumentation runs the start, stop and restart callbacks directly, before the
		// controller's own start and resume.
		Instrumentation lifecycle = new Instrumentation();
		lifecycle.callActivityOnStart(migration.get());
		lifecycle.callActivityOnStop(migration.get());
		lifecycle.callActivityOnRestart(migration.get());
		migration.start().resume();
		idle();
		// The count is 6 = the 2 earlier replies + 2 languages × 2 starts.
		assertEquals(6, replies.size());
		assertTrue(migration.get().isFinishing());
		migration.pause().stop().destroy();
		assertTrue(Preferences.isMigrationDone());

		// This builds the MainActivity that the finishing MigrationActivity started.
		controller = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		idle();
		assertTrue(screen(controller.get()) instanceof BrowseFragment);

		DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		List<Song> songs = helper.getSongDao().getDownloadedSongs();
		// The result is 1 because of the rule set up above: only a CACHED row with its file
		// present becomes a downloaded song.
		assertEquals(1, songs.size());
		assertEquals("10101", songs.get(0).getId());
		assertEquals("Desert Nights", songs.get(0).getEnglishName());
		assertEquals("ليالي الصحراء", songs.get(0).getArabicName());
		List<Playlist> playlists = roadTrips(helper);
		// Exactly one playlist named Road trip, which is the check that the migration did not run
		// twice.
		assertEquals(1, playlists.size());
		List<Song> inPlaylist = helper.getPlaylistDao().getSongs(playlists.get(0).getId());
		// The playlist held songs 2, 1 and 3. Only song 1 (10101) made it, so the other two
		// entries are dropped.
		assertEquals(1, inPlaylist.size());
		assertEquals("10101", inPlaylist.get(0).getId());
		OpenHelperManager.releaseHelper();

		controller.pause().stop().destroy();
		// The relaunch starts no other activity, because Preferences.isMigrationDone() is now
		// true.
		startMain();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(screen(controller.get()) instanceof BrowseFragment);
	}

	@Test
	public void withNoCachedSongFileThePlaylistsMoveOverAtOnce() throws Exception {
		oldDatabase();
		// Built without an intent and with no song file on disk, so nothing has to wait for song
		// info and the activity finishes during setup.
		ActivityController<MigrationActivity> migration = Robolectric.buildActivity(MigrationActivity.class).setup();
		assertTrue(migration.get().isFinishing());
		migration.pause().stop().destroy();
		assertTrue(Preferences.isMigrationDone());
		DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		// get(0) throws if the playlist was not created. The playlist is empty because 10101 has
		// no file here.
		assertTrue(helper.getPlaylistDao().getSongs(roadTrips(helper).get(0).getId()).isEmpty());
		OpenHelperManager.releaseHelper();
	}

	/** The old version's media.db: three cached songs, one of them still downloading, in one playlist. */
	private void oldDatabase() {
		SQLiteDatabase old = app.openOrCreateDatabase("media.db", Context.MODE_PRIVATE, null);
		// Version 22 is the schema version of the old database this test stands for.
		old.setVersion(22);
		old.execSQL("CREATE TABLE CACHED_MUSIC (_id INTEGER PRIMARY KEY, FILE_NAME TEXT, STATUS TEXT)");
		old.execSQL("INSERT INTO CACHED_MUSIC VALUES (1, '10101.mp3', 'CACHED'), (2, '10102.mp3', 'DOWNLOADING'), (3, '10103.mp3', 'CACHED')");
		old.execSQL("CREATE TABLE PLAYLIST (_id INTEGER PRIMARY KEY, TITLE TEXT)");
		old.execSQL("INSERT INTO PLAYLIST VALUES (7, 'Road trip')");
		old.execSQL("CREATE TABLE PLAYLIST_SONGS (_id INTEGER PRIMARY KEY, PLAYLIST_ID INTEGER, SONG_ID INTEGER)");
		// SONG_ID refers to CACHED_MUSIC._id, not to the file name, and the order 2, 1, 3 puts the
		// still-downloading song first.
		old.execSQL("INSERT INTO PLAYLIST_SONGS VALUES (1, 7, 2), (2, 7, 1), (3, 7, 3)");
		// The connection is closed so that the migration opens the file by itself.
		old.close();
	}

	/**
	 * Collects every local playlist named Road trip rather than taking the first one, so that
	 * duplicates can be counted.
	 */
	private static List<Playlist> roadTrips(DatabaseHelper helper) {
		List<Playlist> found = new ArrayList<Playlist>();
		for (Playlist each : helper.getPlaylistDao().getLocalPlaylists()) {
			if ("Road trip".equals(each.getName())) {
				found.add(each);
			}
		}
		return found;
	}
}
