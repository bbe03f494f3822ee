/*
 * Opens artist 1 in MainActivity and runs seven rounds, one for each sort choice. Each round opens
 * All Songs from the artist's action bar, picks that choice in the dialog and records the sort
 * argument given to the resulting AllSongsFragment. Each round waits for the artist to load and
 * goes back afterwards. The recorded keys must match the server sort keys in button order.
 */
package com.evmefen.etarab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import com.evmefen.etarab.MainActivity;
import com.evmefen.etarab.R;
import com.evmefen.etarab.TestSupport;
import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.entities.Action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ArtistFragmentTest extends TestSupport {

	@Test
	public void sortButtonsOpenAllSongsWithTheServerSortKeys() throws Exception {
		final MainActivity activity = startMain();
		UserApplication.getInstance().showFragment(ArtistFragment.create("1"), R.string.artist, true);
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < 7; i++) {
			// The wait runs in every round because the artist screen is shown again after each
			// back press.
			waitUntil("the artist", new Callable<Boolean>() {
				public Boolean call() {
					View progress = activity.findViewById(R.id.loading_progress);
					return progress != null && progress.getVisibility() == View.GONE;
				}
			});
			View screen = activity.findViewById(R.id.fragment_content);
			screen.findViewById(R.id.icon).performClick();
			idleFor(1000);
			screen.findViewById(R.id.action_bar).findViewWithTag(Action.ALL_SONGS).performClick();
			idleFor(1000);
			// The buttons are collected from the latest dialog's view tree in layout order, so
			// index i matches titles[i] and the i-th expected key.
			List<Button> buttons = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class);
			assertEquals(7, buttons.size());
			int[] titles = {R.string.by_title, R.string.by_release_date, R.string.by_play, R.string.by_heard,
					R.string.by_rate, R.string.by_hot, R.string.by_downloaded};
			assertEquals(activity.getString(titles[i]), buttons.get(i).getText().toString());
			buttons.get(i).performClick();
			idleFor(1000);
			assertTrue(screen(activity) instanceof AllSongsFragment);
			keys.add(screen(activity).getArguments().getString("sort"));
			activity.onBackPressed();
			idleFor(1000);
		}
		assertEquals(Arrays.asList("title", "rdate", "rplayed", "mheard", "trated", "tdownloads", "rdownloads"), keys);
	}
}
