/*
 * Robolectric tests that drive MainActivity through buying, downloading, queue control, browsing
 * the downloads library and restoring purchases, checking results against the test music server's
 * recorded requests and the app's database and files. Most tests go row, then act, then download:
 * row waits for a list row showing a name, act opens that row's action bar and taps an action, and
 * download also confirms the dialog that follows. saved and waitUntilSaved set up or await
 * finished downloads by polling the database and the tagged MP3 files. Every database helper here
 * opens and releases ORMLite's shared helper around each query.
 */
package com.evmefen.etarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.db.PlaylistDao;
import com.evmefen.etarab.db.PlaySongInfo;
import com.evmefen.etarab.db.SongDao;
import com.evmefen.etarab.entities.Action;
import com.evmefen.etarab.entities.ItemType;
import com.evmefen.etarab.entities.Playlist;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.entities.SongDownload;
import com.evmefen.etarab.fragments.PlayerFragment;
import com.evmefen.etarab.fragments.SubscriptionFragment;
import com.evmefen.etarab.server.MusicServer;
import com.evmefen.etarab.services.DownloadService;
import com.evmefen.etarab.views.ExpandedListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Download behind the purchase check, downloading now, the downloads library, restore purchases. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends TestSupport {

	@Test
	public void aSongDownloadsOnlyOncePaidAndIsSavedTaggedInTheLibrary() throws Exception {
		register("fan@example.com", "secret1", true);
		final MainActivity activity = startMain();
		clickMenu(activity, MenuItem.TOP_DOWNLOADS);
		((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(2).performClick();
		download(activity, "أمي");
		waitUntil("the payment page", new Callable<Boolean>() {
			public Boolean call() {
				return screen(activity) instanceof SubscriptionFragment
						&& !views(screen(activity).getView(), WebView.class).isEmpty();
			}
		});
		assertTrue(shadowOf(views(screen(activity).getView(), WebView.class).get(0)).getLastLoadedUrl()
				.startsWith(System.getProperty("etarab.shop.url") + "PaymentOptions.aspx?songnumber=10502"));
		// Nothing has been fetched yet: the purchase check stops the download before any music
		// request and before the song enters the library.
		assertTrue(MusicServer.get().getMusicRequests().isEmpty());
		assertNull(library("10502"));

		MusicServer.get().setPaid("fan@example.com", "song", "10502");
		// Once the song is marked paid, backing out of the payment page and downloading again goes
		// through.
		activity.onBackPressed();
		idle();
		download(activity, "أمي");
		waitUntilSaved("10502");
		assertEquals(Arrays.asList("/music/10/10502.mp3"), MusicServer.get().getMusicRequests());
		assertEquals(91, MusicServer.get().getDownloadCount("10502"));
		assertTrue(library("10502").isDownloaded());
		ID3v2 tag = new Mp3File(FileUtils.INSTANCE.getSong("10502")).getId3v2Tag();
		assertEquals(Arrays.asList("أمي", "عمر فتحي", "طريق العودة", "2", "image/png"), Arrays.asList(tag.getTitle(),
				tag.getArtist(), tag.getAlbum(), tag.getTrack(), tag.getAlbumImageMimeType()));
		// The download ran as a foreground service under the download notification's id.
		assertEquals(R.id.download_notification, shadowOf(service(DownloadService.class, null).get()).getLastForegroundNotificationId());

		// A third download attempt shows the already-downloaded message and makes no new request,
		// so the count stays at the single earlier fetch.
		download(activity, "أمي");
		waitUntil("the already-downloaded dialog", new Callable<Boolean>() {
			public Boolean call() {
				return dialog() != null;
			}
		});
		assertEquals(app.getString(R.string.song_already_downloaded), shadowOf(dialog()).getMessage().toString());
		assertEquals(1, MusicServer.get().getMusicRequests().size());
	}

	@Test
	public void aPaidAlbumAndACloudPlaylistDownloadIntoTheLibrary() throws Exception {
		register("fan@example.com", "secret1", true);
		MusicServer.get().setPaid("fan@example.com", "album", "103");
		MusicServer.get().setPaid("fan@example.com", "playlist", "1");
		// Each cloud call waits for its reply, so the playlist exists on the server before the
		// activity starts.
		cloud(RequestType.CREATE_PLAYLIST, "Road trip");
		cloud(RequestType.ADD_TO_PLAYLIST, "20001");
		final MainActivity activity = startMain();
		((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		download(activity, "نسيم البحر");
		// Paying for album 103 lets its four songs, 10301 to 10304, download.
		waitUntilSaved("10301", "10302", "10303", "10304");
		// The same album among the featured items is an album too.
		((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(0).performClick();
		download(activity, "نسيم البحر");
		waitUntil("the already-downloaded dialog", new Callable<Boolean>() {
			public Boolean call() {
				return dialog() != null;
			}
		});
		assertEquals(app.getString(R.string.album_already_downloaded), shadowOf(dialog()).getMessage().toString());
		dialog().dismiss();

		clickMenu(activity, MenuItem.CLOUD_PLAYLISTS);
		download(activity, "Road trip");
		waitUntilSaved("20001");
		// ORMLite counts getHelper calls, so the finally releases the helper even when an
		// assertion fails.
		DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		try {
			Playlist local = helper.getPlaylistDao().getDefaultLocalPlaylist();
			assertEquals("Road trip", local.getName());
			assertEquals("20001", helper.getPlaylistDao().getSongs(local.getId()).get(0).getId());
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	@Test
	public void downloadingNowPausesResumesAndCancelsTheQueue() throws Exception {
		register("fan@example.com", "secret1", true);
		MusicServer.get().setPaid("fan@example.com", "album", "101");
		final MainActivity activity = startMain();
		// Until idle() the service gets none of the app's commands: the queue waits, as on a busy phone.
		Download.INSTANCE.download(ItemType.ALBUM, "101", false);
		// Polls until all four songs of album 101 are queued in any state, giving up after 500
		// rounds of 20 ms, about ten seconds.
		for (int i = 0; queued(SongDownload.State.values()) < 4; i++) {
			assertTrue(i < 500);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Robolectric binds only to services it has a binder for, so the running service's own
		// binder is registered and the activity's binding reaches that instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				service(DownloadService.class, null).get().onBind(null));
		activity.findViewById(R.id.toggle_menu).performClick();
		// idleFor moves the main looper's clock a second ahead so the delayed work of opening the
		// menu runs.
		shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
		((ListView) activity.findViewById(R.id.menu).findViewById(R.id.list)).performItemClick(null,
				MenuItem.DOWNLOADING_NOW.ordinal(), MenuItem.DOWNLOADING_NOW.ordinal());
		shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
		View screen = screen(activity).getView();
		ListView list = (ListView) screen.findViewById(R.id.downloads);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(Arrays.asList("ليالي الصحراء", "ليالي الصحراء - نور حسن"), texts(list.getChildAt(0)));

		screen.findViewById(R.id.pause).performClick();
		idle();
		// Pausing hides the row's progress bar and stops every queued entry before any music is
		// fetched.
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.progress).getVisibility());
		assertEquals(4, queued(SongDownload.State.STOPPED));
		assertTrue(MusicServer.get().getMusicRequests().isEmpty());

		// Deletes the second row, song 10102, leaving three entries in the list and in the queue.
		list.getChildAt(1).findViewById(R.id.delete).performClick();
		idle();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(3, queued(SongDownload.State.values()));
		// Resume has to wait until the paused workers have ended.
		waitForWorkers();
		screen.findViewById(R.id.resume).performClick();
		waitUntilSaved("10101", "10103", "10104");
		// Only the three songs still queued are fetched. library("10102") must still return a row
		// for isDownloaded to be read, so the deleted song stays in the library as not downloaded.
		assertEquals(3, MusicServer.get().getMusicRequests().size());
		assertEquals(0, queued(SongDownload.State.values()));
		assertFalse(library("10102").isDownloaded());
	}

	@Test
	public void allDownloadsSortSearchPlayAndDelete() throws Exception {
		register("fan@example.com", "secret1", true);
		final MainActivity activity = startMain();
		// In the lists that follow, a is song 10302, i is 20005 and r is 10401, as the deletions
		// in this test and the next one show.
		saved(ItemType.SONG, "10302", "10302");
		saved(ItemType.SONG, "20005", "20005");
		saved(ItemType.SONG, "10401", "10401");
		// With these values the recently played sort (5) gives i, a, r, with 10401 never played
		// last; most heard (6) gives r, a, i from 5, 3 and 1 plays; top rated (7) gives i, r, a
		// from ratings 5, 4 and 2.
		history("20005", 1, 1, 5);
		history("10302", 2, 3, 2);
		history("10401", 0, 5, 4);
		clickMenu(activity, MenuItem.DOWNLOADS);
		View screen = screen(activity).getView();
		ExpandedListView list = (ExpandedListView) screen.findViewById(android.R.id.list);
		String a = "أضواء الميناء", i = "إلى الأبد", r = "رسائل قديمة";
		assertEquals(Arrays.asList(a, i, r), names(list));
		// The sort dialog's buttons: artist, album, title, release date, download date, recently played, most
		// heard, top rated. Release dates are left out: the server replacement's are not the MM/dd/yy the sort reads.
		Object[][] sorts = {{0, a, r, i}, {1, i, r, a}, {2, a, i, r}, {4, r, i, a}, {5, i, a, r}, {6, r, a, i}, {7, i, r, a}};
		for (Object[] sort : sorts) {
			// Each round opens the sort dialog from the current first row, taps the button at the
			// row's index and compares the list with the three expected names.
			act(activity, names(list).get(0), Action.SORT);
			DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SORT_DIALOG");
			views(dialog.getView(), Button.class).get((Integer) sort[0]).performClick();
			idle();
			assertEquals(Arrays.asList(sort).subList(1, 4), names(list));
		}
		// Flipping the direction reverses the last sort, top rated, from i, r, a to a, r, i.
		screen.findViewById(R.id.sort_direction).performClick();
		assertEquals(Arrays.asList(a, r, i), names(list));

		EditText search = (EditText) screen.findViewById(R.id.search);
		search.setText("نور");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The query matches only i, whose artist, as the grouping test shows, is the searched
		// name. Clearing the search brings back all rows for the steps that follow.
		assertEquals(Arrays.asList(i), names(list));
		search.setText("");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

		act(activity, r, Action.DELETE);
		// Confirming the delete removes both the MP3 file and the library entry of 10401.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList(a, i), names(list));
		assertFalse(FileUtils.INSTANCE.getSong("10401").exists());
		assertNull(library("10401"));

		// Each prepared file reports a 200000 ms duration and no preparation delay, so playback
		// can start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
		screen.findViewById(R.id.play_all).performClick();
		idleFor(1000);
		assertTrue(screen(activity) instanceof PlayerFragment);
		// Play all starts from the first row, a, and the window title shows its name and artist.
		assertEquals(a + "\nكريم صالح", ((TextView) activity.findViewById(R.id.window_title)).getText().toString());
		// Playing uses the downloaded files, so the request count stays at the three fetches made
		// by saved.
		assertEquals(3, MusicServer.get().getMusicRequests().size());
	}

	@Test
	public void theLibrarysSortDeleteAndAddDialogsComeBackAfterARotation() throws Exception {
		register("fan@example.com", "secret1", true);
		startMain();
		saved(ItemType.SONG, "20005", "20005");
		saved(ItemType.SONG, "10401", "10401");
		clickMenu(controller.get(), MenuItem.DOWNLOADS);
		String i = "إلى الأبد", r = "رسائل قديمة";
		// By title, then by artist.
		for (Object[] sort : new Object[][] {{2, i, r}, {0, r, i}}) {
			act(controller.get(), i, Action.SORT);
			// The sort dialog is looked up in the recreated activity, so it has to survive the
			// rotation as a tagged fragment.
			DialogFragment dialog = (DialogFragment) recreate().getSupportFragmentManager().findFragmentByTag("SORT_DIALOG");
			views(dialog.getView(), Button.class).get((Integer) sort[0]).performClick();
			idle();
			// Title order puts i before r, and artist order puts r first.
			assertEquals(Arrays.asList(sort).subList(1, 3), names(screen(controller.get()).getView().findViewById(android.R.id.list)));
		}

		act(controller.get(), r, Action.DELETE);
		// Recreating between opening and confirming the dialog checks that the delete and
		// add-to-playlist confirmations still act after the rotation.
		recreate();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList(i), names(screen(controller.get()).getView().findViewById(android.R.id.list)));
		assertNull(library("10401"));

		act(controller.get(), i, Action.ADD_TO_PLAYLIST);
		recreate();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		PlaylistDao playlists = OpenHelperManager.getHelper(app, DatabaseHelper.class).getPlaylistDao();
		assertTrue(playlists.hasSong(playlists.getDefaultLocalPlaylist().getId(), "20005"));
		OpenHelperManager.releaseHelper();
	}

	@Test
	public void groupShowsTheArtistsThenAnArtistsAndAnAlbumsDownloads() throws Exception {
		register("fan@example.com", "secret1", true);
		final MainActivity activity = startMain();
		saved(ItemType.ALBUM, "101", "10101", "10102", "10103", "10104");
		saved(ItemType.SONG, "20005", "20005");
		saved(ItemType.SONG, "20001", "20001");
		clickMenu(activity, MenuItem.DOWNLOADS);
		// Grouping turns the list into artists, and the toggle's label switches to the option that
		// returns to all downloads.
		screen(activity).getView().findViewById(R.id.group_toggle).performClick();
		idleFor(1000);
		assertEquals(Arrays.asList("كريم صالح", "نور حسن"), names(screen(activity).getView()));
		assertEquals(app.getString(R.string.all), ((TextView) screen(activity).getView().findViewById(R.id.group_toggle)).getText());

		row(activity, "نور حسن").findViewById(R.id.list_view_item).performClick();
		idleFor(1000);
		View artist = screen(activity).getView();
		// An artist's screen splits downloads into albums, here album 101, and singles, here song
		// 20005.
		assertEquals(Arrays.asList("ليالي الصحراء"), names(artist.findViewById(R.id.albums)));
		assertEquals(Arrays.asList("إلى الأبد"), names(artist.findViewById(R.id.singles)));

		row(activity, "ليالي الصحراء").findViewById(R.id.list_view_item).performClick();
		idleFor(1000);
		assertEquals(Arrays.asList("ليالي الصحراء", "قمر فوق الكثبان", "القافلة", "نجمة الصباح"), names(screen(activity).getView()));

		activity.onBackPressed();
		idleFor(1000);
		// Deleting the album from the artist screen removes its files as well, while the single
		// stays.
		act(activity, "ليالي الصحراء", Action.DELETE);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(names(screen(activity).getView().findViewById(R.id.albums)).isEmpty());
		assertEquals(Arrays.asList("إلى الأبد"), names(screen(activity).getView().findViewById(R.id.singles)));
		assertFalse(FileUtils.INSTANCE.getSong("10101").exists());
	}

	@Test
	public void myPurchasesDownloadsTheAccountsPurchasesAgain() throws Exception {
		register("fan@example.com", "secret1", true);
		final MainActivity activity = startMain();
		saved(ItemType.SONG, "20001", "20001");
		saved(ItemType.ALBUM, "104", "10401", "10402", "10403");
		for (String id : new String[] {"20001", "10401", "10402", "10403"}) {
			// The files are removed but the library entries remain, so restoring purchases has to
			// fetch them again; assertTrue makes sure each file really existed.
			assertTrue(FileUtils.INSTANCE.getSong(id).delete());
		}
		clickMenu(activity, MenuItem.OTHERS);
		screen(activity).getView().findViewById(R.id.my_purchases).performClick();
		idle();
		assertEquals(app.getString(R.string.restore_songs_confirm), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntilSaved("20001", "10401", "10402", "10403");
		// Four fetches by saved plus four by the restore give 8 requests.
		assertEquals(8, MusicServer.get().getMusicRequests().size());
	}

	/** Taps Download in the action bar of the row showing name, and yes in the dialog that asks. */
	private void download(MainActivity activity, String name) throws Exception {
		act(activity, name, Action.DOWNLOAD);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Opens the action bar of the row showing name and taps the action. */
	private void act(MainActivity activity, String name, Action action) throws Exception {
		View row = row(activity, name);
		View icon = row.findViewById(R.id.icon);
		(icon != null ? icon : row).performClick();
		idleFor(1000);
		// Action buttons carry their Action as the view tag, which findViewWithTag matches.
		row.findViewById(R.id.action_bar).findViewWithTag(action).performClick();
		idle();
	}

	/** The list row showing name, once it shows. */
	private View row(MainActivity activity, final String name) throws Exception {
		final View content = activity.findViewById(R.id.fragment_content);
		// Waits until some text under the fragment content shows the name, so the loop below finds
		// a match.
		waitUntil(name, new Callable<Boolean>() {
			public Boolean call() {
				return texts(content).contains(name);
			}
		});
		View row = null;
		// The loop keeps the last matching TextView, so when several rows show the name the lowest
		// one is used.
		for (TextView text : views(content, TextView.class)) {
			if (text.getText().toString().equals(name)) {
				row = text;
			}
		}
		// Climbs from the matching text to the direct child of the list, which is the row holding
		// the icon and action bar.
		while (!(row.getParent() instanceof ListView || row.getParent() instanceof ExpandedListView)) {
			row = (View) row.getParent();
		}
		return row;
	}

	/** The names the rows under root show. */
	private static List<String> names(View root) {
		List<String> names = new ArrayList<String>();
		for (TextView text : views(root, TextView.class)) {
			// Only views with the name id count, so subtitles and other texts in a row are left
			// out.
			if (text.getId() == R.id.name) {
				names.add(text.getText().toString());
			}
		}
		return names;
	}

	/** Play history the phone kept from earlier: played days ago (0: never), play count and rating. */
	private void history(String id, int daysAgo, int plays, int rating) {
		SongDao songs = OpenHelperManager.getHelper(app, DatabaseHelper.class).getSongDao();
		PlaySongInfo info = songs.getPlayInfo(id);
		if (daysAgo > 0) {
			// A day is 86400000 ms, and the long literal keeps the product in long; two days ago
			// sets the last play 172800000 ms before now. Zero leaves the last play unset.
			info.setLastPlayed(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
		}
		info.setPlayCount(plays);
		info.setRating(rating);
		// The play info is written back before the helper is released.
		songs.updatePlayInfo(info);
		OpenHelperManager.releaseHelper();
	}

	/** How many downloads of the queue are in one of the states. */
	private int queued(SongDownload.State... states) {
		try {
			// Passing SongDownload.State.values() counts the whole queue; a single state counts
			// only the entries in that state.
			return OpenHelperManager.getHelper(app, DatabaseHelper.class).getSongDownloadDao().queryForState(states).size();
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/** Waits until the download service's workers have ended, so that a command starts new ones. */
	@SuppressWarnings("unchecked")
	private void waitForWorkers() throws Exception {
		// getDeclaredField throws NoSuchFieldException if the service's private workers field is
		// renamed, which fails the test.
		final Field workers = DownloadService.class.getDeclaredField("workers");
		workers.setAccessible(true);
		waitUntil("the workers to end", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The workers set is read from the running service instance each time the
				// condition is polled.
				return ((Set<Object>) workers.get(service(DownloadService.class, null).get())).isEmpty();
			}
		});
	}

	/** Has the app download the item for the signed-in fan, once it is paid, and waits for its files. */
	private void saved(ItemType type, String id, String... songs) throws Exception {
		// The lower-cased type name gives the same keys as the direct calls above, such as "album"
		// for an album.
		MusicServer.get().setPaid("fan@example.com", type.name().toLowerCase(), id);
		// Downloading through the Download singleton skips the purchase and confirmation dialogs
		// that the UI path shows.
		Download.INSTANCE.download(type, id, false);
		waitUntilSaved(songs);
	}

	/** Waits until the songs are in the library and their files carry the tags. */
	private void waitUntilSaved(final String... ids) throws Exception {
		waitUntil("the downloads " + Arrays.asList(ids), new Callable<Boolean>() {
			public Boolean call() throws Exception {
				for (String id : ids) {
					Song song = library(id);
					File file = FileUtils.INSTANCE.getSong(id);
					// A song counts as saved only when its library row is marked downloaded and
					// its file exists and carries an ID3v2 tag; any missing piece makes the
					// condition poll again.
					if (song == null || !song.isDownloaded() || !file.exists() || !new Mp3File(file).hasId3v2Tag()) {
						return false;
					}
				}
				return true;
			}
		});
	}

	private Song library(String id) {
		try {
			// queryForId gives null when the song is not in the library, which tests use to check
			// that nothing was saved or that a delete went through.
			return OpenHelperManager.getHelper(app, DatabaseHelper.class).getSongDao().queryForId(id);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/** Sends a playlist request through the app and waits for its reply. */
	private void cloud(RequestType type, String value) throws Exception {
		final List<Object> replies = new ArrayList<Object>();
		// A Handler made with no arguments uses the calling thread's looper, and subscribing
		// before sending means the reply cannot arrive before anyone is listening.
		Cloud.INSTANCE.subscribe(type, new Handler() {
			public void handleMessage(Message msg) {
				replies.add(msg);
			}
		});
		// Only playlist creation is told apart; every other request type adds the value to a
		// playlist as a song.
		if (type == RequestType.CREATE_PLAYLIST) {
			Cloud.INSTANCE.createPlaylist(value);
		} else {
			Cloud.INSTANCE.addToPlaylist(ItemType.SONG, value);
		}
		// Any message for the subscribed type counts as the reply; its content is not checked.
		waitUntil("the reply", new Callable<Boolean>() {
			public Boolean call() {
				return !replies.isEmpty();
			}
		});
	}
}
