/*
 * Fetches catalogue and follow data from the server. Most public methods encode their parameters
 * as a query, issue a GET to a named endpoint through the inherited helpers, and hand the parsed
 * JSON to EntityBuilder to produce albums, songs, artists, ads or follow state. Single-item calls
 * parse a JSON object; list calls parse a JSON array and build one entity per element in array
 * order. These calls fold IOException, JSONException and NotAuthenticatedException into
 * UnsuccessfulRequestException, so callers handle one checked type. getIP instead opens its own
 * connection and returns null on failure.
 */
package com.evmefen.etarab.net;

import android.util.Log;

import com.evmefen.etarab.entities.Action;
import com.evmefen.etarab.entities.AdMode;
import com.evmefen.etarab.entities.Album;
import com.evmefen.etarab.entities.Artist;
import com.evmefen.etarab.entities.DownloadEntity;
import com.evmefen.etarab.entities.FeaturedItem;
import com.evmefen.etarab.entities.Follow;
import com.evmefen.etarab.entities.ItemType;
import com.evmefen.etarab.entities.Song;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseClient extends RestClient {

	public BrowseClient(String baseURI) {
		super(baseURI);
	}

	/**
	 * Gets Album info for id
	 * 
	 * @param albumId
	 *            - album id
	 * @return Album
	 * @throws UnsuccessfulRequestException
	 */
	public Album getAlbumInfo(String albumId)
			throws UnsuccessfulRequestException {
		JSONObject resultObj;
		// encodeQuery can sit outside the try only because it throws none of the caught checked
		// exceptions. As in every call here, its arguments alternate name and value.
		String query = encodeQuery(Fields.ALBUM_ID, albumId);
		try {
			String json = executeGetRequest("getAlbumInfo", query);
			resultObj = new JSONObject(json);
			return EntityBuilder.buildAlbum(resultObj, isEnglish());
		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (NotAuthenticatedException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		}
	}

	/**
	 * Gets Ad for the given ip
	 * 
	 * @param ip
	 *            - ip address
	 * @return AdMode
	 * @throws UnsuccessfulRequestException
	 */
	public AdMode getAd(String ip) throws UnsuccessfulRequestException {
		JSONObject resultObj;
		String query = encodeQuery(Fields.IP, ip);
		try {
			String json = executeGetRequest("GetAd", query);
			resultObj = new JSONObject(json);
			// The reply must be a JSON object, and turning it into an AdMode is left to
			// EntityBuilder.buildAd.
			return EntityBuilder.buildAd(resultObj);
		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (NotAuthenticatedException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		}
	}

	/**
	 * Get real ip address
	 * 
	 * @return ip, or null if it could not be fetched
	 * @throws UnsuccessfulRequestException
	 */
	public String getIP() throws UnsuccessfulRequestException {
		// Stays null unless a 200 reply is read to the end, so callers must handle null. Non-200
		// codes and I/O failures are only printed, never thrown.
		String ip = null;
		try {
			// The lookup address can be replaced through the etarab.ip.url system property;
			// otherwise the built-in default is used.
			URL url = new URL(System.getProperty("etarab.ip.url", "http://ip-lookup.example/ip.php"));
			// This request bypasses the inherited helpers, so no query encoding or session
			// handling from RestClient applies to it.
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
			int responseCode = httpURLConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = httpURLConnection.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(
						inputStream, "utf-8"));
				StringBuilder sb = new StringBuilder();

				String line = null;
				// readLine strips line terminators, so a one-line body with a trailing newline
				// yields just that line, and a multi-line body is joined with no separator.
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				inputStream.close();
				ip = sb.toString();
				Log.d("IP:", ip);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ip;
	}

	/**
	 * Update user gender and date of birth
	 * 
	 * @param gender
	 *            - male/female
	 * @param dob
	 *            - date of birth
	 * @return boolean result built from the response
	 * @throws UnsuccessfulRequestException
	 */
	public boolean updateGender(String gender, String dob)
			throws UnsuccessfulRequestException {

		JSONObject resultObj;
		// Gender and date of birth go in one query. The returned boolean is whatever
		// EntityBuilder.buildGender reads from the reply object.
		String query = encodeQuery(Fields.GENDER, gender, Fields.DOB, dob);
		try {
			String json = executeGetRequest("UpdateGenderDob", query);
			resultObj = new JSONObject(json);

			return EntityBuilder.buildGender(resultObj);
		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (NotAuthenticatedException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		}
	}

	/**
	 * Gets Artist info for id
	 * 
	 * @param id
	 *            - artist id
	 * @return Artist artist
	 * @throws UnsuccessfulRequestException
	 */
	public Artist getArtistInfo(String id) throws UnsuccessfulRequestException {
		JSONObject resultObj;
		String query = encodeQuery(Fields.ARTIST_ID, id);
		try {
			String json = executeGetRequest("getArtistInfo", query);
			resultObj = new JSONObject(json);
			Artist artist = EntityBuilder.buildArtist(resultObj, isEnglish());
			// After building, a Follow_Artist action is appended to the artist's action list, so
			// getActions must return a list that accepts add. Artists built by filterArtists or
			// search do not get this step.
			artist.getActions().add(Action.getAction(Action.Follow_Artist.name()));
			return artist;
		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (NotAuthenticatedException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		}
	}

	/**
	 * Gets Song info by song id
	 * 
	 * @param id
	 *            - song id
	 * @return Song
	 * @throws UnsuccessfulRequestException
	 */
	public Song getSongInfo(String id) throws UnsuccessfulRequestException {
		JSONObject resultObj;
		String query = encodeQuery(Fields.SONG_ID, id);
		try {
			String json = executeGetRequest("getSongInfo", query);
			resultObj = new JSONObject(json);
			return EntityBuilder.buildSong(resultObj, isEnglish());
		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (NotAuthenticatedException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		}
	}

	/**
	 * @return List<FeaturedItem>
	 * @throws UnsuccessfulRequestException
	 */
	public List<FeaturedItem> getFeaturedItems(int page)
			throws UnsuccessfulRequestException {
		try {
			// The page number is passed to the server unchanged. The reply must be a top-level
			// JSON array, and an empty array gives an empty list.
			String query = encodeQuery(Fields.PAGE, page);
			String responseString = executeGetRequest("featuredItems", query);
			JSONArray response = new JSONArray(responseString);

			List<FeaturedItem> results = new ArrayList<FeaturedItem>();
			FeaturedItem entity;
			JSONObject jsobject;
			// Elements are converted in array order. A non-object element makes getJSONObject
			// throw, which aborts the whole page rather than skipping the element.
			for (int i = 0; i < response.length(); i++) {
				jsobject = response.getJSONObject(i);
				entity = EntityBuilder.buildFeaturedItem(jsobject);
				results.add(entity);
			}
			return results;
		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (NotAuthenticatedException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		}
	}

	/**
	 * @return List<FeaturedItem>
	 * @throws UnsuccessfulRequestException
	 */
	public List<FeaturedItem> getFollowItems(int page)
			throws UnsuccessfulRequestException {
		try {
			// Sends the fixed filter "followed" with the page, and the reply elements go through
			// the same featured-item builder as getFeaturedItems.
			String filter = "followed";
			String query = encodeQuery(Fields.PAGE, page, Fields.FILTER, filter);
			String responseString = executeGetRequest("ArtistsIFollow", query);
			JSONArray response = new JSONArray(responseString);

			List<FeaturedItem> results = new ArrayList<FeaturedItem>();
			FeaturedItem entity;
			JSONObject jsobject;
			for (int i = 0; i < response.length(); i++) {
				jsobject = response.getJSONObject(i);
				entity = EntityBuilder.buildFeaturedItem(jsobject);
				results.add(entity);
			}
			return results;
		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (NotAuthenticatedException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		}
	}

	/**
	 * 
	 * @return Follow
	 * @throws UnsuccessfulRequestException
	 */
	public Follow updateFollowLastAccessed()
			throws UnsuccessfulRequestException {
		JSONObject resultObj;
		// Calling encodeQuery with no arguments gives the query for endpoints that take no
		// parameters.
		String query = encodeQuery();
		try {
			String json = executeGetRequest("updateFollowLastAccessed", query);
			resultObj = new JSONObject(json);
			// Uses the one-argument checkFollow, whereas isFollowed also passes the artist id.
			return EntityBuilder.checkFollow(resultObj);
		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (NotAuthenticatedException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		}
	}

	/**
	 * Check for following an artist
	 * 
	 * @param artistId
	 *            - artist id
	 * @return Follow
	 * @throws UnsuccessfulRequestException
	 */
	public Follow isFollowed(String artistId)
			throws UnsuccessfulRequestException {
		JSONObject resultObj;
		String query = encodeQuery(Fields.ARTIST_ID, artistId);
		try {
			String json = executeGetRequest("IsArtistFollowed", query);
			resultObj = new JSONObject(json);
			// The requested artist id goes to checkFollow along with the reply object.
			return EntityBuilder.checkFollow(resultObj, artistId);
		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (NotAuthenticatedException e) {
			throw new UnsuccessfulRequestException(e);
		}
	}

	/**
	 * Follow an Artist
	 * 
	 * @param artistId
	 *            - artist id
	 * @return Follow
	 * @throws UnsuccessfulRequestException
	 */
	public Follow followAnArtists(String artistId)
			throws UnsuccessfulRequestException {
		JSONObject resultObj;
		String query = encodeQuery(Fields.ARTIST_ID, artistId);
		try {
			String json = executeGetRequest("FollowAnArtist", query);
			resultObj = new JSONObject(json);
			// The reply object is interpreted by handleFollow, the same builder unFollowAnArtists
			// uses.
			return EntityBuilder.handleFollow(resultObj);
		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (NotAuthenticatedException e) {
			throw new UnsuccessfulRequestException(e);
		}
	}

	/**
	 * Unfollow an Artist
	 * 
	 * @param artistId
	 *            - artist id
	 * @return Follow
	 * @throws UnsuccessfulRequestException
	 */
	public Follow unFollowAnArtists(String artistId)
			throws UnsuccessfulRequestException {
		JSONObject resultObj;
		String query = encodeQuery(Fields.ARTIST_ID, artistId);
		try {
			// Differs from followAnArtists only in the endpoint name.
			String json = executeGetRequest("UnFollowAnArtist", query);
			resultObj = new JSONObject(json);
			return EntityBuilder.handleFollow(resultObj);
		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (NotAuthenticatedException e) {
			throw new UnsuccessfulRequestException(e);
		}
	}

	/**
	 * Get Purchased songs and albums
	 * 
	 * @return List<DownloadEntity>
	 * @throws UnsuccessfulRequestException
	 */
	public List<DownloadEntity> getMyPurchases()
			throws UnsuccessfulRequestException {
		// Only page 1 of each type is requested, albums before songs. An exception from either
		// call aborts the whole method with no partial result.
		List<Album> albums = getMyDownloads(ItemType.ALBUM, 1);
		List<Song> songs = getMyDownloads(ItemType.SONG, 1);
		// Albums come first in the result and songs after them, each reduced to its type and id by
		// DownloadEntity.createEntity. getId here comes from entities built by the object-id
		// builder in getMyDownloads.
		List<DownloadEntity> purchases = new ArrayList<DownloadEntity>();
		for (Album item : albums) {
			purchases.add(DownloadEntity.createEntity(ItemType.ALBUM,
					item.getId()));
		}
		for (Song item : songs) {
			purchases.add(DownloadEntity.createEntity(ItemType.SONG,
					item.getId()));
		}
		return purchases;
	}

	/**
	 * Gets Artist I follow count
	 * 
	 * @return Follow
	 * @throws UnsuccessfulRequestException
	 */
	public Follow getFollowCount() throws UnsuccessfulRequestException {
		JSONObject resultObj;
		String query = encodeQuery();
		try {
			// The badge endpoint's reply object is read by EntityBuilder.getFollowCount.
			String json = executeGetRequest("ArtistsIFollowBadge", query);
			resultObj = new JSONObject(json);
			return EntityBuilder.getFollowCount(resultObj);
		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (NotAuthenticatedException e) {
			throw new UnsuccessfulRequestException(e);
		}

	}

	/**
	 * @param filter
	 *            Filter
	 * @param page
	 *            What page of results to return (page value for paging)
	 * @return List<Album>
	 * @throws UnsuccessfulRequestException
	 */
	public List<Album> filterAlbums(FilterType filter, int page)
			throws UnsuccessfulRequestException {
		try {
			// "albums" is both the endpoint and, through executeFilterRequest, the collection the
			// filter applies to.
			JSONArray response = executeFilterRequest("albums", filter, page);
			List<Album> results = new ArrayList<Album>();
			Album album;
			JSONObject obj;
			for (int i = 0; i < response.length(); i++) {
				obj = response.getJSONObject(i);
				// Each element becomes an Album, built with the current isEnglish flag.
				album = EntityBuilder.buildAlbum(obj, isEnglish());
				results.add(album);
			}
			return results;

		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (NotAuthenticatedException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		}
	}

	/**
	 * @param filter
	 *            Filter
	 * @param page
	 *            What page of results to return (page value for paging)
	 * @return List<Song>
	 * @throws UnsuccessfulRequestException
	 */
	public List<Song> filterSongs(FilterType filter, int page)
			throws UnsuccessfulRequestException {
		try {
			// Passing "songs" is what triggers the special RECENTLY_DOWNLOADED spelling in
			// executeFilterRequest.
			JSONArray response = executeFilterRequest("songs", filter, page);
			List<Song> results = new ArrayList<Song>();
			Song song;
			JSONObject obj;
			for (int i = 0; i < response.length(); i++) {
				obj = response.getJSONObject(i);
				song = EntityBuilder.buildSong(obj, isEnglish());
				results.add(song);
			}
			return results;

		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (NotAuthenticatedException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		}
	}

	/**
	 * @param filter
	 *            Filter
	 * @param page
	 *            What page of results to return (page value for paging)
	 * @return List<Artist>
	 * @throws UnsuccessfulRequestException
	 */
	public List<Artist> filterArtists(FilterType filter, int page)
			throws UnsuccessfulRequestException {
		try {
			// Artists built here do not get the Follow_Artist action that getArtistInfo adds.
			JSONArray response = executeFilterRequest("artists", filter, page);
			List<Artist> results = new ArrayList<Artist>();
			Artist artist;
			JSONObject obj;
			for (int i = 0; i < response.length(); i++) {
				obj = response.getJSONObject(i);
				artist = EntityBuilder.buildArtist(obj, isEnglish());
				results.add(artist);
			}
			return results;

		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (NotAuthenticatedException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		}
	}

	/**
	 * 
	 * @param entityType
	 * @param query
	 * @param view_all
	 * @param page
	 * @return List<T>
	 * @throws UnsuccessfulRequestException
	 */
	public <T> List<T> search(ItemType entityType, String query,
			boolean view_all, int page) throws UnsuccessfulRequestException {
		try {
			// The type is the enum name lower-cased under Locale.ENGLISH, so ItemType.SONG becomes
			// "song" whatever the device locale. view_all and page are passed as given.
			String params = encodeQuery(Fields.QUERY, query, Fields.TYPE, entityType.name()
					.toLowerCase(Locale.ENGLISH), Fields.VIEW_ALL, view_all, Fields.PAGE, page);
			String responseString = executeGetRequest("search", params);
			JSONArray response = new JSONArray(responseString);
			// Because of the unchecked cast in buildEntityList, T must match the class
			// EntityBuilder builds for entityType. A mismatch only fails where the caller reads an
			// element.
			return buildEntityList(entityType, response);

		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (NotAuthenticatedException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		}
	}

	/**
	 * @param entityType
	 * @param query
	 * @param page
	 * @return List<T>
	 * @throws UnsuccessfulRequestException
	 */
	public <T> List<T> searchByPrefix(ItemType entityType, String query,
			int page) throws UnsuccessfulRequestException {
		try {
			// Same parameters as search without view_all, sent to the prefix endpoint.
			String params = encodeQuery(Fields.QUERY, query, Fields.TYPE, entityType.name()
					.toLowerCase(Locale.ENGLISH), Fields.PAGE, page);
			String responseString = executeGetRequest("searchByPrefix", params);
			JSONArray response = new JSONArray(responseString);
			return buildEntityList(entityType, response);

		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (NotAuthenticatedException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		}
	}

	/**
	 * @param entityType
	 * @param pageNum
	 * @return List<T>
	 * @throws UnsuccessfulRequestException
	 */
	public <T> List<T> getMyDownloads(ItemType entityType, int pageNum)
			throws UnsuccessfulRequestException {
		try {
			// The type is the lower-cased enum name, so ItemType.ALBUM gives "album".
			String query = encodeQuery(Fields.TYPE, entityType.name().toLowerCase(),
					Fields.PAGE, pageNum);
			String responseString = executeGetRequest("myDownloads", query);
			JSONArray response = new JSONArray(responseString);
			// Uses the object-id builder, unlike the other list calls.
			return buildEntityListWithObjectId(entityType, response);

		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (NotAuthenticatedException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		}
	}

	/**
	 * @param pageNum
	 * @return List<Song>
	 * @throws UnsuccessfulRequestException
	 */
	public List<Song> getArtistSongs(String artistId, int pageNum)
			throws UnsuccessfulRequestException {
		try {
			// Artist songs come from the general songs endpoint with the artist_songs filter and
			// the artist id, not through executeFilterRequest.
			String query = encodeQuery(Fields.FILTER, "artist_songs", Fields.ARTIST_ID,
					artistId, Fields.PAGE, pageNum);
			String responseString = executeGetRequest("songs", query);
			JSONArray response = new JSONArray(responseString);
			return buildEntityList(ItemType.SONG, response);

		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (NotAuthenticatedException e) {
			throw new UnsuccessfulRequestException(e);
		}
	}

	/**
	 * @param pageNum
	 * @param artistId
	 * @param sort
	 * @return List<Song>
	 * @throws UnsuccessfulRequestException
	 */
	public List<Song> getArtistSongsByTracks(String artistId, int pageNum,
			String sort) throws UnsuccessfulRequestException {
		try {
			// The sort string is forwarded unchanged, and its value is not checked here.
			String query = encodeQuery(Fields.ARTIST_ID, artistId, Fields.SORT, sort,
					Fields.PAGE, pageNum);
			String responseString = executeGetRequest("GetArtistsTracksBy", query);
			JSONArray response = new JSONArray(responseString);
			return buildEntityList(ItemType.SONG, response);

		} catch (IOException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (JSONException e) {
			throw new UnsuccessfulRequestException(e);
		} catch (NotAuthenticatedException e) {
			throw new UnsuccessfulRequestException(e);
		}
	}

	/**
	 * Shared by the three filter methods. It turns the enum into its lower-cased name, sends it
	 * with the page as a GET to pathSegment, and requires a top-level JSON array in reply.
	 */
	private JSONArray executeFilterRequest(String pathSegment,
			FilterType filter, int page) throws IOException,
			NotAuthenticatedException, JSONException {
		String filterString = filter.name().toLowerCase();
		// Songs need a different spelling: RECENTLY_DOWNLOADED becomes "recently_download" for
		// "songs", while "albums" and "artists" still receive "recently_downloaded".
		if (filter == FilterType.RECENTLY_DOWNLOADED
				&& pathSegment.equals("songs")) {
			filterString = "recently_download";
		}
		String query = encodeQuery(Fields.FILTER, filterString, Fields.PAGE, page);
		String responseString = executeGetRequest(pathSegment, query);
		return new JSONArray(responseString);
	}

	/**
	 * The caller picks T. Each element is built by EntityBuilder.buildEntityByType and cast
	 * without a check, so a wrong T shows up later as a ClassCastException where elements are
	 * used.
	 */
	private <T> List<T> buildEntityList(ItemType entityType, JSONArray response)
			throws JSONException {
		List<T> results = new ArrayList<T>();
		T entity;
		JSONObject jsobject;
		for (int i = 0; i < response.length(); i++) {
			jsobject = response.getJSONObject(i);
			entity = (T) EntityBuilder.buildEntityByType(entityType,
					jsobject, isEnglish());
			results.add(entity);
		}
		return results;
	}

	/**
	 * Same loop as buildEntityList but through buildEntityWithObjectIdByType. Only getMyDownloads
	 * uses it, and through that getMyPurchases.
	 */
	private <T> List<T> buildEntityListWithObjectId(ItemType entityType,
			JSONArray response) throws JSONException {
		List<T> results = new ArrayList<T>();
		T entity;
		JSONObject jsobject;
		for (int i = 0; i < response.length(); i++) {
			jsobject = response.getJSONObject(i);
			entity = (T) EntityBuilder.buildEntityWithObjectIdByType(
					entityType, jsobject, isEnglish());
			results.add(entity);
		}
		return results;
	}
}
