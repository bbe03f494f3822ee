/*
 * Opens a DatabaseHelper on the application context for each test and closes it afterwards. It
 * checks that a new database holds exactly one default local playlist, and that a song saved with
 * its album and artist comes back from the downloaded-songs query with both links filled in.
 */
package com.evmefen.etarab.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.entities.Album;
import com.evmefen.etarab.entities.Artist;
import com.evmefen.etarab.entities.Playlist;
import com.evmefen.etarab.entities.Song;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	private final DatabaseHelper helper = new DatabaseHelper(UserApplication.getInstance());

	@After
	public void close() {
		helper.close();
	}

	@Test
	public void aNewDatabaseHasOneDefaultLocalPlaylist() {
		List<Playlist> playlists = helper.getPlaylistDao().getLocalPlaylists();
		assertEquals(1, playlists.size());
		assertTrue(playlists.get(0).isDefault());
		assertEquals(playlists.get(0).getId(), helper.getPlaylistDao().getDefaultLocalPlaylist().getId());
	}

	@Test
	public void aDownloadedSongIsStoredWithItsAlbumAndArtist() {
		Artist artist = new Artist();
		artist.setId("30001");
		artist.setEnglishName("Fairuz");
		Album album = new Album();
		album.setId("20001");
		album.setEnglishName("Nights");
		album.setArtist(artist);
		Song song = new Song();
		song.setId("10001");
		song.setEnglishName("One");
		song.setAlbum(album);
		song.setArtist(artist);
		song.setDownloaded(true);

		SongDao songDao = helper.getSongDao();
		songDao.createOrUpdate(song);

		// The English names set above come back through getName, and the album's artist is read
		// through the album as well as through the song.
		Song stored = songDao.getDownloadedSongs().get(0);
		assertEquals("Nights", stored.getAlbum().getName());
		assertEquals("Fairuz", stored.getArtist().getName());
		assertEquals("Fairuz", stored.getAlbum().getArtist().getName());
	}
}
