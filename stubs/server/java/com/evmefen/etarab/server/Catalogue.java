/*
 * Stands in for the app's music server (tunes-hub.example, service.example, ip-lookup.example,
 * music.example, shop/help pages, the Twitter service) for runs and tests on this machine.
 */
package com.evmefen.etarab.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The artists, albums and songs of catalogue.json with their counts, ratings and times, the lists
 * the server answers and their JSON shapes.
 */
class Catalogue {
	static final int ITEMS_ON_PAGE = 10;

	private static final int DOWNLOADS = 0, PLAYS = 1, RATINGS = 2, RATING_SUM = 3, SECONDS = 4;
	private static final String[] SONG_ACTIONS = {"info", "play", "download", "addToPlaylist", "shareToSocial", "showArtist"};
	private static final String[] ALBUM_ACTIONS = {"info", "play_all", "download", "addToPlaylist", "shareToSocial", "showArtist"};
	private static final String[] ARTIST_ACTIONS = {"info", "allSongs", "addToPlaylist", "Follow_Artist"};
	/** GetArtistsTracksBy's sort keys and the list filters that order the same way. */
	private static final Map<String, String> SORTS = new HashMap<String, String>();

	static {
		String[] sorts = {"title", "title", "rdate", "new", "rplayed", "recently_played", "mheard", "most_heard",
				"trated", "top_rated", "tdownloads", "top_download", "rdownloads", "recently_downloaded"};
		for (int i = 0; i < sorts.length; i += 2) {
			SORTS.put(sorts[i], sorts[i + 1]);
		}
	}

	/** An artist, an album or a song, with what has happened to it. */
	static class Item {
		final String kind, id, en, ar, icon, date, time, ver;
		final Item artist, album;
		/** An artist's albums and singles, an album's songs. */
		final List<Item> parts = new ArrayList<Item>();
		int downloads, plays, ratings;
		double ratingSum;
		long lastDownloaded, lastPlayed;

		Item(String kind, JSONObject json, Item artist, Item album) throws JSONException {
			this.kind = kind;
			this.artist = artist;
			this.album = album;
			id = json.getString("id");
			en = json.getString("en");
			ar = json.getString("ar");
			ver = json.getString("ver");
			icon = json.has("icon") ? json.getString("icon") : album != null ? album.icon : artist.icon;
			date = json.has("date") ? json.getString("date") : album != null ? album.date : null;
			time = json.optString("time", null);
			ratings = json.optInt("ratings");
			ratingSum = json.optDouble("rating", 0) * ratings;
			downloads = json.optInt("downloads");
			plays = json.optInt("plays");
			lastPlayed = parseTime(json.optString("played", null));
			lastDownloaded = parseTime(json.optString("downloaded", null));
		}

		String name(boolean english) {
			return english ? en : ar;
		}

		/** The newest release date of the item or its parts. */
		String date() {
			String newest = date == null ? "0000-00-00" : date;
			for (Item part : parts) {
				newest = part.date().compareTo(newest) > 0 ? part.date() : newest;
			}
			return newest;
		}

		/** A count summed over the item and its parts. */
		double sum(int what) {
			double sum = what == DOWNLOADS ? downloads : what == PLAYS ? plays : what == RATINGS ? ratings
					: what == RATING_SUM ? ratingSum : time == null ? 0 : seconds(time);
			for (Item part : parts) {
				sum += part.sum(what);
			}
			return sum;
		}

		long latest(boolean played) {
			long latest = played ? lastPlayed : lastDownloaded;
			for (Item part : parts) {
				latest = Math.max(latest, part.latest(played));
			}
			return latest;
		}

		double rating() {
			double ratings = sum(RATINGS);
			return ratings == 0 ? 0 : sum(RATING_SUM) / ratings;
		}

		List<Item> songs() {
			if ("song".equals(kind)) {
				return Collections.singletonList(this);
			}
			List<Item> songs = new ArrayList<Item>();
			for (Item part : parts) {
				songs.addAll(part.songs());
			}
			return songs;
		}

		/** The value a list filter orders by, the greatest first. */
		double score(String filter) {
			if ("new".equals(filter)) {
				return Double.parseDouble(date().replace("-", ""));
			} else if ("top_download".equals(filter)) {
				return sum(DOWNLOADS);
			} else if (filter.startsWith("recently_download")) {
				return latest(false);
			} else if ("top_rated".equals(filter)) {
				return Math.round(rating() * 10) * 1e6 + sum(RATINGS);
			} else if ("most_heard".equals(filter)) {
				return sum(PLAYS);
			} else if ("recently_played".equals(filter)) {
				return latest(true);
			}
			return 0;
		}
	}

