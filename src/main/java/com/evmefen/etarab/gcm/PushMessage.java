package com.evmefen.etarab.gcm;

import android.os.Bundle;

import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.entities.Album;
import com.evmefen.etarab.entities.Artist;
import com.evmefen.etarab.entities.Song;

import java.io.UnsupportedEncodingException;

/**
 * A Song built from a GCM payload; isValid tells whether the title and link were both present.
 */
public class PushMessage extends Song {
	private boolean isVailable;

	public boolean isValid() {
		return isVailable;
	}

	public void setValid(boolean valid) {
		this.isVailable = valid;
	}

	private PushMessage(String id) {
		setId(id);
	}

	private PushMessage(Bundle bundle) throws UnsupportedEncodingException {
		String name = bundle.getString("data.title");
		if (name != null) {
			name = UnicodeConverter.fromEncodedUnicode(name.toCharArray(), 0, name.length());
		}
		
		String link = bundle.getString("data.link");
		if (link != null) {
			link = UnicodeConverter.fromEncodedUnicode(link.toCharArray(), 0, link.length());
		}
		if (name != null && link != null) {
			// The title is read as "<name> - <artist>": the first part serves as both album name
			// and track name, the second as artist. A title without "-" has no artist name.
			String[] titleParts = name.split("-");
			// The id is the text between the last '/' and ".mp3", e.g. ".../abc.mp3" gives "abc".
			String id = link.substring(link.lastIndexOf("/") + 1, link.indexOf(".mp3"));

			Album album = new Album();
			album.setName(titleParts[0].trim());

			setAlbum(album);
			setId(id);
			if (UserApplication.getInstance().isEnglish()) {
				setEnglishName(titleParts[0]);// Track name , for Local only english
			} else {
				setArabicName(titleParts[0]);// Track name , for Local only arabic
			}

			System.out.println(link);

			Artist artist = new Artist();
			artist.setName(titleParts.length > 1 ? titleParts[1].trim() : "");
			setArtist(artist);

			isVailable = true;
		} else {
			isVailable = false;
		}
	}

	public static PushMessage createMessage(String id) {
		return new PushMessage(id);
	}
	
	/**
	 * Returns null if decoding fails, and an invalid message when the title or link is missing.
	 */
	public static PushMessage createMessage(Bundle bundle) {
		PushMessage res = null;
		try {
			res = new PushMessage(bundle);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return res;
	}
}
