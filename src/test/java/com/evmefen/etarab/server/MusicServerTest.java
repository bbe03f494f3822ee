/*
 * Runs the app's own HTTP clients against MusicServer at Cloud.SERVER_URL. The tests cover paging,
 * sign-in, cloud playlists, follows, download permission and the authenticated MP3 stream behind
 * StreamProxy. Tests that need an account call signIn first. Server state such as subscriptions
 * and payments is changed directly through MusicServer.get() to move a test to its next case.
 */
package com.evmefen.etarab.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evmefen.etarab.TestSupport;
import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.entities.ItemType;
import com.evmefen.etarab.entities.MoveDirection;
import com.evmefen.etarab.entities.Playlist;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.net.AuthenticationClient;
import com.evmefen.etarab.net.BrowseClient;
import com.evmefen.etarab.net.FilterType;
import com.evmefen.etarab.net.MiscClient;
import com.evmefen.etarab.net.PlaylistClient;
import com.evmefen.etarab.services.StreamProxy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The music server's replacement as the app's own clients use it. */
@RunWith(RobolectricTestRunner.class)
public class MusicServerTest extends TestSupport {

	private static final String EMAIL = "listener@example.com";

	private final AuthenticationClient auth = new AuthenticationClient(Cloud.SERVER_URL);
	private final BrowseClient browse = new BrowseClient(Cloud.SERVER_URL);

	@Test
	public void aFilteredListPagesAndEndsWithAnEmptyPage() throws Exception {
		browse.setLanguage("en");
		List<Song> songs = browse.filterSongs(FilterType.RECENTLY_DOWNLOADED, 1);
		// Page 1 of this filter holds only 7 songs, and page 2 comes back empty.
		assertEquals(7, songs.size());
		assertEquals("Rose of Damascus", songs.get(0).getName());
		assertEquals("20006", songs.get(6).getId());
		assertTrue(browse.filterSongs(FilterType.RECENTLY_DOWNLOADED, 2).isEmpty());

		assertEquals(10, browse.filterSongs(FilterType.TOP_RATED, 1).size());
		// With ten songs a page, eight on page 3 means 28 songs in all, and page 4 is empty.
		assertEquals(8, browse.filterSongs(FilterType.TOP_RATED, 3).size());
		assertTrue(browse.filterSongs(FilterType.TOP_RATED, 4).isEmpty());
	}

	@Test
	public void registerThenSignInKeepsTheSessionAndAWrongPasswordIsRefused() throws Exception {
		auth.setLanguage("en");
		// The first element of register's result tells whether the account was created, so the
		// same email a second time is refused.
		assertEquals(true, auth.register(EMAIL, "secret")[0]);
		assertEquals(false, auth.register(EMAIL, "other")[0]);

		// login returns null on success and a non-null refusal otherwise, and a refused login
		// leaves the client signed out.
		assertNotNull(auth.login(EMAIL, "wrong"));
		assertFalse(auth.isLoggedIn());
		assertNull(auth.login(EMAIL, "secret"));
		assertTrue(auth.isLoggedIn());
		assertFalse(auth.hasSubscription());
		// The client's answer changes after the server's flag is flipped, so the subscription is
		// not remembered from an earlier call.
		MusicServer.get().setSubscribed(EMAIL, true);
		assertTrue(auth.hasSubscription());
	}

	@Test
	public void cloudPlaylistsTakeTheDefaultsAdditionsMovesAndDeletion() throws Exception {
		signIn();
		PlaylistClient playlists = new PlaylistClient(Cloud.SERVER_URL);
		String first = playlists.createPlaylist("Road trip");
		String second = playlists.createPlaylist("Evening");
		playlists.setDefaultPlaylist(second);
		// No playlist is named, so album 101's four songs go to the default playlist, which is now
		// the second one.
		playlists.addItemToPlaylist(ItemType.ALBUM, "101");
		// Moving 10104 up by 2 from fourth place puts it second, as the expected order shows.
		playlists.moveSongInPlaylist("10104", second, MoveDirection.UP, 2);

		assertTrue(playlists.getPlaylistContent(first, 1).isEmpty());
		List<String> ids = new ArrayList<String>();
		for (Song song : playlists.getPlaylistContent(second, 1)) {
			ids.add(song.getId());
		}
		assertEquals("[10101, 10104, 10102, 10103]", ids.toString());
		Playlist evening = playlists.getPlaylists(1).get(1);
		assertTrue(evening.isDefault());
		assertEquals(4, evening.getNumberOfSongs());

		playlists.deletePlaylist(second);
		assertEquals(1, playlists.getPlaylists(1).size());
		assertEquals(first, playlists.getPlaylists(1).get(0).getId());
	}

