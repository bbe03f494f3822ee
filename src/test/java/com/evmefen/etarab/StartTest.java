/*
 * Tests the first screen and app-wide controls. The start screen must be the browse screen with
 * its Arabic title, the menu button must slide the content and list one row per MenuItem, and back
 * at the root must ask before exiting. It also checks that the language row switches to English
 * and that with no network the start screen becomes a message screen. Network state is set through
 * the shadow ConnectivityManager before or after startMain.
 */
package com.evmefen.etarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.widget.ListView;
import android.widget.TextView;

import com.evmefen.etarab.fragments.BrowseFragment;
import com.evmefen.etarab.fragments.MessageFragment;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Start screen and menu, exit, language, offline and registration messages. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestSupport {

	@Test
	public void startsOnJustArrivedAndOpensTheMenu() throws Exception {
		final MainActivity activity = startMain();
		assertTrue(screen(activity) instanceof BrowseFragment);
		waitUntil("the featured items", new Callable<Boolean>() {
			public Boolean call() {
				// The featured items load in the background, so the test polls until a known
				// single's name is shown.
				return texts(activity.findViewById(R.id.fragment_content)).contains("ليلة صيف");
			}
		});
		assertEquals("وصل حديثاً", ((TextView) activity.findViewById(R.id.window_title)).getText().toString());

		activity.findViewById(R.id.toggle_menu).performClick();
		idleFor(1000);
		// Opening the menu moves the content's left edge to the right, the same sign clickMenu
		// uses.
		assertTrue(activity.findViewById(R.id.content).getLeft() > 0);
		ListView menu = (ListView) activity.findViewById(R.id.menu).findViewById(R.id.list);
		// There is one row per MenuItem constant, which is why clickMenu can click a row by its
		// ordinal.
		assertEquals(MenuItem.values().length, menu.getAdapter().getCount());
		assertTrue(texts(menu).contains("سحابة الموسيقى"));
	}

	@Test
	public void backAtTheRootAsksBeforeExiting() {
		MainActivity activity = startMain();
		activity.onBackPressed();
		idle();
		// A rotation brings the question back.
		activity = recreate();
		assertEquals(app.getString(R.string.confirm_exit), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button confirms the exit and finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theLanguagesRowSwitchesMenuAndTitle() {
		MainActivity activity = startMain();
		clickMenu(activity, MenuItem.LANGUAGE);
		// One click of the language row switches from the Arabic default, as seen in the first
		// test, to English.
		assertTrue(app.isEnglish());
		assertEquals("en", Preferences.getLanguage());
		assertTrue(texts(activity.findViewById(R.id.menu)).contains("Music Cloud"));
		assertEquals("Just Arrived", ((TextView) activity.findViewById(R.id.window_title)).getText().toString());
	}

	@Test
	public void offlineShowsNoInternetAndRegistrationRowsAskToSignIn() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app offline before it starts.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainActivity activity = startMain();
		assertTrue(screen(activity) instanceof MessageFragment);
		assertTrue(texts(activity.findViewById(R.id.fragment_content)).contains(app.getString(R.string.no_internet)));

		// Wi-Fi comes back after start. With no one signed in, the registration row then shows the
		// sign-in request instead of a browse screen.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		clickMenu(activity, MenuItem.REMEMBER_DOWNLOADS);
		assertTrue(texts(activity.findViewById(R.id.fragment_content)).contains(app.getString(R.string.require_registration)));
		assertFalse(screen(activity) instanceof BrowseFragment);
	}
}
