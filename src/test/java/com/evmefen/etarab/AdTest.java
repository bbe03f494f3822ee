/*
 * Robolectric tests of the ad for a paid download. openAd walks from a song's Download action
 * through the payment page to PlayAdFragment, and the form posts gender and birth date to
 * MusicServer. video plays the surface's part so that VideoView starts, and then the test clock
 * decides between skipping and waiting for the end. ShadowMediaPlayer's info provider sets how
 * long the video lasts, and downloaded checks the local song table for the result.
 */
package com.evmefen.etarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.entities.Action;
import com.evmefen.etarab.entities.ItemType;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.fragments.BrowseFragment;
import com.evmefen.etarab.fragments.PlayAdFragment;
import com.evmefen.etarab.fragments.SubscriptionFragment;
import com.evmefen.etarab.server.MusicServer;
import com.evmefen.etarab.views.ActionBar;
import com.evmefen.etarab.views.VideoView;
import com.google.ads.AdView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The ad banner and the video ad of the payment page. */
@RunWith(RobolectricTestRunner.class)
public class AdTest extends TestSupport {

	private MainActivity activity;

	@Before
	public void signIn() throws Exception {
		// Every test starts signed in, with the first subscription check done.
		activity = startMain();
		List<Object> checks = new ArrayList<Object>();
		Cloud.INSTANCE.subscribe(RequestType.HAS_SUBSCRIPTION, new Handler() {
			public void handleMessage(Message msg) {
				checks.add(msg.obj);
			}
		});
		register("fan@example.com", "secret1", true);
		// The wait ends once the subscription check from the sign-in has answered, so no test
		// races it.
		waitUntil("the subscription check", () -> !checks.isEmpty());
	}

