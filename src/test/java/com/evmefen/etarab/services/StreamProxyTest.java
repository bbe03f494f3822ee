/*
 * Restarts the StreamProxy singleton and requests a range of a song through it. The response must
 * match the same range fetched directly from the music URL with Basic credentials: the same
 * Content-Range, length and bytes. A song the server lacks comes back through the proxy as 404.
 */
package com.evmefen.etarab.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.evmefen.etarab.TestSupport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamProxyTest extends TestSupport {

	@Test
	public void servesARangeOfTheSongAfterARestartAndPassesOnMissingSongs() throws Exception {
		StreamProxy proxy = StreamProxy.getInstance();
		// Stopping first means start runs from a stopped state, whatever earlier tests left
		// running.
		proxy.stop();
		proxy.start();
		HttpURLConnection song = get(proxy.getSongUrl("10101", false), null);
		// The direct request carries its own Authorization header, so it does not depend on a
		// default Authenticator.
		HttpURLConnection file = get(String.format(System.getProperty("etarab.music.url"), "10", "10101", "_LowBPS"),
				"Basic " + Base64.encodeToString("YOUR_USERNAME:YOUR_PASSWORD".getBytes(), Base64.NO_WRAP));
		assertEquals(206, song.getResponseCode());
		assertEquals(file.getHeaderField("Content-Range"), song.getHeaderField("Content-Range"));
		assertEquals(file.getContentLength(), song.getContentLength());
		assertArrayEquals(read(file), read(song));

		assertEquals(404, get(proxy.getSongUrl("10199", true), null).getResponseCode());
	}

	private static HttpURLConnection get(String url, String authorization) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Both requests ask for the bytes from 1000 on, so each is expected to answer 206 with a
		// partial body.
		connection.setRequestProperty("Range", "bytes=1000-");
		if (authorization != null) {
			connection.setRequestProperty("Authorization", authorization);
		}
		return connection;
	}

	private static byte[] read(HttpURLConnection connection) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = connection.getInputStream();
		byte[] buffer = new byte[4096];
		for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
			bytes.write(buffer, 0, count);
		}
		return bytes.toByteArray();
	}
}
