/*
 * Tests playback through the UI: playing singles and albums, pause and seek, next, previous,
 * repeat and shuffle, the queue screen, play counts, song links, the title bar button and the
 * notification. device() makes every stream a 200 s track that reports full buffering 1 ms after
 * it starts. The tests look at PlayerService's private MediaPlayer through its ShadowMediaPlayer,
 * using reflection in playing(). assertPlaying compares the player's data source with the
 * StreamProxy URL for the expected quality. The helpers tab, act, row, action and preview find
 * rows by their shown text and click the right tab, icon, preview or tagged action.
 */
package com.evmefen.etarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.db.PlaySongInfo;
import com.evmefen.etarab.entities.Action;
import com.evmefen.etarab.entities.PlaySong;
import com.evmefen.etarab.fragments.AlbumFragment;
import com.evmefen.etarab.fragments.PlayerFragment;
import com.evmefen.etarab.fragments.PlaylistFragment;
import com.evmefen.etarab.server.MusicServer;
import com.evmefen.etarab.services.PlayerService;
import com.evmefen.etarab.services.StreamProxy;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Play a song or an album, queue, play counts, song links. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends TestSupport {

	/** The phone: storage is mounted and every stream decodes as 200 s, fully buffered once playing. */
	@Before
	public void device() {
		// The provider is asked for every data source, so every song in every test gets the same
		// media info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// Duration 200000 ms (3:20) and no preparation delay. The times and progress values
			// asserted below are derived from these numbers.
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(200000, 0);
			// 1 ms into playback the buffering listener is told the stream is at 100 percent.
			info.scheduleEventAtOffset(1, (player, shadow) -> buffered(player));
			return info;
		});
	}

	@Test
	public void playsASongRowWithPauseSeekTitleButtonAndNotification() throws Exception {
		MainActivity activity = startMain();
		tab(activity, R.string.singles);
		act(activity, "وردة دمشق", Action.PLAY);
		assertTrue(screen(activity) instanceof PlayerFragment);
		// The row's Play action is expected to stream the high-quality URL. The previews in the
		// other tests expect the other URL.
		assertPlaying("20002", true);

		idleFor(50000);
		assertEquals("وردة دمشق\nليلى منصور", title(activity));
		View player = activity.findViewById(R.id.fragment_content);
		assertTrue(texts(player).containsAll(Arrays.asList("0:50", "3:20")));
		// After 50000 ms of the 200000 ms track: 50000 / 200000 = 25 percent, on the seek bar and
		// on the title bar button alike.
		assertEquals(25, ((SeekBar) player.findViewById(R.id.progress)).getProgress());
		View button = activity.findViewById(R.id.player);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(25, ((ProgressBar) button).getProgress());
		// The notification's RemoteViews are inflated with apply so that their texts can be read:
		// song name, then artist.
		assertEquals(Arrays.asList("وردة دمشق", "ليلى منصور"), texts(notification().contentView.apply(app, null)));

		player.findViewById(R.id.play).performClick();
		// The long idle shows that the player stays paused, not just for an instant.
		idleFor(10000);
		assertFalse(playing().isReallyPlaying());
		player.findViewById(R.id.play).performClick();
		idle();
		assertTrue(playing().isReallyPlaying());

		SeekBar progress = (SeekBar) player.findViewById(R.id.progress);
		// The start and stop tracking callbacks wrap setProgress the way a finger drag would. 75
		// percent of 200000 ms is 150000 ms, shown as 2:30.
		shadowOf(progress).getOnSeekBarChangeListener().onStartTrackingTouch(progress);
		progress.setProgress(75);
		shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
		idleFor(400);
		// The 500 ms tolerance covers the 400 ms of playback after the seek.
		assertEquals(150000, playing().getCurrentPositionRaw(), 500);
		assertEquals(75, progress.getProgress());
		assertTrue(texts(player).contains("2:30"));
	}

	@Test
	public void playsAllOfAnAlbumWithNextPreviousRepeatAndShuffle() throws Exception {
		MainActivity activity = startMain();
		tab(activity, R.string.albums);
		act(activity, "ليالي الصحراء", Action.INFO);
		assertTrue(screen(activity) instanceof AlbumFragment);
		waitUntil("the album's songs", () -> row(activity, "نجمة الصباح") != null);
		View album = screen(activity).getView();
		// Tapping the header icon shows the album's action bar, which PLAY_ALL is then looked up
		// in.
		album.findViewById(R.id.icon).performClick();
		idleFor(1000);
		action(album.findViewById(R.id.action_bar), Action.PLAY_ALL);
		idle();
		assertPlaying("10101", true);

		View player = activity.findViewById(R.id.fragment_content);
		player.findViewById(R.id.next).performClick();
		idle();
		assertPlaying("10102", true);
		player.findViewById(R.id.previous).performClick();
		idle();
		assertPlaying("10101", true);

		player.findViewById(R.id.repeat).performClick();
		// With repeat on, Previous from the first song wraps around to the last song of the album,
		// 10104.
		player.findViewById(R.id.previous).performClick();
		idle();
		assertTrue(Preferences.isPlayerRepeat());
		assertPlaying("10104", true);

		player.findViewById(R.id.shuffle).performClick();
		assertTrue(app.getPlayerService().isShuffleEnabled());
		// After shuffle is turned on, the song that is playing stays at index 0 of the order.
		assertEquals("10104", app.getPlayerService().getSong(0).getId());
	}

	@Test
	public void theQueueShowsTheSongsAndPlaysTheTappedOne() throws Exception {
		MainActivity activity = startMain();
		tab(activity, R.string.albums);
		preview(activity, "ليالي الصحراء");
		waitUntil("the album playing", () -> playing().isReallyPlaying());

		screen(activity).getView().findViewById(R.id.playList).performClick();
		idleFor(1000);
		assertTrue(screen(activity) instanceof PlaylistFragment);
		ListView queue = (ListView) screen(activity).getView().findViewById(R.id.playlist);
		// Each queue row shows name, artist and duration, so 4 songs give 12 texts in album order.
		assertEquals(Arrays.asList("ليالي الصحراء", "نور حسن", "4:12", "قمر فوق الكثبان", "نور حسن", "3:48", "القافلة", "نور حسن", "5:01",
				"نجمة الصباح", "نور حسن", "4:26"), texts(queue));
		// Position 2 is the third song, 10103. It plays at the preview's lower quality.
		shadowOf(queue).performItemClick(2);
		idleFor(1000);
		assertTrue(screen(activity) instanceof PlayerFragment);
		assertPlaying("10103", false);
	}

	@Test
	public void aFinishedSongAndAnAlbumStartAreCounted() throws Exception {
		// The counts are read first so the waits below check for an increase by one, whatever the
		// server already holds.
		int songPlays = MusicServer.get().getPlayCount("10101");
		int albumPlays = MusicServer.get().getAlbumPlayCount("101");
		MainActivity activity = startMain();
		tab(activity, R.string.albums);
		preview(activity, "ليالي الصحراء");
		waitUntil("the album count", () -> MusicServer.get().getAlbumPlayCount("101") == albumPlays + 1);

		// 201000 ms runs past the 200000 ms end, so the completion handling counts the song and
		// moves to the next one.
		idleFor(201000);
		waitUntil("the song count", () -> MusicServer.get().getPlayCount("10101") == songPlays + 1);
		PlaySongInfo info = OpenHelperManager.getHelper(app, DatabaseHelper.class).getSongDao().getPlayInfo("10101");
		assertEquals(1, info.getPlayCount());
		// The last played time must be within a minute of now.
		assertTrue(System.currentTimeMillis() - info.getLastPlayed().getTime() < 60000);
		assertPlaying("10102", false);
		// The next song, streamed from the prefetched player, holds the wifi lock again.
		Field lock = PlayerService.class.getDeclaredField("wifiLock");
		lock.setAccessible(true);
		assertTrue(((WifiManager.WifiLock) lock.get(app.getPlayerService())).isHeld());
	}

	@Test
	public void aSongLinkOpensThePlayerOnStartAndWhileRunning() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("etarab://song/20003"))).setup();
		MainActivity activity = controller.get();
		waitUntil("the linked song", () -> screen(activity) instanceof PlayerFragment && playing().isReallyPlaying());
		assertPlaying("20003", false);

		// The same kind of link delivered to the running activity switches to the new song.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("etarab://song/20004")));
		waitUntil("the second link", () -> app.getPlayerService().getCurrentSong().getId().equals("20004") && playing().isReallyPlaying());
		assertPlaying("20004", false);
		assertEquals("مياه النيل\nعمر فتحي", title(activity));
	}

	@Test
	public void previewsOfFeaturedItemsAndSinglesPlayTheSongOrTheAlbum() throws Exception {
		MainActivity activity = startMain();
		preview(activity, "ليلة صيف");
		waitUntil("the featured song", () -> playing().isReallyPlaying());
		assertPlaying("20001", false);

		// Back returns to the home screen, where the next preview row is found.
		activity.onBackPressed();
		int albumPlays = MusicServer.get().getAlbumPlayCount("103");
		preview(activity, "نسيم البحر");
		// An order size of 4 shows that the featured album's whole album was queued, not just one
		// song.
		waitUntil("the featured album", () -> app.getPlayerService().getOrderSize() == 4 && playing().isReallyPlaying());
		assertPlaying("10301", false);
		waitUntil("the album count", () -> MusicServer.get().getAlbumPlayCount("103") == albumPlays + 1);

		activity.onBackPressed();
		tab(activity, R.string.singles);
		preview(activity, "وردة دمشق");
		// Unlike the featured items, the single plays without a wait because preview() already
		// idled.
		assertPlaying("20002", false);
	}

	@Test
	public void theTitleBarButtonAndTheNotificationOpenThePlayer() throws Exception {
		MainActivity activity = startMain();
		tab(activity, R.string.singles);
		act(activity, "وردة دمشق", Action.PLAY);
		activity.onBackPressed();
		idle();
		// The title bar button opens the player, and the second tap below closes it again.
		activity.findViewById(R.id.player).performClick();
		idle();
		assertTrue(screen(activity) instanceof PlayerFragment);
		assertEquals("وردة دمشق\nليلى منصور", title(activity));
		activity.findViewById(R.id.player).performClick();
		idle();
		assertFalse(screen(activity) instanceof PlayerFragment);

		// The notification's content intent is delivered as a new intent, which must bring the
		// player back.
		controller.newIntent(shadowOf(notification().contentIntent).getSavedIntent());
		idle();
		assertTrue(screen(activity) instanceof PlayerFragment);
		assertPlaying("20002", true);
	}

	/** Without repeat the queue stops after its last song; shuffle off restores the order; a stream error skips the song. */
	@Test
	public void theQueueStopsAtItsEndUnshufflesAndSkipsAFailedStream() throws Exception {
		MainActivity activity = startMain();
		tab(activity, R.string.albums);
		preview(activity, "ليالي الصحراء");
		waitUntil("the album playing", () -> playing().isReallyPlaying());
		View player = screen(activity).getView();
		// Shuffle is switched on and straight off. The order must return to album order with the
		// current song still at index 0.
		player.findViewById(R.id.shuffle).performClick();
		player.findViewById(R.id.shuffle).performClick();
		assertEquals(Arrays.asList("10101", "10102", "10103", "10104"), ids(app.getPlayerService().getSongs()));
		assertEquals(0, app.getPlayerService().getCurrentPlayIndex());

		// A server-died error on the first stream must move playback to the next song.
		playing().invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		idle();
		assertPlaying("10102", false);
		player.findViewById(R.id.next).performClick();
		player.findViewById(R.id.next).performClick();
		idle();
		assertPlaying("10104", false);
		// After the last song ends without repeat, the service is IDLE, the time and progress are
		// reset and the notification is removed.
		idleFor(201000);
		assertEquals(PlayerService.State.IDLE, app.getPlayerService().getState());
		assertEquals("0:00", ((TextView) player.findViewById(R.id.total_time)).getText().toString());
		assertEquals(0, ((ProgressBar) activity.findViewById(R.id.player)).getProgress());
		assertNull(notification());
	}

	private static String title(MainActivity activity) {
		// The window title shows the song name and the artist on two lines.
		return ((TextView) activity.findViewById(R.id.window_title)).getText().toString();
	}

	private Notification notification() {
		// Returns null once the player's notification has been cancelled.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.player_notification);
	}

	private static List<String> ids(List<? extends PlaySong> songs) {
		List<String> ids = new ArrayList<String>();
		for (PlaySong song : songs) {
			ids.add(song.getId());
		}
		return ids;
	}

	private void preview(MainActivity activity, String name) throws Exception {
		waitUntil(name, () -> row(activity, name) != null);
		// The preview button sits inside the row, so no action bar has to be opened first.
		row(activity, name).findViewById(R.id.preview).performClick();
		idle();
	}

	private void assertPlaying(String songId, boolean highQuality) {
		// Both quality and song id have to match, because the expected URL comes from StreamProxy
		// for that pair.
		assertEquals(DataSource.toDataSource(StreamProxy.getInstance().getSongUrl(songId, highQuality)), playing().getDataSource());
		assertTrue(playing().isReallyPlaying());
	}

	/** The shadow of the player service's current media player. */
	private ShadowMediaPlayer playing() {
		try {
			// player is a private field of PlayerService. A reflective failure is rethrown
			// unchecked so that the helper can be used inside waitUntil lambdas.
			Field field = PlayerService.class.getDeclaredField("player");
			field.setAccessible(true);
			return shadowOf((MediaPlayer) field.get(app.getPlayerService()));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The decoder reports the whole stream buffered. */
	private static void buffered(MediaPlayer player) {
		try {
			// mOnBufferingUpdateListener is MediaPlayer's private field holding the listener that
			// the service registered. Calling it stands in for a real buffering report.
			Field field = MediaPlayer.class.getDeclaredField("mOnBufferingUpdateListener");
			field.setAccessible(true);
			((MediaPlayer.OnBufferingUpdateListener) field.get(player)).onBufferingUpdate(player, 100);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private void tab(MainActivity activity, int title) {
		TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
		// Every tab whose texts contain the title string is clicked, and then the looper is idled
		// once.
		for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
			View tab = tabs.getTabWidget().getChildTabViewAt(i);
			if (texts(tab).contains(activity.getString(title))) {
				tab.performClick();
			}
		}
		idle();
	}

	/** Waits for the row with that name, taps its icon and the action on the bar it shows. */
	private void act(MainActivity activity, String name, Action action) throws Exception {
		waitUntil(name, () -> row(activity, name) != null);
		View row = row(activity, name);
		row.findViewById(R.id.icon).performClick();
		idleFor(1000);
		// The search starts at the row's parent, which holds both the row and the action bar that
		// the tap showed.
		action((View) row.getParent(), action);
		idleFor(1000);
	}

	/** The shown row with that name, or null. */
	private static View row(MainActivity activity, String name) {
		for (View view : views(activity.findViewById(R.id.fragment_content), View.class)) {
			// Only list item views count, and the first one whose texts contain the name wins.
			if (view.getId() == R.id.list_view_item && texts(view).contains(name)) {
				return view;
			}
		}
		return null;
	}

	private static void action(View root, Action action) {
		for (TextView view : views(root, TextView.class)) {
			// Tags are compared by identity against the Action constant. The first match is
			// clicked, and a missing action fails the test.
			if (view.getTag() == action) {
				view.performClick();
				return;
			}
		}
		throw new AssertionError("No action " + action);
	}
}