	@Test
	public void followingAnArtistCountsOnTheBadgeUntilTheListIsOpened() throws Exception {
		signIn();
		assertTrue(browse.followAnArtists("1").isFollowed());
		assertTrue(browse.isFollowed("1").isFollowed());
		assertEquals(1, browse.getFollowCount().getCount());
		assertEquals(3, browse.getFollowItems(1).size());

		browse.updateFollowLastAccessed();
		// The count drops to 0 once the list is marked accessed, but the items stay until the
		// artist is unfollowed.
		assertEquals(0, browse.getFollowCount().getCount());
		browse.unFollowAnArtists("1");
		assertFalse(browse.isFollowed("1").isFollowed());
		assertTrue(browse.getFollowItems(1).isEmpty());
	}

	@Test
	public void downloadsAreRefusedUntilATestPays() throws Exception {
		signIn();
		MiscClient misc = new MiscClient(Cloud.SERVER_URL);
		// Payment is per item: paying for song 10101 allows neither album 101 nor playlist 1.
		assertFalse(misc.okToDownload(ItemType.SONG, "10101"));
		MusicServer.get().setPaid(EMAIL, "song", "10101");
		assertTrue(misc.okToDownload(ItemType.SONG, "10101"));
		assertFalse(misc.okToDownload(ItemType.ALBUM, "101"));
		assertFalse(misc.okToDownload(ItemType.PLAYLIST, "1"));
	}

	@Test
	public void anMp3StreamsFromARangeAfterTheChallenge() throws Exception {
		// The property is a format with three slots, filled here with 10, 10101 and _LowBPS, which
		// gives the path /music/10/10101_LowBPS.mp3 checked at the end.
		URL direct = new URL(String.format(System.getProperty("etarab.music.url"), "10", "10101", "_LowBPS"));
		HttpURLConnection connection = (HttpURLConnection) direct.openConnection();
		// Without the app's credentials, whatever other tests left as the default.
		connection.setAuthenticator(new Authenticator() {
		});
		// The empty Authenticator supplies no credentials, so the server answers with its Basic
		// challenge.
		assertEquals(401, connection.getResponseCode());
		assertEquals("Basic realm=\"music.example\"", connection.getHeaderField("WWW-Authenticate"));

		StreamProxy.getInstance().start();
		// The whole file is read through the proxy first so that the range response can be checked
		// byte for byte.
		byte[] whole = read(new URL(StreamProxy.getInstance().getSongUrl("10101", false)).openConnection().getInputStream());
		connection = (HttpURLConnection) new URL(StreamProxy.getInstance().getSongUrl("10101", false)).openConnection();
		connection.setRequestProperty("Range", "bytes=1000-");
		assertEquals(206, connection.getResponseCode());
		// For a 5000-byte file, a request for bytes 1000- gives the header bytes 1000-4999/5000.
		assertEquals("bytes 1000-" + (whole.length - 1) + "/" + whole.length, connection.getHeaderField("Content-Range"));
		byte[] rest = read(connection.getInputStream());
		assertArrayEquals(Arrays.copyOfRange(whole, 1000, whole.length), rest);
		assertEquals("/music/10/10101_LowBPS.mp3", MusicServer.get().getMusicRequests().get(0));
	}

	/**
	 * The result of register is ignored, so signIn also works when the account already exists.
	 */
	private void signIn() throws Exception {
		auth.register(EMAIL, "secret");
		auth.login(EMAIL, "secret");
	}

	/**
	 * Reads to the end of the stream and closes it.
	 */
	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}
}