	final Map<String, Item> items = new LinkedHashMap<String, Item>();
	final List<Item> artists = new ArrayList<Item>();
	final List<Item> albums = new ArrayList<Item>();
	final List<Item> singles = new ArrayList<Item>();
	final List<Item> songs = new ArrayList<Item>();
	private long lastTime;

	Catalogue() {
		try {
			JSONObject json = new JSONObject(read(Catalogue.class.getResourceAsStream("/catalogue.json")));
			JSONArray list = json.getJSONArray("artists");
			for (int i = 0; i < list.length(); i++) {
				artists.add(add(new Item("artist", list.getJSONObject(i), null, null)));
			}
			list = json.getJSONArray("albums");
			for (int i = 0; i < list.length(); i++) {
				JSONObject albumJson = list.getJSONObject(i);
				Item artist = items.get(albumJson.getString("artist"));
				Item album = add(new Item("album", albumJson, artist, null));
				artist.parts.add(album);
				albums.add(album);
				JSONArray songList = albumJson.getJSONArray("songs");
				for (int j = 0; j < songList.length(); j++) {
					album.parts.add(add(new Item("song", songList.getJSONObject(j), artist, album)));
				}
				songs.addAll(album.parts);
			}
			list = json.getJSONArray("singles");
			for (int i = 0; i < list.length(); i++) {
				Item artist = items.get(list.getJSONObject(i).getString("artist"));
				Item single = add(new Item("song", list.getJSONObject(i), artist, null));
				artist.parts.add(single);
				singles.add(single);
			}
			songs.addAll(singles);
		} catch (JSONException e) {
			throw new IllegalStateException("Bad catalogue.json", e);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read catalogue.json", e);
		}
	}

	private Item add(Item item) {
		items.put(item.id, item);
		return item;
	}

	/** The item with this id and kind, or null. */
	Item get(String id, String kind) {
		Item item = id == null ? null : items.get(id);
		return item != null && item.kind.equals(kind) ? item : null;
	}

