/*
 * Fills the default local playlist with four downloaded songs, moves one and adds two more. It
 * then checks the order, count and total time that PlaylistDao reports.
 */
package com.evmefen.etarab.db;

import static org.junit.Assert.assertEquals;

import com.evmefen.etarab.TestSupport;
import com.evmefen.etarab.entities.Song;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistDaoTest extends TestSupport {

	@Test
	public void aSongMovedUpTakesItsPlaceAndAddingSkipsSongsAlreadyThere() {
		PlaylistDao dao = OpenHelperManager.getHelper(app, DatabaseHelper.class).getPlaylistDao();
		String id = dao.getDefaultLocalPlaylist().getId();
		Song moon = downloaded("10102", "قمر فوق الكثبان", "3:48");
		dao.addSongs(id, Arrays.asList(downloaded("10101", "ليالي الصحراء", "4:12"), moon,
				downloaded("10103", "القافلة", "5:01"), downloaded("10104", "نجمة الصباح", "4:26")));

		// Moving index 3 to index 1 puts 10104 second, giving 10101, 10104, 10102, 10103.
		dao.moveSong(id, 3, 1);
		// moon is already in the playlist, so only 10201 is appended, giving five songs.
		dao.addSongs(id, Arrays.asList(moon, downloaded("10201", "مدينة النور", "3:55")));
		List<String> ids = new ArrayList<String>();
		for (Song song : dao.getSongs(id)) {
			ids.add(song.getId());
		}
		assertEquals(Arrays.asList("10101", "10104", "10102", "10103", "10201"), ids);
		assertEquals(5, dao.getDefaultLocalPlaylist().getNumberOfSongs());
		// The total is 4:12 + 3:48 + 5:01 + 4:26 + 3:55, which sums to 21:22.
		assertEquals("21:22", dao.getDefaultLocalPlaylist().getTotalTime());
	}
}
