/*
 * Walks keys of RequestCache through their states. The first lookup returns null and marks the key
 * as loading, and later lookups return Cache.LOADING until finishLoading stores a value. Removal
 * by prefix or invalidateAll makes the next lookup start over.
 */
package com.evmefen.etarab.cache;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class RequestCacheTest {

	@Test
	public void oneLoaderPerKeyUntilFinishedOrForgotten() {
		RequestCache cache = new RequestCache();
		assertNull(cache.getAndStartIfNecessary("GET_ALBUMS;NEW;1;en;"));
		assertSame(Cache.LOADING, cache.getAndStartIfNecessary("GET_ALBUMS;NEW;1;en;"));
		Object albums = new Object();
		cache.finishLoading("GET_ALBUMS;NEW;1;en;", albums);
		assertSame(albums, cache.getAndStartIfNecessary("GET_ALBUMS;NEW;1;en;"));

		cache.finishLoading("GET_SONGS;NEW;1;en;", albums);
		cache.removeKeysThatStartsWith("GET_ALBUMS;NEW;");
		assertNull(cache.getAndStartIfNecessary("GET_ALBUMS;NEW;1;en;"));
		assertSame(albums, cache.getAndStartIfNecessary("GET_SONGS;NEW;1;en;"));

		// Finishing with null stores nothing, so the next lookup returns null and starts a load
		// again.
		cache.finishLoading("GET_ALBUMS;NEW;1;en;", null);
		assertNull(cache.getAndStartIfNecessary("GET_ALBUMS;NEW;1;en;"));
		cache.invalidateAll();
		assertNull(cache.getAndStartIfNecessary("GET_SONGS;NEW;1;en;"));
	}
}
