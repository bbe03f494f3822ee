/*
 * Checks how SongsAdapter pages the top-download song list from the test server. A list opened at
 * a later row loads that row's page first and then fills in the earlier pages, and binding the
 * trailing loading row pulls in the next page. Each test starts the adapter, polls with waitUntil
 * until the expected pages arrive, and stops it before asserting so no later load changes the
 * items.
 */
package com.evmefen.etarab.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ListView;

import com.evmefen.etarab.TestSupport;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.net.FilterType;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageListAdapterTest extends TestSupport {

	@Test
	public void aListStartedAtRow25LoadsPage3AndBackfillsToPage1() throws Exception {
		final SongsAdapter adapter = new SongsAdapter(app, FilterType.TOP_DOWNLOAD);
		// With ten songs a page, row 25 falls in page 3 (rows 20 to 29), so that page is loaded
		// first.
		adapter.setInitialPosition(25);
		adapter.onStart();
		waitUntil("pages 3, 2 and 1", new Callable<Boolean>() {
			public Boolean call() {
				// Slot 0 stays null until page 1 arrives, so this waits for the backfill to reach
				// the top.
				return adapter.getItems().get(0) != null;
			}
		});
		adapter.onStop();
		// The server has 28 songs, the most downloaded first.
		List<Song> items = adapter.getItems();
		// Three pages of ten give 30 slots, and with 28 songs page 3 fills only rows 20 to 27,
		// leaving slot 28 null.
		assertEquals(30, items.size());
		assertEquals("أمي", items.get(0).getName());
		assertEquals("أول المطر", items.get(10).getName());
		assertEquals("القافلة", items.get(20).getName());
		assertEquals("الصياد", items.get(27).getName());
		assertNull(items.get(28));
	}

	@Test
	public void theLoadingRowAfterPage1LoadsPage2AndEveryPageKeepsItsPlace() throws Exception {
		final SongsAdapter adapter = new SongsAdapter(app, FilterType.TOP_DOWNLOAD);
		adapter.onStart();
		waitUntil("page 1", new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getItems().size() == 10;
			}
		});
		// Only the trailing loading row is bound, then every row, as a list scrolled down binds them.
		final ListView list = new ListView(app);
		// Position 10 is one past page 1's ten songs, which is the loading row, and binding it
		// starts page 2.
		adapter.getView(10, null, list);
		waitUntil("page 2", new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getItems().size() >= 20;
			}
		});
		waitUntil("all pages", new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < adapter.getCount(); i++) {
					adapter.getView(i, null, list);
				}
				return adapter.getItems().size() == 28;
			}
		});
		adapter.onStop();
		assertEquals("أول المطر", adapter.getItems().get(10).getName());
		assertEquals("القافلة", adapter.getItems().get(20).getName());
	}
}
