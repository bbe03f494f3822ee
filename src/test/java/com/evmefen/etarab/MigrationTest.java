package com.evmefen.etarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.entities.Playlist;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.fragments.BrowseFragment;
import com.evmefen.etarab.migration.MigrationActivity;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J34 migration from the old version's database. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest extends TestSupport {

	@Test
	public void anOldInstallationsCachedSongsAndPlaylistsMoveOverOnce() throws Exception {
		SQLiteDatabase old = app.openOrCreateDatabase("media.db", Context.MODE_PRIVATE, null);
		old.setVersion(22);
		old.execSQL("CREATE TABLE CACHED_MUSIC (_id INTEGER PRIMARY KEY, FILE_NAME TEXT, STATUS TEXT)");
		old.execSQL("INSERT INTO CACHED_MUSIC VALUES (1, '10101.mp3', 'CACHED'), (2, '10102.mp3', 'DOWNLOADING'), (3, '10103.mp3', 'CACHED')");
		old.execSQL("CREATE TABLE PLAYLIST (_id INTEGER PRIMARY KEY, TITLE TEXT)");
		old.execSQL("INSERT INTO PLAYLIST VALUES (7, 'Road trip')");
		old.execSQL("CREATE TABLE PLAYLIST_SONGS (_id INTEGER PRIMARY KEY, PLAYLIST_ID INTEGER, SONG_ID INTEGER)");
		old.execSQL("INSERT INTO PLAYLIST_SONGS VALUES (1, 7, 2), (2, 7, 1), (3, 7, 3)");
		old.close();
		File song = FileUtils.INSTANCE.getSong("10101");
		song.getParentFile().mkdirs();
		FileOutputStream file = new FileOutputStream(song);
		file.write(new byte[1024]);
		file.close();

		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).create();
		assertTrue(first.get().isFinishing());
		first.destroy();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MigrationActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<MigrationActivity> migration = Robolectric.buildActivity(MigrationActivity.class, next).setup();
		waitUntil("the migration", () -> migration.get().isFinishing());
		migration.pause().stop().destroy();
		assertTrue(Preferences.isMigrationDone());

		controller = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		idle();
		assertTrue(screen(controller.get()) instanceof BrowseFragment);

		DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		List<Song> songs = helper.getSongDao().getDownloadedSongs();
		assertEquals(1, songs.size());
		assertEquals("10101", songs.get(0).getId());
		assertEquals("Desert Nights", songs.get(0).getEnglishName());
		assertEquals("ليالي الصحراء", songs.get(0).getArabicName());
		Playlist playlist = null;
		for (Playlist each : helper.getPlaylistDao().getLocalPlaylists()) {
			playlist = "Road trip".equals(each.getName()) ? each : playlist;
		}
		List<Song> inPlaylist = helper.getPlaylistDao().getSongs(playlist.getId());
		assertEquals(1, inPlaylist.size());
		assertEquals("10101", inPlaylist.get(0).getId());
		OpenHelperManager.releaseHelper();

		controller.pause().stop().destroy();
		startMain();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(screen(controller.get()) instanceof BrowseFragment);
	}
}
