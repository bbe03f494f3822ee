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
import android.widget.TextView;

import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.db.PlaylistDao;
import com.evmefen.etarab.db.SongDao;
import com.evmefen.etarab.entities.Action;
import com.evmefen.etarab.entities.Album;
import com.evmefen.etarab.entities.Artist;
import com.evmefen.etarab.entities.Playlist;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.fragments.PlayerFragment;
import com.evmefen.etarab.fragments.PlaylistsFragment;
import com.evmefen.etarab.fragments.SinglePlaylistFragment;
import com.evmefen.etarab.services.PlayerService;
import com.evmefen.etarab.views.ActionBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** J19 local playlists, J20 cloud playlists, J21 add to playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest extends TestSupport {

	private static final String DEFAULT = "الافتراضي";

	private PlaylistDao playlists;

	@Before
	public void openDatabase() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
		playlists = OpenHelperManager.getHelper(app, DatabaseHelper.class).getPlaylistDao();
	}

	@Test
	public void aLocalPlaylistIsCreatedMadeDefaultReorderedPlayedAndDeleted() throws Exception {
		// The library holds three downloaded songs of one album, in the seeded default playlist.
		SongDao songs = OpenHelperManager.getHelper(app, DatabaseHelper.class).getSongDao();
		List<Song> library = new ArrayList<Song>();
		for (String[] each : new String[][] {{"10101", "ليالي الصحراء", "4:12"}, {"10102", "قمر فوق الكثبان", "3:48"},
				{"10103", "القافلة", "5:01"}}) {
			library.add(downloadedSong(each[0], each[1], each[2]));
			songs.createOrUpdate(library.get(library.size() - 1));
		}
		playlists.addSongs(playlists.getDefaultLocalPlaylist().getId(), library);

		MainActivity activity = startMain();
		clickMenu(activity, MenuItem.PLAYLISTS);
		assertTrue(screen(activity) instanceof PlaylistsFragment);
		ListView list = (ListView) screen(activity).getView().findViewById(android.R.id.list);
		assertTrue(texts(list).contains("3 " + app.getString(R.string.songs) + " - 1 " + app.getString(R.string.artists)));

		screen(activity).getView().findViewById(R.id.create_playlist).performClick();
		idle();
		views(dialog().getWindow().getDecorView(), EditText.class).get(0).setText("رحلة");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList(true, false), defaults(list, "رحلة", DEFAULT));
		assertEquals("رحلة", playlists.getDefaultLocalPlaylist().getName());

		row(list, DEFAULT).findViewById(R.id.is_default).performClick();
		idle();
		assertEquals(Arrays.asList(false, true), defaults(list, "رحلة", DEFAULT));
		assertEquals(DEFAULT, playlists.getDefaultLocalPlaylist().getName());

		action(row(list, DEFAULT), Action.INFO);
		assertTrue(screen(activity) instanceof SinglePlaylistFragment);
		DragSortListView songList = (DragSortListView) screen(activity).getView().findViewById(android.R.id.list);
		assertEquals(DEFAULT, ((TextView) songList.findViewById(R.id.name)).getText().toString());
		drag(songList, 0, 2);
		assertEquals(Arrays.asList("10102", "10103", "10101"), songIds(DEFAULT));

		songRow(songList, 1).findViewById(R.id.icon).performClick();
		action(songRow(songList, 1), Action.DELETE);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("10102", "10101"), songIds(DEFAULT));

		songList.findViewById(R.id.play_playlist).performClick();
		idle();
		assertTrue(screen(activity) instanceof PlayerFragment);
		PlayerService<?> player = service(PlayerService.class, null).get();
		assertEquals("10102", player.getSong(0).getId());
		assertEquals("10101", player.getSong(1).getId());

		clickMenu(activity, MenuItem.PLAYLISTS);
		list = (ListView) screen(activity).getView().findViewById(android.R.id.list);
		assertTrue(texts(row(list, DEFAULT)).contains("2 " + app.getString(R.string.songs) + " - 1 " + app.getString(R.string.artists)));
		action(row(list, "رحلة"), Action.DELETE);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(texts(list).contains("رحلة"));
		assertEquals(1, playlists.getLocalPlaylists().size());

		// The default one cannot be deleted.
		action(row(list, DEFAULT), Action.DELETE);
		assertEquals(app.getString(R.string.cannot_delete_current_playlist), shadowOf(dialog()).getMessage().toString());
	}

	private Song downloadedSong(String id, String name, String time) {
		Artist artist = new Artist();
		artist.setId("1");
		artist.setArabicName("نور حسن");
		Album album = new Album();
		album.setId("101");
		album.setArabicName("ليالي الصحراء");
		album.setArtist(artist);
		Song song = new Song();
		song.setId(id);
		song.setArabicName(name);
		song.setTime(time);
		song.setArtist(artist);
		song.setAlbum(album);
		song.setDownloaded(true);
		return song;
	}

	private List<String> songIds(String playlistName) {
		List<String> ids = new ArrayList<String>();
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
			checked.add(((RadioButton) row(list, name).findViewById(R.id.is_default)).isChecked());
		}
		return checked;
	}

	/** The shown row whose name is the given one. */
	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView rowName = (TextView) list.getChildAt(i).findViewById(R.id.name);
			if (rowName != null && rowName.getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("No row " + name);
	}

	private static View songRow(ListView list, int position) {
		return list.getChildAt(list.getHeaderViewsCount() + position - list.getFirstVisiblePosition());
	}

	/** Opens the row's action bar as a tap on the row does and taps the action. */
	private void action(View row, Action action) {
		ActionBar bar = (ActionBar) row.findViewById(R.id.action_bar);
		if (bar.getVisibility() != View.VISIBLE) {
			row.performClick();
			idle();
		}
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (bar.getChildAt(i).getTag() == action) {
				bar.getChildAt(i).findViewById(R.id.action).performClick();
			}
		}
		idleFor(1000);
	}

	/** Drags the song at one position by its handle and lets it go over the song at another. */
	private void drag(DragSortListView list, int from, int to) {
		View handle = songRow(list, from).findViewById(R.id.drag);
		Rect start = new Rect(0, 0, handle.getWidth(), handle.getHeight());
		list.offsetDescendantRectToMyCoords(handle, start);
		View target = songRow(list, to);
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, start.centerX(), start.centerY(), 0));
		float y = target.getTop() + target.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, start.centerX(), y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, start.centerX(), y, 0));
		idle();
	}
}
