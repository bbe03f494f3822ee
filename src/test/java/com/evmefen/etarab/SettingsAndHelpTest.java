/*
 * Tests the screens the side menu opens for music quality, the others page, help and about. The
 * quality checks read the file path the music server replacement records for the next download;
 * "_LowBPS" marks the low-quality file. signInAndPay sets up a signed-in account that has paid for
 * song 20001, and waitForMusicRequest polls for the expected path. The help rows are checked by
 * the URL their WebView last loaded, built from system properties.
 */
package com.evmefen.etarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.db.SongDao;
import com.evmefen.etarab.entities.ItemType;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.server.MusicServer;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Music quality, others, help pages and about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndHelpTest extends TestSupport {

	/**
	 * One address is shared by register and setPaid, so the paid song belongs to the signed-in
	 * account.
	 */
	private static final String EMAIL = "listener@example.com";

	/**
	 * Download subscribes to the cloud once, when the enum is made, and TestSupport clears the
	 * cloud's handlers before each test: its handlers are given back.
	 */
	@Test
	public void lowQualityMakesTheNextDownloadAskForTheLowFile() throws Exception {
		MainActivity activity = startMain();
		clickMenu(activity, MenuItem.MUSIC_QUALITY);
		// High quality is the default before any choice is made.
		assertTrue(((RadioButton) activity.findViewById(R.id.high_quality)).isChecked());
		activity.findViewById(R.id.low_quality).performClick();
		assertFalse(Preferences.isHighQualityMusic());

		signInAndPay();
		Download.INSTANCE.download(ItemType.SONG, "20001", false);
		// Low quality requests the song's file name with "_LowBPS" appended.
		waitForMusicRequest("/music/20/20001_LowBPS.mp3");
	}

	@Test
	public void aLowQualityCopyIsFetchedAgainWhenHighQualityIsWanted() throws Exception {
		// The preference is set directly, with no screen, and no activity is started in this test.
		Preferences.setHighQualityMusic(false);
		signInAndPay();
		Download.INSTANCE.download(ItemType.SONG, "20001", false);
		final SongDao songs = OpenHelperManager.getHelper(app, DatabaseHelper.class).getSongDao();
		waitUntil("the low-quality copy", new Callable<Boolean>() {
			public Boolean call() {
				Song song = songs.queryForId("20001");
				// The stored flag tells the low-quality copy is in the library, so a second
				// download has something to replace.
				return song != null && song.isDownloaded();
			}
		});
		// This matches the getHelper above so OpenHelperManager's count goes back down.
		OpenHelperManager.releaseHelper();

		Preferences.setHighQualityMusic(true);
		Download.INSTANCE.download(ItemType.SONG, "20001", false);
		// A request for the plain path shows the stored low-quality copy did not satisfy the
		// high-quality wish.
		waitForMusicRequest("/music/20/20001.mp3");
	}

	@Test
	public void othersBoxesChangeThePreferencesTellAFriendSharesAndTheCaptionNamesTheUser() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected mobile network keeps the app online until airplane mode is enforced below.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// The account exists but is not signed in; the sign-in happens through the form.
		register(EMAIL, "secret", false);
		final MainActivity activity = startMain();
		clickMenu(activity, MenuItem.SIGN_IN);
		((EditText) activity.findViewById(R.id.email)).setText(EMAIL);
		((EditText) activity.findViewById(R.id.password)).setText("secret");
		activity.findViewById(R.id.sign_in_out).performClick();
		// A finished sign-in shows a dialog, and its appearance is the signal to go on.
		waitUntil("the sign-in", new Callable<Boolean>() {
			public Boolean call() {
				return dialog() != null;
			}
		});

		clickMenu(activity, MenuItem.OTHERS);
		assertEquals(app.getString(R.string.signed_in) + " " + EMAIL,
				((TextView) activity.findViewById(R.id.caption)).getText().toString());
		activity.findViewById(R.id.share_facebook).performClick();
		// The box starts checked here, so one click turns sharing off.
		assertFalse(Preferences.isShareFacebook());
		assertTrue(app.isOnline());
		activity.findViewById(R.id.share_airplane).performClick();
		assertTrue(Preferences.isEnforceAirplane());
		// Enforcing airplane mode makes isOnline false even though the mobile network stays
		// connected.
		assertFalse(app.isOnline());

		activity.findViewById(R.id.share_friends).performClick();
		idle();
		assertNotNull(dialog().findViewById(R.id.sms));
		// The tell-a-friend dialog offers SMS and hides the "other" row.
		assertEquals(View.GONE, dialog().findViewById(R.id.other).getVisibility());

		clickMenu(activity, MenuItem.CUSTOMER_SERVICE);
		// Airplane mode is still on, so customer service shows the no-internet message instead of
		// its page.
		assertTrue(texts(activity.findViewById(R.id.fragment_content)).contains(app.getString(R.string.no_internet)));
	}

	@Test
	public void helpRowsOpenTheirPagesAndAboutShowsTheVersion() {
		MainActivity activity = startMain();
		// The store's base URL comes from a system property, and each help page adds its own path.
		String store = System.getProperty("etarab.musicstore.url");
		clickMenu(activity, MenuItem.CUSTOMER_SERVICE);
		assertEquals(store + "iphone2/customer.aspx", loadedUrl(activity));
		clickMenu(activity, MenuItem.PRIVACY_POLICY);
		assertEquals(System.getProperty("etarab.publisher.url") + "PrivacyPolicy.html", loadedUrl(activity));
		clickMenu(activity, MenuItem.TERMS_AND_CONDITIONS);
		assertEquals(store + "iphone2/TermsAndConditions.aspx", loadedUrl(activity));

		clickMenu(activity, MenuItem.ABOUT);
		assertEquals(String.format(app.getString(R.string.copyright), "6.0"),
				((TextView) activity.findViewById(R.id.copyright_text)).getText().toString());
	}

	private static String loadedUrl(MainActivity activity) {
		// Reads the first visible WebView under the current screen's view.
		return shadowOf(views(screen(activity).getView(), WebView.class).get(0)).getLastLoadedUrl();
	}

	private void signInAndPay() throws Exception {
		register(EMAIL, "secret", true);
		MusicServer.get().setPaid(EMAIL, "song", "20001");
	}

	private void waitForMusicRequest(final String path) throws Exception {
		waitUntil(path, new Callable<Boolean>() {
			public Boolean call() {
				// The server records each music file path it is asked for.
				return MusicServer.get().getMusicRequests().contains(path);
			}
		});
	}
}
