/*
 * Builds entities from hand-written JSON with EntityBuilder and checks the fields it fills, the
 * name it picks by the language flag, and the links it sets between songs, albums and artists. A
 * last test checks how BrowseClient encodes query parameters.
 */
package com.evmefen.etarab.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evmefen.etarab.entities.Action;
import com.evmefen.etarab.entities.Album;
import com.evmefen.etarab.entities.Artist;
import com.evmefen.etarab.entities.FeaturedItem;
import com.evmefen.etarab.entities.ItemType;
import com.evmefen.etarab.entities.Playlist;
import com.evmefen.etarab.entities.Song;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntityBuilderTest {

	@Test
	public void albumSongsAreNumberedAndNamedInTheRequestLanguage() throws Exception {
		// org.json accepts the unquoted keys and single-quoted strings used here. The true flag
		// stores albumName as the English name and leaves the Arabic one null, and downloadedFrom
		// 'A' reads back as Android.
		Album album = EntityBuilder.buildAlbum(new JSONObject("{albumId:'20001', albumName:'Nights', icon:'images/a.png',"
				+ " rating:'4.5', actions:['info','play_all'], artistId:'30001', artistName:'Fairuz', downloadedFrom:'A',"
				+ " songs:[{songId:'10001', songName:'One', actions:['play','showAlbum']},"
				+ " {songId:'10002', songName:'Two', time:'3:05', totalTime:'9:99', actions:['play']}]}"), true);

		assertEquals("Nights", album.getEnglishName());
		assertNull(album.getArabicName());
		assertEquals("images/a.png", album.getIcon());
		assertEquals("Android", album.getDownloadedFrom());
		assertTrue(album.getActions().contains(Action.PLAY_ALL));
		assertEquals("Fairuz", album.getArtist().getName());
		Song second = album.getSongs().get(1);
		// Track numbers follow the songs' order in the array, so the second song gets 2. Its time
		// comes from the time field rather than totalTime, and the album's artist is set on it.
		assertEquals(Integer.valueOf(2), second.getNumberOfTrackInAlbum());
		assertEquals("3:05", second.getTime());
		assertEquals(album, second.getAlbum());
		assertEquals("30001", second.getArtist().getId());
	}

	@Test
	public void singlesLoseShowAlbumAndFeaturedItemsPlayTheirSong() throws Exception {
		Song single = EntityBuilder.buildSong(new JSONObject("{songId:'10003', songName:'وحدي', artistId:'30001',"
				+ " artistName:'فيروز', icon:'images/s.png', rating:3, actions:['play','showAlbum','showArtist']}"), false);
		assertEquals("وحدي", single.getArabicName());
		// A song built without an album counts as a single, and its showAlbum action is dropped.
		assertTrue(single.isSingle());
		assertFalse(single.getActions().contains(Action.SHOW_ALBUM));
		assertEquals("images/s.png", single.getIcon());

		FeaturedItem item = EntityBuilder.buildFeaturedItem(new JSONObject(
				"{itemId:'9', itemName:'One', itemType:'song', songId:'10001', artistName:'Fairuz', rating:'2'}"));
		assertEquals(ItemType.SONG, item.getType());
		// For a song item the id comes from songId, not itemId.
		assertEquals("10001", item.getId());
		assertEquals("Fairuz", item.getArtist().getName());

		Artist artist = EntityBuilder.buildArtist(new JSONObject("{artistId:'30001', artistName:'Fairuz', actions:['info'],"
				+ " albums:[{albumId:'20001', albumName:'Nights', actions:['info']}]}"), true);
		// Albums nested in an artist point back to that artist, and with no singles array the
		// singles list is empty rather than null.
		assertEquals(artist, artist.getAlbums().get(0).getArtist());
		assertTrue(artist.getSingles().isEmpty());

		Playlist playlist = EntityBuilder.buildPlaylist(new JSONObject(
				"{playlistId:'7', playlistName:'Mine', numberOfSongs:'3', numberOfArtists:'2', isDefault:'TRUE'}"));
		assertEquals(3, playlist.getNumberOfSongs());
		assertTrue(playlist.isDefault());
	}

	@Test
	public void queriesStartWithVersionAndLanguageAndSkipNulls() {
		BrowseClient client = new BrowseClient("http://127.0.0.1/NG/");
		client.setLanguage("ar");
		// Version and language come first, the null playlistId is left out, and values are
		// form-encoded, with the space written as +.
		assertEquals("ver=5.0&lang=ar&page=2&query=%D8%A3+b",
				client.encodeQuery("playlistId", null, "page", 2, "query", "أ b"));
	}
}
