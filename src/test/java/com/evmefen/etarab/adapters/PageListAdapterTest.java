package com.evmefen.etarab.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
		adapter.setInitialPosition(25);
		adapter.onStart();
		waitUntil("pages 3, 2 and 1", new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getItems().get(0) != null;
			}
		});
		adapter.onStop();
		// The server has 28 songs, the most downloaded first.
		List<Song> items = adapter.getItems();
		assertEquals(30, items.size());
		assertEquals("أمي", items.get(0).getName());
		assertEquals("أول المطر", items.get(10).getName());
		assertEquals("القافلة", items.get(20).getName());
		assertEquals("الصياد", items.get(27).getName());
		assertNull(items.get(28));
	}
}
