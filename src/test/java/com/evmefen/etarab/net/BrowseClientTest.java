/*
 * Subclasses BrowseClient to record each GET as name?query instead of sending it. It then checks
 * the filter name sent for albums, artists and songs under every FilterType.
 */
package com.evmefen.etarab.net;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseClientTest {

	@Test
	public void filtersGoOutAsLowerCaseNamesExceptRecentlyDownloadedSongs() throws Exception {
		final List<String> sent = new ArrayList<String>();
		BrowseClient client = new BrowseClient("http://127.0.0.1/NG/") {
			@Override
			protected String executeGetRequest(String name, String query) {
				sent.add(name + "?" + query);
				return "[]";
			}
		};
		client.setLanguage("en");
		String[] wire = {"new", "top_download", "recently_downloaded", "top_rated", "most_heard", "recently_played",
				"followed"};
		for (int i = 0; i < wire.length; i++) {
			// Relies on FilterType.values() being in the same order as wire, so any new or
			// reordered constant must be mirrored in that array.
			FilterType filter = FilterType.values()[i];
			client.filterAlbums(filter, 2);
			client.filterArtists(filter, 2);
			client.filterSongs(filter, 2);
			// Only the songs request spells this filter recently_download; albums and artists use
			// the plain lowercase name.
			String songs = filter == FilterType.RECENTLY_DOWNLOADED ? "recently_download" : wire[i];
			assertEquals(Arrays.asList("albums?ver=5.0&lang=en&filter=" + wire[i] + "&page=2",
					"artists?ver=5.0&lang=en&filter=" + wire[i] + "&page=2",
					"songs?ver=5.0&lang=en&filter=" + songs + "&page=2"), sent.subList(3 * i, 3 * i + 3));
		}
	}
}