	@Test
	public void anUnpaidDownloadPlaysTheAdAfterTheFormAndSkipGoesOnWithTheDownload() throws Exception {
		// Every video reports 30000 ms here, long enough to reach the skip button.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		AdView banner = (AdView) activity.findViewById(R.id.adView);
		// The banner has asked for an ad and shows until the ad screen takes over.
		assertNotNull(banner.getLastRequest());
		assertEquals(View.VISIBLE, banner.getVisibility());
		String id = openAd();
		// The ad comes back with its form when the activity is recreated, as turning to landscape does.
		activity = recreate();
		banner = (AdView) activity.findViewById(R.id.adView);
		assertTrue(screen(activity) instanceof PlayAdFragment);
		View screen = screen(activity).getView();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.update).getVisibility());
		assertEquals(View.GONE, banner.getVisibility());
		// The ad screen hides the banner and holds landscape, with the update form shown first.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		((RadioButton) screen.findViewById(R.id.female)).setChecked(true);
		((DatePicker) screen.findViewById(R.id.date)).updateDate(1990, 2, 7);
		// DatePicker months count from 0, so the month 2 set above reaches the server as 3, in
		// 1990-3-7.
		screen.findViewById(R.id.submit).performClick();
		video(screen);
		assertEquals("F", MusicServer.get().getGender("fan@example.com"));
		assertEquals("1990-3-7", MusicServer.get().getDob("fan@example.com"));
		// After the submit and the video's start, the form is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.update).getVisibility());

		// Nine seconds in, the skip button is still hidden and the tips show; two seconds later
		// the button is there.
		idleFor(9000);
		assertEquals(View.GONE, screen.findViewById(R.id.skip).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tips).getVisibility());
		idleFor(2000);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.skip).getVisibility());
		screen.findViewById(R.id.skip).performClick();
		// Skipping returns to browsing, brings the banner back, restores portrait and lets the
		// download go on.
		idle();
		assertTrue(screen(activity) instanceof BrowseFragment);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		waitUntil("the download", () -> downloaded(id));
	}

	@Test
	public void cancelOnTheFormDownloadsNothingAndAShortAdAfterTheFormWithNoGenderChosenGoesOnWithTheDownload() throws Exception {
		// A 5000 ms video ends before the skip button would appear.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		String id = openAd();
		screen(activity).getView().findViewById(R.id.cancel).performClick();
		idle();
		assertTrue(screen(activity) instanceof BrowseFragment);

		// The form comes again, and with no gender chosen it sends male.
		openAd();
		// Cancel left no download behind.
		assertFalse(downloaded(id));
		View screen = screen(activity).getView();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.update).getVisibility());
		screen.findViewById(R.id.submit).performClick();
		video(screen);
		assertEquals("M", MusicServer.get().getGender("fan@example.com"));
		// Six seconds cover the five-second video, whose end alone returns to browsing.
		idleFor(6000);
		assertTrue(screen(activity) instanceof BrowseFragment);
		waitUntil("the download", () -> downloaded(id));
	}

	private boolean downloaded(String id) {
		// The song is looked up by id in the local database, and a missing row counts as not
		// downloaded.
		Song song = OpenHelperManager.getHelper(app, DatabaseHelper.class).getSongDao().queryForId(id);
		return song != null && song.isDownloaded();
	}

	/** Taps Download on the first single of the start screen, says yes, and follows the page to the ad. */
	private String openAd() throws Exception {
		TabHost tabs = (TabHost) screen(activity).getView().findViewById(android.R.id.tabhost);
		// The song tab is chosen by its tag, which is the ItemType name.
		tabs.setCurrentTabByTag(ItemType.SONG.name());
		idle();
		ListView list = views(screen(activity).getView().findViewById(R.id.realcontent), ListView.class).get(0);
		// The rows and their action bars appear later, so the wait covers both.
		waitUntil("the singles", () -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.action_bar) != null);
		ActionBar bar = (ActionBar) list.getChildAt(0).findViewById(R.id.action_bar);
		// Tapping the icon opens the row's action bar.
		list.getChildAt(0).findViewById(R.id.icon).performClick();
		idle();
		for (int i = 0; i < bar.getChildCount(); i++) {
			// Actions are found by their tag, and only the Download one is tapped.
			if (bar.getChildAt(i).getTag() == Action.DOWNLOAD) {
				bar.getChildAt(i).findViewById(R.id.action).performClick();
			}
		}
		idleFor(1000);
		// The question comes back after a rotation.
		activity = recreate();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the payment page", () -> screen(activity) instanceof SubscriptionFragment
				&& !views(screen(activity).getView(), WebView.class).isEmpty());
		// The WebView follows the page's link into the ad; the test's own request reads the page.
		WebView page = views(screen(activity).getView(), WebView.class).get(0);
		String url = shadowOf(page).getLastLoadedUrl();
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(read(url));
		assertTrue(link.find());
		// The same page asked without ads=true has no link into the ad.
		assertTrue(url.endsWith("&ads=true"));
		assertFalse(read(url.substring(0, url.length() - "&ads=true".length())).contains("GetAd"));
		// Starting that page in the client is what the WebView would do on the link, and it opens
		// the ad.
		shadowOf(page).getWebViewClient().onPageStarted(page, link.group(1), null);
		idle();
		assertTrue(screen(activity) instanceof PlayAdFragment);
		// The bar was taken before the rotation and still holds the song.
		return ((Song) bar.getTag(R.id.item)).getId();
	}

	private static String read(String url) throws Exception {
		// The \A delimiter makes the whole body a single token.
		return new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
	}

	/** Waits for the form's reply and plays the device's part: the video's surface is created. */
	private void video(View screen) throws Exception {
		ViewGroup ad = (ViewGroup) screen.findViewById(R.id.ad);
		// The VideoView is added to the ad container only after the form's reply.
		waitUntil("the video", () -> ad.getChildCount() > 0);
		VideoView video = (VideoView) ad.getChildAt(0);
		// Each registered callback gets surfaceCreated, since VideoView creates and prepares its
		// player only there.
		for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(shadowOf(video).getFakeSurfaceHolder());
		}
		idle();
	}
}
