/*
 * Robolectric tests of the browsing screens, run against the shared MusicServer data, whose titles
 * they look for. They move through the app as a user does: menu entries, tabs, an icon tap that
 * opens a row's action bar followed by the action, touch drags for paging and pull-to-refresh, and
 * dialogs answered by their message. Most steps poll with waitUntil or idle for a fixed time,
 * because loads finish later on the looper. recreate() plays rotations, and the tests check that
 * dialogs and screens come back after it.
 */
package com.evmefen.etarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.entities.Action;
import com.evmefen.etarab.fragments.AlbumFragment;
import com.evmefen.etarab.fragments.AllSongsFragment;
import com.evmefen.etarab.fragments.ArtistFragment;
import com.evmefen.etarab.fragments.SongFragment;
import com.evmefen.etarab.server.MusicServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Top lists, album page, artist page and All songs, song page and my rating, search
 * and the artist directory, artists I follow, purchases.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends TestSupport {

	@Test
	public void topListsShowTabsPageOnScrollAndReloadOnPull() throws Exception {
		MainActivity activity = startMain();
		clickMenu(activity, MenuItem.TOP_DOWNLOADS);
		// Top downloads has these three tabs, in this order.
		assertEquals(Arrays.asList(app.getString(R.string.albums), app.getString(R.string.artists),
				app.getString(R.string.songs)), texts(tabs(activity).getTabWidget()));
		shows(activity, "مدينة النور");
		tab(activity, 1);
		shows(activity, "نور حسن");
		tab(activity, 2);
		shows(activity, "أمي");
		// The 28th song is on page 3.
		final ListView list = views(activity.findViewById(R.id.realcontent), ListView.class).get(0);
		// Each poll drags up once more and loads one more page, until the song from the last page
		// shows.
		waitUntil("the last page", new Callable<Boolean>() {
			public Boolean call() {
				drag(list, 250, 50);
				return texts(list).contains("الصياد");
			}
		});

		clickMenu(activity, MenuItem.RECENTLY_PLAYED_CLOUD);
		assertEquals(Arrays.asList(app.getString(R.string.songs)), texts(tabs(activity).getTabWidget()));
		shows(activity, "ليلة صيف");

		clickMenu(activity, MenuItem.RECENTLY_DOWNLOADED);
		tab(activity, 2);
		shows(activity, "وردة دمشق");
		// Someone downloads a song meanwhile.
		new URL(System.getProperty("etarab.server.url") + "DoIncrement.aspx?os=3&num=0&item=10304").openStream().close();
		final PullToRefreshListView pulled = views(activity.findViewById(R.id.realcontent), PullToRefreshListView.class).get(0);
		// The server call above raised one song's download count; a drag down from the top is the
		// pull that must reload the list and put that song first.
		drag(pulled, 10, 400);
		waitUntil("the reloaded list", new Callable<Boolean>() {
			public Boolean call() {
				List<String> texts = texts(pulled);
				return !texts.isEmpty() && texts.get(0).equals("الصياد");
			}
		});
	}

	@Test
	public void albumInfoShowsDetailsRatingsAndTracks() throws Exception {
		MainActivity activity = startMain();
		clickMenu(activity, MenuItem.TOP_DOWNLOADS);
		// The album's info page is reached from the album's row in the first tab.
		act(row(activity, "مدينة النور"), Action.INFO);
		shows(activity, "الشارع القديم");
		assertTrue(screen(activity) instanceof AlbumFragment);
		View screen = activity.findViewById(R.id.fragment_content);
		// The page shows the title, artist, date, track count, two rating texts and the track
		// names.
		assertTrue(texts(screen).containsAll(Arrays.asList("مدينة النور", "نور حسن", "11/02/12",
				Utils.formatStringWithColon(R.string.tracks, 4), ratings(44), ratings(77), "عيونك", "انتظرني")));
		// A delta of 0 asks for exactly four and a half stars.
		assertEquals(4.5f, ((RatingBar) screen.findViewById(R.id.album_rating_bar)
				.findViewById(R.id.inner_rating_bar)).getRating(), 0);
	}

	@Test
	public void artistPageListsItsAlbumsAndSinglesAndSortsAllSongs() throws Exception {
		MainActivity activity = openArtistPage();
		assertTrue(screen(activity) instanceof ArtistFragment);
		View screen = activity.findViewById(R.id.fragment_content);
		// The counts are built with Utils.formatStringWithColon, so the test checks 2 albums and 9
		// songs, not the layout of the text.
		assertTrue(texts(screen).containsAll(Arrays.asList(Utils.formatStringWithColon(R.string.albums, 2),
				Utils.formatStringWithColon(R.string.songs, 9), app.getString(R.string.singles), "ليالي الصحراء",
				"مدينة النور")));
		// This artist has no tracks on mixed CDs, so that heading is absent.
		assertFalse(texts(screen).contains(app.getString(R.string.tracks_in_mixed_cds)));

		// The order is chosen in the dialog that a rotation brought back, once the artist shows again.
		act(screen, Action.ALL_SONGS);
		activity = recreate();
		shows(activity, "إلى الأبد");
		// The sort dialog is taken as the latest dialog, read after the rotation.
		sort(R.string.by_title);
		assertTrue(screen(activity) instanceof AllSongsFragment);
		shows(activity, "الشارع القديم");
		ListView songs = (ListView) activity.findViewById(R.id.songs);
		// Sorted by title, these are the first two rows.
		assertEquals(Arrays.asList("إلى الأبد", "الشارع القديم"), Arrays.asList(name(songs, 0), name(songs, 1)));

		// The Menu key offers the seven orders; each reloads All songs in its order.
		sortMenu(activity, R.string.by_release_date);
		// Release date puts another pair first, and sorting by title again brings back the first
		// pair.
		assertEquals(Arrays.asList("ليالي الصحراء", "قمر فوق الكثبان"), Arrays.asList(name(songs, 0), name(songs, 1)));
		sortMenu(activity, R.string.by_title);
		assertEquals(Arrays.asList("إلى الأبد", "الشارع القديم"), Arrays.asList(name(songs, 0), name(songs, 1)));
	}

	@Test
	public void songPageSendsMyRatingAndKeepsIt() throws Exception {
		final MainActivity activity = startMain();
		clickMenu(activity, MenuItem.TOP_DOWNLOADS);
		act(row(activity, "مدينة النور"), Action.INFO);
		act(row(activity, "عيونك"), Action.INFO);
		// The rating count of 15 shows that the song page has loaded.
		shows(activity, ratings(15));
		assertTrue(screen(activity) instanceof SongFragment);
		assertTrue(texts(activity.findViewById(R.id.fragment_content)).containsAll(Arrays.asList("عيونك", "مدينة النور",
				"نور حسن", "11/02/12", app.getString(R.string.my_rating),
				Utils.formatStringWithColon(R.string.play_count, 0))));

		// The fourth of five stars.
		RatingBar myRating = (RatingBar) activity.findViewById(R.id.my_rating);
		tap(myRating, myRating.getWidth() * 3 / 4, myRating.getHeight() / 2);
		shows(activity, ratings(16));
		// The server's count rose from 15 by exactly one.
		assertEquals(1, MusicServer.get().getRatingCount("10202") - 15);
		// The rating is also kept locally, in the song's play info.
		assertEquals(4, OpenHelperManager.getHelper(app, DatabaseHelper.class).getSongDao().getPlayInfo("10202").getRating());
		// getHelper is paired with releaseHelper, because OpenHelperManager counts its users.
		OpenHelperManager.releaseHelper();
		assertEquals(4, myRating.getProgress());
		// Once rated, the bar becomes an indicator and takes no more taps.
		assertTrue(myRating.isIndicator());
	}

	@Test
	public void searchFindsChosenTypesViewsAllAndListsArtistsByLetter() throws Exception {
		MainActivity activity = startMain();
		clickMenu(activity, MenuItem.SEARCH_CLOUD);
		((CheckBox) activity.findViewById(R.id.albums)).performClick();
		((CheckBox) activity.findViewById(R.id.artists)).performClick();
		// The two clicks above untick albums and artists, which leaves songs only.
		EditText query = (EditText) activity.findViewById(R.id.query);
		query.setText("ل");
		// The search is started through the keyboard action, as the IME would start it.
		query.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		idleFor(1000);
		assertEquals(Arrays.asList(app.getString(R.string.songs), app.getString(R.string.view_all)),
				texts(tabs(activity).getTabWidget()));
		// 19 songs match, the first 10 without view all.
		final ListView list = views(activity.findViewById(R.id.realcontent), ListView.class).get(0);
		waitUntil("the first page only", new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 10;
			}
		});
		// Ticking view all lets the list keep paging; each poll drags up for the next page until
		// all 19 rows are in.
		activity.findViewById(R.id.checkbox).performClick();
		waitUntil("all songs", new Callable<Boolean>() {
			public Boolean call() {
				drag(list, 250, 50);
				return list.getCount() == 19;
			}
		});

		// Back leads to the screen that holds the letters table.
		activity.onBackPressed();
		idleFor(1000);
		// The phone is set to Turkish, whose case rules have a dotless i.
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			// Letters are found by their text, and only the matching letter is tapped.
			for (TextView letter : views(activity.findViewById(R.id.letters_table), TextView.class)) {
				if (letter.getText().toString().equals("ن")) {
					letter.performClick();
				}
			}
			idleFor(1000);
			shows(activity, "نور حسن");
			assertEquals(Arrays.asList(app.getString(R.string.artists)), texts(tabs(activity).getTabWidget()));
			final ListView artists = views(activity.findViewById(R.id.realcontent), ListView.class).get(0);
			// Exactly one artist is listed for the letter.
			waitUntil("one artist", new Callable<Boolean>() {
				public Boolean call() {
					return artists.getCount() == 1;
				}
			});
		} finally {
			// The default locale is restored whatever happens, since it is global to the test JVM.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void followedArtistsShowTheirItemsAndTheMenuCountsThem() throws Exception {
		MainActivity activity = openArtistPage();
		View screen = activity.findViewById(R.id.fragment_content);
		act(screen, Action.Follow_Artist);
		// Following needs an account, so while signed out the app asks the user to register, and
		// no is answered.
		assertEquals(app.getString(R.string.require_registration), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		signIn();
		// The action bar is still open, so the Follow action is tapped directly.
		screen.findViewById(R.id.action_bar).findViewWithTag(Action.Follow_Artist).performClick();
		// A rotation brings back the question and then the result.
		waitUntil("the question", () -> dialog() != null);
		// Each dialog is read only after a recreate, so both must survive rotation.
		activity = recreate();
		answer(app.getString(R.string.resume_follow));
		waitUntil("the result", () -> dialog() != null);
		activity = recreate();
		answer(app.getString(R.string.follow_success));

		activity.findViewById(R.id.toggle_menu).performClick();
		idleFor(1000);
		final ListView menu = (ListView) activity.findViewById(R.id.menu).findViewById(R.id.list);
		// Selecting the Follow row scrolls it into view, so its child view exists.
		menu.setSelection(MenuItem.Follow.ordinal());
		idle();
		waitUntil("the follow count", new Callable<Boolean>() {
			public Boolean call() {
				// Child views count from the first visible row, hence the subtraction.
				View row = menu.getChildAt(MenuItem.Follow.ordinal() - menu.getFirstVisiblePosition());
				return ((TextView) row.findViewById(R.id.count)).getText().toString().equals("1");
			}
		});

		clickMenu(activity, MenuItem.Follow);
		shows(activity, "ليالي الصحراء");
		assertTrue(texts(activity.findViewById(R.id.fragment_content)).contains("مدينة النور"));
		tab(activity, 1);
		// From the second tab, the artist's page is opened again to unfollow.
		act(row(activity, "ليالي الصحراء"), Action.SHOW_ARTIST);
		shows(activity, "مدينة النور");
		act(activity.findViewById(R.id.fragment_content), Action.Follow_Artist);
		// The stop question and its success message are both answered.
		answer(app.getString(R.string.stop_follow));
		answer(app.getString(R.string.unfollow_success));
		// The list is kept from the last visit until it is pulled.
		clickMenu(activity, MenuItem.Follow);
		shows(activity, "ليالي الصحراء");
		drag(views(activity.findViewById(R.id.realcontent), PullToRefreshListView.class).get(0), 10, 400);
		// Only the pull reloads the list, and it finds nothing followed.
		shows(activity, app.getString(R.string.no_match_found));
	}

	@Test
	public void purchasesListTheAccountsDownloads() throws Exception {
		MainActivity activity = startMain();
		signIn();
		// The account is marked as having paid for song 20001, so the download goes ahead after a
		// single question.
		MusicServer.get().setPaid("listener@example.com", "song", "20001");
		tab(activity, 2);
		act(row(activity, "ليلة صيف"), Action.DOWNLOAD);
		// The question names the song and its artist.
		answer("ليلة صيف - كريم صالح");
		waitUntil("the download", new Callable<Boolean>() {
			public Boolean call() {
				// Polling the server's count shows that the download really happened.
				return MusicServer.get().getDownloadCount("20001") == 29;
			}
		});

		clickMenu(activity, MenuItem.REMEMBER_DOWNLOADS);
		assertEquals(Arrays.asList(app.getString(R.string.albums), app.getString(R.string.singles)),
				texts(tabs(activity).getTabWidget()));
		// The albums tab is empty; the single is on the second tab.
		shows(activity, app.getString(R.string.no_match_found));
		tab(activity, 1);
		shows(activity, "ليلة صيف");
	}

	/** Registers and signs in through the app's account calls. */
	private void signIn() throws Exception {
		// register, then login, each waited for, since both answer asynchronously.
		Cloud.INSTANCE.register("listener@example.com", "secret");
		waitUntil("the account", new Callable<Boolean>() {
			public Boolean call() {
				return MusicServer.get().checkPassword("listener@example.com", "secret");
			}
		});
		Cloud.INSTANCE.login("listener@example.com", "secret");
		waitUntil("the sign-in", new Callable<Boolean>() {
			public Boolean call() {
				return Cloud.INSTANCE.isLoggedIn();
			}
		});
	}

	/** Starts the app and opens the artist page from the artists tab of Top downloads. */
	private MainActivity openArtistPage() throws Exception {
		MainActivity activity = startMain();
		clickMenu(activity, MenuItem.TOP_DOWNLOADS);
		tab(activity, 1);
		act(row(activity, "نور حسن"), Action.INFO);
		shows(activity, "إلى الأبد");
		return activity;
	}

	private static String ratings(int count) {
		// Builds the text the rating line shows: average_of, the count, then ratings, joined by
		// single spaces.
		return UserApplication.getInstance().getString(R.string.average_of) + " " + count + " "
				+ UserApplication.getInstance().getString(R.string.ratings);
	}

	private static TabHost tabs(MainActivity activity) {
		return (TabHost) activity.findViewById(android.R.id.tabhost);
	}

	private void tab(MainActivity activity, int index) {
		// Tabs are switched by clicking their indicator, as a user would.
		tabs(activity).getTabWidget().getChildTabViewAt(index).performClick();
		idle();
	}

	private void shows(final MainActivity activity, final String text) throws Exception {
		waitUntil(text, new Callable<Boolean>() {
			public Boolean call() {
				// Only the fragment area is searched, so the menu's texts do not count.
				return texts(activity.findViewById(R.id.fragment_content)).contains(text);
			}
		});
	}

	/** The shown row whose name is the text. */
	private View row(MainActivity activity, String text) throws Exception {
		shows(activity, text);
		for (TextView view : views(activity.findViewById(R.id.fragment_content), TextView.class)) {
			if (view.getId() == R.id.name && view.getText().toString().equals(text)) {
				// The name sits three levels below the row that holds the icon and the action bar,
				// and act needs that row.
				return (View) view.getParent().getParent().getParent();
			}
		}
		throw new AssertionError("No row " + text);
	}

	private static String name(ListView list, int position) {
		// position is a child index, so only visible rows can be read.
		return ((TextView) list.getChildAt(position).findViewById(R.id.name)).getText().toString();
	}

	/** Taps the icon, which shows the action bar under it, then the action. */
	private void act(View parent, Action action) {
		parent.findViewById(R.id.icon).performClick();
		idleFor(1000);
		// Actions are found by tag, which is the Action constant.
		parent.findViewById(R.id.action_bar).findViewWithTag(action).performClick();
		idleFor(1000);
	}

	/** Taps the order in the artist's sort dialog. */
	private void sort(int order) {
		// Every TextView in the dialog's window is checked, so the option is matched by its text.
		for (TextView button : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class)) {
			if (button.getText().toString().equals(app.getString(order))) {
				button.performClick();
			}
		}
		idleFor(1000);
	}

	/** Presses the Menu key and chooses the order from the options menu. */
	private void sortMenu(MainActivity activity, int order) {
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// A key down and a key up make a full press, which opens the options menu.
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		idle();
		Menu menu = shadowOf(activity).getOptionsMenu();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		// The seven orders must appear in exactly this order.
		assertEquals(Arrays.asList(app.getString(R.string.by_title), app.getString(R.string.by_release_date),
				app.getString(R.string.by_play), app.getString(R.string.by_heard), app.getString(R.string.by_rate),
				app.getString(R.string.by_hot), app.getString(R.string.by_downloaded)), titles);
		// The chosen order is run through its item id, as a menu tap would run it.
		menu.performIdentifierAction(menu.getItem(titles.indexOf(app.getString(order))).getItemId(), 0);
		idleFor(1000);
	}

	/** Waits for the dialog with the message and taps its positive button. */
	private void answer(final String message) throws Exception {
		waitUntil(message, new Callable<Boolean>() {
			public Boolean call() {
				// A dialog with another message is not enough; the wait goes on until this one
				// shows.
				return dialog() != null && message.equals(shadowOf(dialog()).getMessage().toString());
			}
		});
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void drag(View view, int fromY, int toY) {
		int x = view.getWidth() / 2;
		// Down at fromY, a move to toY at 100 ms and up at 1000 ms; going from 250 to 50 pushes
		// the list up to page it, and going from 10 to 400 pulls it down.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, x, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, toY, 0));
	}

	private static void tap(View view, int x, int y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down and an up at one point, 100 ms apart, read as a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, y, 0));
	}
}
