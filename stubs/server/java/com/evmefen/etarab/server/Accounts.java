/*
 * Stands in for the app's music server (tunes-hub.example, service.example, ip-lookup.example,
 * music.example, shop/help pages, the Twitter service) for runs and tests on this machine.
 */
package com.evmefen.etarab.server;

import com.evmefen.etarab.server.Catalogue.Item;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accounts and their sessions, purchases, follows, downloads and cloud playlists.
 */
class Accounts {

	static class Account {
		final String email;
		String password, gender, dob;
		boolean subscribed;
		/** "song_<id>", "album_<id>" or "playlist", set only by a test. */
		final Set<String> paid = new HashSet<String>();
		/** Followed artist ids with the time each was followed. */
		final Map<String, Long> follows = new LinkedHashMap<String, Long>();
		long followLastAccessed;
		final Set<Item> downloads = new LinkedHashSet<Item>();
		final List<Playlist> playlists = new ArrayList<Playlist>();
		Playlist defaultPlaylist;

		Account(String email, String password) {
			this.email = email;
			this.password = password;
		}
	}

	static class Playlist {
		final String id;
		String name;
		final List<Item> songs = new ArrayList<Item>();

		Playlist(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Account> sessions = new HashMap<String, Account>();
	private final SecureRandom random = new SecureRandom();
	private int lastPlaylistId;

	String randomText() {
		return new BigInteger(100, random).toString(32);
	}

	Account get(String email) {
		return email == null ? null : accounts.get(email.toLowerCase(Locale.ROOT));
	}

	Account add(String email, String password) {
		Account account = new Account(email, password);
		accounts.put(email.toLowerCase(Locale.ROOT), account);
		return account;
	}

	/** A new session id for the account. */
	String signIn(Account account) {
		String id = randomText();
		sessions.put(id, account);
		return id;
	}

	Account session(String id) {
		return id == null ? null : sessions.get(id);
	}

	/** The number of followed artists that are new in the followed list since it was last opened. */
	int followBadge(Account account) {
		int count = 0;
		for (long followed : account.follows.values()) {
			count += followed > account.followLastAccessed ? 1 : 0;
		}
		return count;
	}

	Playlist playlist(Account account, String id) {
		for (Playlist playlist : account.playlists) {
			if (playlist.id.equals(id)) {
				return playlist;
			}
		}
		return null;
	}

	/** A new playlist; the first one becomes the default. */
	Playlist create(Account account, String name) {
		Playlist playlist = new Playlist(String.valueOf(++lastPlaylistId), name);
		account.playlists.add(playlist);
		if (account.defaultPlaylist == null) {
			account.defaultPlaylist = playlist;
		}
		return playlist;
	}

	void delete(Account account, Playlist playlist) {
		account.playlists.remove(playlist);
		if (account.defaultPlaylist == playlist) {
			account.defaultPlaylist = account.playlists.isEmpty() ? null : account.playlists.get(0);
		}
	}

	/** Adds the songs the playlist does not hold yet. */
	static void add(Playlist playlist, List<Item> songs) {
		for (Item song : songs) {
			if (!playlist.songs.contains(song)) {
				playlist.songs.add(song);
			}
		}
	}

	/** Moves the song up or down by some places, stopping at the ends; false if it is not there. */
	static boolean move(Playlist playlist, Item song, boolean down, int places) {
		int from = playlist.songs.indexOf(song);
		if (from < 0) {
			return false;
		}
		int to = Math.max(0, Math.min(playlist.songs.size() - 1, from + (down ? places : -places)));
		playlist.songs.add(to, playlist.songs.remove(from));
		return true;
	}

	static JSONObject json(Account account, Playlist playlist) throws JSONException {
		Set<Item> artists = new HashSet<Item>();
		int seconds = 0;
		for (Item song : playlist.songs) {
			artists.add(song.artist);
			seconds += Catalogue.seconds(song.time);
		}
		JSONObject json = new JSONObject().put("playlistId", playlist.id).put("playlistName", playlist.name);
		json.put("numberOfArtists", artists.size()).put("numberOfSongs", playlist.songs.size());
		json.put("totalTime", Catalogue.time(seconds)).put("isDefault", String.valueOf(playlist == account.defaultPlaylist));
		return json.put("ver", "5.0");
	}
}
