/*
 * Tests local playlists kept in the app's database, cloud playlists kept on the test music server,
 * and Add to playlist from the browse screens. openDatabase gives every stream 200 s of media and
 * fetches the PlaylistDao, which the tests read directly to check what the UI stored. A separate
 * PlaylistClient reads the server side and is polled through waitUntil, because cloud changes
 * arrive asynchronously. Several steps recreate the activity while a dialog is open, to check that
 * the question survives and acts on the new screen. The helpers row, songRow, action and drag find
 * rows by name or position and perform taps and drag gestures on them.
 */
package com.evmefen.etarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.db.PlaylistDao;
import com.evmefen.etarab.entities.Action;
import com.evmefen.etarab.entities.ItemType;
import com.evmefen.etarab.entities.Playlist;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.fragments.PlayerFragment;
import com.evmefen.etarab.fragments.PlaylistsFragment;
import com.evmefen.etarab.fragments.SinglePlaylistFragment;
import com.evmefen.etarab.fragments.SubscriptionFragment;
import com.evmefen.etarab.net.PlaylistClient;
import com.evmefen.etarab.server.MusicServer;
import com.evmefen.etarab.services.PlayerService;
import com.evmefen.etarab.views.ActionBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Local playlists, cloud playlists, add to playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest extends TestSupport {

	/**
	 * The name under which the seeded default local playlist is shown.
	 */
	private static final String DEFAULT = "الافتراضي";

	/**
	 * Taken from the shared ORMLite helper before each test.
	 */
	private PlaylistDao playlists;
	/** The app's client of the server's playlists, sharing the app's session. */
	private final PlaylistClient cloud = new PlaylistClient(System.getProperty("etarab.server.url"));

	@Before
	public void openDatabase() {
		// Only the duration matters here, because playback is checked through PlayerService and
		// not through the stream.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
		playlists = OpenHelperManager.getHelper(app, DatabaseHelper.class).getPlaylistDao();
	}

	@Test
	public void aLocalPlaylistIsCreatedMadeDefaultReorderedPlayedAndDeleted() throws Exception {
		// The library holds three downloaded songs of one album, in the seeded default playlist.
		playlists.addSongs(playlists.getDefaultLocalPlaylist().getId(), Arrays.asList(downloaded("10101", "ليالي الصحراء", "4:12"),
				downloaded("10102", "قمر فوق الكثبان", "3:48"), downloaded("10103", "القافلة", "5:01")));

		MainActivity activity = startMain();
		clickMenu(activity, MenuItem.PLAYLISTS);
		assertTrue(screen(activity) instanceof PlaylistsFragment);
		ListView list = (ListView) screen(activity).getView().findViewById(android.R.id.list);
		// The summary counts songs and artists: three songs of one album by one artist read "3
		// songs - 1 artists".
		assertTrue(texts(list).contains("3 " + app.getString(R.string.songs) + " - 1 " + app.getString(R.string.artists)));

		screen(activity).getView().findViewById(R.id.create_playlist).performClick();
		idle();
		// The name is typed in the dialog that a rotation brought back.
		activity = recreate();
		list = (ListView) screen(activity).getView().findViewById(android.R.id.list);
		// The name goes into the first EditText of the dialog recreated after the rotation.
		views(dialog().getWindow().getDecorView(), EditText.class).get(0).setText("رحلة");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The newly created playlist becomes the default. The values are the checked states of
		// رحلة and DEFAULT, in that order.
		assertEquals(Arrays.asList(true, false), defaults(list, "رحلة", DEFAULT));
		assertEquals("رحلة", playlists.getDefaultLocalPlaylist().getName());

		// Tapping the radio button of DEFAULT moves the default back to it, in the UI and in the
		// DAO.
		row(list, DEFAULT).findViewById(R.id.is_default).performClick();
		idle();
		assertEquals(Arrays.asList(false, true), defaults(list, "رحلة", DEFAULT));
		assertEquals(DEFAULT, playlists.getDefaultLocalPlaylist().getName());

		action(row(list, DEFAULT), Action.INFO);
		assertTrue(screen(activity) instanceof SinglePlaylistFragment);
		DragSortListView songList = (DragSortListView) screen(activity).getView().findViewById(android.R.id.list);
		assertEquals(DEFAULT, ((TextView) songList.findViewById(R.id.name)).getText().toString());
		// Dragging row 0 over row 2 turns [10101, 10102, 10103] into [10102, 10103, 10101].
		drag(songList, 0, 2);
		assertEquals(Arrays.asList("10102", "10103", "10101"), songIds(DEFAULT));

		// Position 1 after the drag is 10103, whose name must vanish from the list.
		action(songRow(songList, 1), Action.DELETE);
		// The question outlives a rotation and removes the song from the recreated screen.
		activity = recreate();
		songList = (DragSortListView) screen(activity).getView().findViewById(android.R.id.list);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("10102", "10101"), songIds(DEFAULT));
		assertFalse(texts(songList).contains("القافلة"));

		songList.findViewById(R.id.play_playlist).performClick();
		idle();
		assertTrue(screen(activity) instanceof PlayerFragment);
		PlayerService<?> player = service(PlayerService.class, null).get();
		// Play queues the playlist's remaining songs in their reordered order.
		assertEquals("10102", player.getSong(0).getId());
		assertEquals("10101", player.getSong(1).getId());

		clickMenu(activity, MenuItem.PLAYLISTS);
		list = (ListView) screen(activity).getView().findViewById(android.R.id.list);
		// After the delete the summary drops to 2 songs.
		assertTrue(texts(row(list, DEFAULT)).contains("2 " + app.getString(R.string.songs) + " - 1 " + app.getString(R.string.artists)));
		action(row(list, "رحلة"), Action.DELETE);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(texts(list).contains("رحلة"));
		// Only the default playlist is left.
		assertEquals(1, playlists.getLocalPlaylists().size());

		// The default one cannot be deleted.
		action(row(list, DEFAULT), Action.DELETE);
		// Deleting the current default is refused with a message instead of a confirmation.
		assertEquals(app.getString(R.string.cannot_delete_current_playlist), shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void cloudPlaylistsAreListedCreatedReorderedPlayedDeletedAndDownloadAsksForPayment() throws Exception {
		// Signs in first, so that the cloud client (which shares the app's session) acts on the
		// same account.
		register("fan@example.com", "secret1", true);
		// The account already has a playlist with an album in it, its default.
		cloud.createPlaylist("المفضلة");
		cloud.addItemToPlaylist(ItemType.ALBUM, "101");

		final MainActivity activity = startMain();
		clickMenu(activity, MenuItem.CLOUD_PLAYLISTS);
		assertTrue(screen(activity) instanceof PlaylistsFragment);
		final ListView list = (ListView) screen(activity).getView().findViewById(android.R.id.list);
		waitForRow(list, "المفضلة");
		// Album 101 brings 4 songs by one artist into the existing playlist.
		assertTrue(texts(row(list, "المفضلة")).contains("4 " + app.getString(R.string.songs) + " - 1 " + app.getString(R.string.artists)));

		screen(activity).getView().findViewById(R.id.create_playlist).performClick();
		idle();
		views(dialog().getWindow().getDecorView(), EditText.class).get(0).setText("رحلة");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForRow(list, "رحلة");
		// The playlist that already existed stays the default. The newly created one starts
		// unchecked.
		assertEquals(Arrays.asList(true, false), defaults(list, "المفضلة", "رحلة"));
		row(list, "رحلة").findViewById(R.id.is_default).performClick();
		idle();
		assertEquals(Arrays.asList(false, true), defaults(list, "المفضلة", "رحلة"));
		waitUntil("the new default on the server", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The second playlist on page 1 is the one created above. The poll waits until the
				// server has marked it as default.
				return cloud.getPlaylists(1).get(1).isDefault();
			}
		});

		action(row(list, "المفضلة"), Action.INFO);
		assertTrue(screen(activity) instanceof SinglePlaylistFragment);
		final DragSortListView songList = (DragSortListView) screen(activity).getView().findViewById(android.R.id.list);
		waitUntil("the songs", new Callable<Boolean>() {
			public Boolean call() {
				return texts(songList).contains("القافلة");
			}
		});
		// The same drag as in the local test, on the server order [10101, 10102, 10103, 10104].
		drag(songList, 0, 2);
		waitForSongs(Arrays.asList("10102", "10103", "10101", "10104"));
		// Position 2 is now 10101.
		action(songRow(songList, 2), Action.DELETE);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForSongs(Arrays.asList("10102", "10103", "10104"));

		activity.onBackPressed();
		idle();
		final ListView playlistList = (ListView) screen(activity).getView().findViewById(android.R.id.list);
		waitForRow(playlistList, "المفضلة");
		action(row(playlistList, "المفضلة"), Action.PLAY);
		waitUntil("the player", new Callable<Boolean>() {
			public Boolean call() {
				return screen(activity) instanceof PlayerFragment;
			}
		});
		PlayerService<?> player = service(PlayerService.class, null).get();
		// The 3 songs left play in their server order, starting with 10102.
		assertEquals(3, player.getSongs().size());
		assertEquals("10102", player.getSong(0).getId());

		activity.onBackPressed();
		idle();
		final ListView again = (ListView) screen(activity).getView().findViewById(android.R.id.list);
		waitForRow(again, "المفضلة");
		action(row(again, "المفضلة"), Action.DOWNLOAD);
		// The account has not paid, so confirming Download leads to the subscription screen.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the payment page", new Callable<Boolean>() {
			public Boolean call() {
				return screen(activity) instanceof SubscriptionFragment;
			}
		});

		activity.onBackPressed();
		idle();
		ListView shown = (ListView) screen(activity).getView().findViewById(android.R.id.list);
		waitForRow(shown, "المفضلة");
		action(row(shown, "المفضلة"), Action.DELETE);
		// The question outlives a rotation and deletes from the recreated screen.
		final ListView last = (ListView) screen(recreate()).getView().findViewById(android.R.id.list);
		waitForRow(last, "المفضلة");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the playlist to go", new Callable<Boolean>() {
			public Boolean call() {
				return !texts(last).contains("المفضلة");
			}
		});
		// Only the playlist created during the test remains on the server.
		assertEquals(1, cloud.getPlaylists(1).size());
	}

	@Test
	public void addToPlaylistPutsAnAlbumAndAnArtistInTheCloudAndDownloadsASongIntoTheLocalPlaylist() throws Exception {
		register("fan@example.com", "secret1", true);
		cloud.createPlaylist("المفضلة");
		MainActivity activity = startMain();
		// A featured album adds the whole album.
		ListView featured = views(screen(activity).getView().findViewById(R.id.realcontent), ListView.class).get(0);
		waitForRow(featured, "نسيم البحر");
		action(row(featured, "نسيم البحر"), Action.ADD_TO_PLAYLIST);
		// In the playlist type list, item 0 sends the item to the cloud playlist and item 1
		// downloads it into the local one.
		shadowOf(dialog()).clickOnItem(0);
		// Adding the featured album puts all four of its songs into the cloud playlist.
		waitForSongs(Arrays.asList("10301", "10302", "10303", "10304"));
		clickMenu(activity, MenuItem.TOP_RATED_CLOUD);

		// The top rated album, another one, has 4 songs; the top rated artist, another one, has 4 more.
		addToPlaylist(activity, ItemType.ALBUM);
		// Both questions come back after a rotation.
		activity = recreate();
		assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_types)), items(dialog()));
		shadowOf(dialog()).clickOnItem(0);
		// 8 = the 4 songs of the featured album + the 4 of the top rated album.
		waitForCloudSongs(8);

		addToPlaylist(activity, ItemType.ARTIST);
		activity = recreate();
		// Adding an artist asks a yes or no question instead of showing the type list.
		assertEquals(app.getString(R.string.add_to_cloud_playlist_question), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 12 = 8 + the artist's 4 songs.
		waitForCloudSongs(12);

		final Song song = (Song) addToPlaylist(activity, ItemType.SONG);
		// The song is marked as paid before the download is chosen, so the download goes ahead
		// instead of opening the payment page.
		MusicServer.get().setPaid("fan@example.com", "song", song.getId());
		shadowOf(dialog()).clickOnItem(1);
		final String local = playlists.getDefaultLocalPlaylist().getId();
		waitUntil("the download in the local playlist", new Callable<Boolean>() {
			public Boolean call() {
				return playlists.hasSong(local, song.getId());
			}
		});
		// The downloaded song must also be flagged as downloaded in the song table, not just
		// listed in the playlist.
		assertTrue(OpenHelperManager.getHelper(app, DatabaseHelper.class).getSongDao().queryForId(song.getId()).isDownloaded());
	}

	@Test
	public void addToPlaylistAsksAGuestToSignInAndAnUnpaidDownloadOpensThePaymentPage() throws Exception {
		final MainActivity activity = startMain();
		clickMenu(activity, MenuItem.TOP_RATED_CLOUD);
		addToPlaylist(activity, ItemType.SONG);
		// A guest gets the registration prompt instead of the type list. Dismissing it leaves the
		// same screen for the signed-in try.
		assertEquals(app.getString(R.string.require_registration), shadowOf(dialog()).getMessage().toString());
		dialog().dismiss();

		register("fan@example.com", "secret1", true);
		addToPlaylist(activity, ItemType.SONG);
		// Item 1 is the download, which the unpaid song turns into the payment page.
		shadowOf(dialog()).clickOnItem(1);
		waitUntil("the payment page", new Callable<Boolean>() {
			public Boolean call() {
				return screen(activity) instanceof SubscriptionFragment;
			}
		});
	}

	/** Opens the tab of the screen, taps Add to playlist on its first row and gives the row's item. */
	private Object addToPlaylist(MainActivity activity, ItemType type) throws Exception {
		((TabHost) screen(activity).getView().findViewById(android.R.id.tabhost)).setCurrentTabByTag(type.name());
		idle();
		final ListView list = views(screen(activity).getView().findViewById(R.id.realcontent), ListView.class).get(0);
		waitUntil("the rows of " + type, new Callable<Boolean>() {
			public Boolean call() {
				// The test waits until the first row exists and carries its action bar, because
				// rows arrive asynchronously.
				return list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.action_bar) != null;
			}
		});
		action(list.getChildAt(0), Action.ADD_TO_PLAYLIST);
		// The row's item is read from the R.id.item tag on its action bar, so that callers can use
		// the item's id.
		return list.getChildAt(0).findViewById(R.id.action_bar).getTag(R.id.item);
	}

	private static List<String> items(AlertDialog dialog) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < dialog.getListView().getCount(); i++) {
			// Each list entry's toString, in list order.
			items.add(dialog.getListView().getItemAtPosition(i).toString());
		}
		return items;
	}

	private void waitForCloudSongs(final int count) throws Exception {
		waitUntil(count + " songs in the cloud playlist", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				String id = cloud.getPlaylists(1).get(0).getId();
				// The count spans pages 1 and 2 of the first playlist, because 12 songs may not
				// fit on one page.
				return cloud.getPlaylistContent(id, 1).size() + cloud.getPlaylistContent(id, 2).size() == count;
			}
		});
	}

	private void waitForRow(final ListView list, final String name) throws Exception {
		waitUntil(name, new Callable<Boolean>() {
			public Boolean call() {
				return texts(list).contains(name);
			}
		});
	}

	/** Waits until the first cloud playlist holds the songs in that order. */
	private void waitForSongs(final List<String> ids) throws Exception {
		waitUntil("the songs " + ids + " on the server", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				List<String> found = new ArrayList<String>();
				for (Song song : cloud.getPlaylistContent(cloud.getPlaylists(1).get(0).getId(), 1)) {
					found.add(song.getId());
				}
				// The comparison is order-sensitive, so it also proves that a reorder reached the
				// server.
				return found.equals(ids);
			}
		});
	}

	private List<String> songIds(String playlistName) {
		List<String> ids = new ArrayList<String>();
		// Songs of every local playlist with that name are gathered, in DAO order.
		for (Playlist playlist : playlists.getLocalPlaylists()) {
			if (playlist.getName().equals(playlistName)) {
				for (Song song : playlists.getSongs(playlist.getId())) {
					ids.add(song.getId());
				}
			}
		}
		return ids;
	}

	/** Whether the rows of the named playlists show as default. */
	private List<Boolean> defaults(ListView list, String... names) {
		List<Boolean> checked = new ArrayList<Boolean>();
		for (String name : names) {
			// The checked states come back in the same order as the names given. A missing row
			// fails inside row().
			checked.add(((RadioButton) row(list, name).findViewById(R.id.is_default)).isChecked());
		}
		return checked;
	}

	/** The shown row whose name is the given one. */
	private static View row(ListView list, String name) {
		// Only rows currently laid out are searched. Children without a name view, such as
		// headers, are skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView rowName = (TextView) list.getChildAt(i).findViewById(R.id.name);
			if (rowName != null && rowName.getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("No row " + name);
	}

	private static View songRow(ListView list, int position) {
		// Converts an adapter position into a child index. For example, with 1 header, first
		// visible position 0 and position 2, this gives child 3.
		return list.getChildAt(list.getHeaderViewsCount() + position - list.getFirstVisiblePosition());
	}

	/** Opens the row's action bar with a tap on its icon, or on the row where it has none, and taps the action. */
	private void action(View row, Action action) {
		ActionBar bar = (ActionBar) row.findViewById(R.id.action_bar);
		// A hidden bar is opened first. A bar that is already open is used as it is, because
		// another tap could close it.
		if (bar.getVisibility() != View.VISIBLE) {
			View icon = row.findViewById(R.id.icon);
			(icon != null ? icon : row).performClick();
			idle();
		}
		for (int i = 0; i < bar.getChildCount(); i++) {
			// Every child tagged with the action is clicked, through its inner R.id.action view.
			if (bar.getChildAt(i).getTag() == action) {
				bar.getChildAt(i).findViewById(R.id.action).performClick();
			}
		}
		idleFor(1000);
	}

	/** Drags the song at one position by its handle and lets it go over the song at another. */
	private void drag(DragSortListView list, int from, int to) {
		View handle = songRow(list, from).findViewById(R.id.drag);
		// The handle's bounds are moved into list coordinates so the press lands on the handle's
		// centre.
		Rect start = new Rect(0, 0, handle.getWidth(), handle.getHeight());
		list.offsetDescendantRectToMyCoords(handle, start);
		View target = songRow(list, to);
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, start.centerX(), start.centerY(), 0));
		// The finger is released at the target row's vertical centre. All three events share one
		// down time and are spaced 100 ms apart.
		float y = target.getTop() + target.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, start.centerX(), y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, start.centerX(), y, 0));
		idle();
	}
}