	/** A time later than every earlier one, so that the recent lists keep the order of events. */
	long now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return lastTime;
	}

	/**
	 * The items a filter keeps, in its order: the recent lists only what was played or downloaded,
	 * followed only the items of the followed artists.
	 */
	List<Item> filter(List<Item> items, String filter, Collection<String> followed) {
		List<Item> result = new ArrayList<Item>();
		for (Item item : items) {
			if ("followed".equals(filter) ? followed.contains((item.artist == null ? item : item.artist).id)
					: !filter.startsWith("recently_") || item.score(filter) > 0) {
				result.add(item);
			}
		}
		return sort(result, "followed".equals(filter) ? "new" : filter, true);
	}

	/** The items in the order of a filter or of a GetArtistsTracksBy sort key. */
	List<Item> sort(List<Item> items, String key, final boolean english) {
		final String filter = SORTS.containsKey(key) ? SORTS.get(key) : key;
		List<Item> sorted = new ArrayList<Item>(items);
		Collections.sort(sorted, new Comparator<Item>() {
			@Override
			public int compare(Item a, Item b) {
				return "title".equals(filter) ? a.name(english).compareToIgnoreCase(b.name(english))
						: Double.compare(b.score(filter), a.score(filter));
			}
		});
		return sorted;
	}

	/** The items whose name in the language contains the query, or starts with it. */
	List<Item> search(List<Item> items, String query, boolean prefix, boolean english) {
		String lower = query == null ? "" : query.toLowerCase(Locale.ROOT);
		List<Item> found = new ArrayList<Item>();
		for (Item item : items) {
			String name = item.name(english).toLowerCase(Locale.ROOT);
			if (prefix ? name.startsWith(lower) : name.contains(lower)) {
				found.add(item);
			}
		}
		return found;
	}

	/** The albums and singles, the newest first. */
	List<Item> featured() {
		List<Item> featured = new ArrayList<Item>(albums);
		featured.addAll(singles);
		return sort(featured, "new", true);
	}

	static <T> List<T> page(List<T> list, int page) {
		int from = (page - 1) * ITEMS_ON_PAGE;
		return from < 0 || from >= list.size() ? Collections.<T>emptyList()
				: list.subList(from, Math.min(from + ITEMS_ON_PAGE, list.size()));
	}

	/** One page of items as songs, albums and artists, or as featured items. */
	JSONArray page(List<Item> items, int page, boolean english, boolean featured) throws JSONException {
		JSONArray array = new JSONArray();
		for (Item item : page(items, page)) {
			array.put(featured ? featured(item, english) : json(item, english, false));
		}
		return array;
	}

	/** The release date as the app reads it, month/day/two-digit year: "2013-04-18" gives "04/18/13". */
	private static String released(Item item) {
		String date = item.date();
		return date.substring(5, 7) + "/" + date.substring(8, 10) + "/" + date.substring(2, 4);
	}

	/** The item's JSON; an album with its songs, an artist with its albums and singles if full. */
	JSONObject json(Item item, boolean english, boolean full) throws JSONException {
		JSONObject json = new JSONObject();
		if ("song".equals(item.kind)) {
			json.put("actions", actions(SONG_ACTIONS, item.album == null ? null : "showAlbum"));
			json.put("songId", item.id).put("songName", item.name(english));
			json.put("artistId", item.artist.id).put("artistName", item.artist.name(english));
			if (item.album != null) {
				json.put("albumId", item.album.id).put("albumName", item.album.name(english));
				json.put("albumIcon", item.album.icon);
			}
			json.put("icon", item.icon).put("releasedDate", released(item)).put("time", item.time);
			json.put("numberOfTrackInAlbum", item.album == null ? 1 : item.album.parts.indexOf(item) + 1);
		} else if ("album".equals(item.kind)) {
			json.put("actions", actions(ALBUM_ACTIONS, null));
			json.put("albumId", item.id).put("albumName", item.name(english)).put("albumIcon", item.icon);
			json.put("releasedDate", released(item)).put("totalTime", time((int) item.sum(SECONDS)));
			json.put("artistId", item.artist.id).put("artistName", item.artist.name(english));
			json.put("artistRating", round(item.artist.rating()));
			json.put("numberOfArtistRatings", (int) item.artist.sum(RATINGS));
			json.put("songs", array(item.parts, english));
		} else {
			json.put("actions", actions(ARTIST_ACTIONS, null));
			json.put("artistId", item.id).put("artistName", item.name(english)).put("artistIcon", item.icon);
			List<Item> albums = new ArrayList<Item>();
			List<Item> singles = new ArrayList<Item>();
			for (Item part : item.parts) {
				("album".equals(part.kind) ? albums : singles).add(part);
			}
			json.put("numberOfAlbums", albums.size()).put("numberOfSongs", item.songs().size());
			if (full) {
				json.put("albums", array(albums, english)).put("singles", array(singles, english));
				json.put("tracksInMixedCDs", new JSONArray());
			}
		}
		json.put("rating", round(item.rating())).put("numberOfRatings", (int) item.sum(RATINGS));
		return json.put("ver", item.ver);
	}

	/**
	 * A featured album or song. The client shares a featured item by its song id, so an album names
	 * its first song.
	 */
	JSONObject featured(Item item, boolean english) throws JSONException {
		Item song = "song".equals(item.kind) ? item : item.parts.get(0);
		JSONObject json = new JSONObject().put("itemType", item.kind).put("itemId", item.id);
		json.put("itemName", item.name(english)).put("icon", item.icon).put("songId", song.id);
		if (song.album != null) {
			json.put("albumId", song.album.id);
		}
		json.put("time", time((int) item.sum(SECONDS))).put("rating", round(item.rating()));
		json.put("releasedDate", released(item)).put("artistId", item.artist.id);
		return json.put("artistName", item.artist.name(english)).put("ver", item.ver);
	}

	private JSONArray array(List<Item> items, boolean english) throws JSONException {
		JSONArray array = new JSONArray();
		for (Item item : items) {
			array.put(json(item, english, false));
		}
		return array;
	}

	private static JSONArray actions(String[] actions, String extra) {
		JSONArray array = new JSONArray(Arrays.asList(actions));
		return extra == null ? array : array.put(extra);
	}

	static double round(double value) {
		return Math.round(value * 10) / 10.0;
	}

	static int seconds(String time) {
		String[] parts = time.split(":");
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}

	/** m:ss, or h:mm:ss from an hour on. */
	static String time(int seconds) {
		return seconds >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
				: String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	private static long parseTime(String time) {
		try {
			return time == null ? 0 : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(time).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("Bad time in catalogue.json: " + time, e);
		}
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
