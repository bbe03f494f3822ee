/*
 * Routes the app's server requests through one shared singleton. Public methods build an
 * android.os.Message, pick a RequestType and pass a RequestExecutor to startNonCached or
 * startCached, which run it on a three-thread pool. executeAndWrapExceptions turns the return
 * value or exception into Message.what and obj. notifyHandlers then sends a copy to every Handler
 * subscribed for that type, so callers subscribe before starting a request and unsubscribe when
 * done. Cached requests go through RequestCache (keys from createKey) or the image cache, and each
 * network client has the app's current language set just before use.
 */
package com.evmefen.etarab.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.evmefen.etarab.Download;
import com.evmefen.etarab.R;
import com.evmefen.etarab.SearchParams;
import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.cache.Cache;
import com.evmefen.etarab.cache.ImageCache;
import com.evmefen.etarab.cache.RequestCache;
import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.db.SongDao;
import com.evmefen.etarab.entities.DownloadEntity;
import com.evmefen.etarab.entities.ItemType;
import com.evmefen.etarab.entities.MoveDirection;
import com.evmefen.etarab.entities.ShareableItem;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.net.AuthenticationClient;
import com.evmefen.etarab.net.BrowseClient;
import com.evmefen.etarab.net.FilterType;
import com.evmefen.etarab.net.MiscClient;
import com.evmefen.etarab.net.NotAuthenticatedException;
import com.evmefen.etarab.net.PlaylistClient;
import com.evmefen.etarab.net.UnsuccessfulRequestException;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A single-element enum, so INSTANCE is the one object whose handler list, caches, thread pool and
 * clients every caller shares.
 */
public enum Cloud {

	INSTANCE;

	public static final int ITEMS_ON_PAGE = 10;

	public static final String SERVER_URL = serverUrl();

	/**
	 * Written to Message.what by executeAndWrapExceptions; register also writes these to arg1 as
	 * the server's own verdict, separate from whether the call returned.
	 */
	public static final int SUCCESS = 1;

	public static final int FAIL = 2;

	/**
	 * Keys into Message.getData() under which requests store their arguments, so a handler can
	 * tell which item a response belongs to.
	 */
	public static final String URL = "url";

	public static final String ID = "id";

	public static final String LANGUAGE = "language";

	public static final String TYPE = "type";

	private static final String TAG = Cloud.class.getName();

	/**
	 * Holds request results under keys built by createKey; emptied in part by clearCache and
	 * removeSongFromCache, wholly by clearRequestCache.
	 */
	private RequestCache requestCache = new RequestCache();

	/**
	 * Holds decoded bitmaps keyed by URL, shared by downloadImage, downloadImageSynchronous and
	 * downloadPlayerBackgroundImage.
	 */
	private Cache imageCache = ImageCache.INSTANCE;

	/**
	 * Copy-on-write so pool threads can iterate it in notifyHandlers while other threads subscribe
	 * or unsubscribe; each iteration sees a snapshot taken when it began.
	 */
	private List<TypedHandler> handlers = new CopyOnWriteArrayList<TypedHandler>();

	/**
	 * At most three requests run at once; further tasks wait in the pool's queue in submission
	 * order.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(3);

	/**
	 * The four clients are shared by all pool threads; the get...Client methods below set their
	 * language before every use.
	 */
	private AuthenticationClient authenticationClient = new AuthenticationClient(
			serverUrl());

	private BrowseClient browseClient = new BrowseClient(serverUrl());

	private PlaylistClient playlistClient = new PlaylistClient(serverUrl());

	private MiscClient miscClient = new MiscClient(serverUrl());

	/**
	 * The music server's address: the setting etarab.server.url, else the server's own. A method,
	 * because the clients above are built before the enum's static fields are set.
	 */
	private static String serverUrl() {
		return System.getProperty("etarab.server.url", "http://tunes-hub.example/NG/");
	}

	/**
	 * Registers a handler with the cloud
	 * 
	 * @param type
	 *            - specified type of request
	 * @param h
	 *            the listener to inform if the item response request is
	 *            performed
	 */
	public void subscribe(RequestType type, Handler h) {
		// A null handler is logged and ignored. Subscribing the same handler twice for one type
		// adds two entries, so it then receives two copies of each result.
		if (h == null) {
			Log.e(TAG, "Cannot subscribe null");
		} else {
			handlers.add(new TypedHandler(type, h));
			Log.d(TAG, "Subscribe. Handlers count: " + handlers.size() + " " + h.getClass().getName());
		}
	}

	/**
	 * Unregister the handler from the cloud
	 * 
	 * @param h
	 *            already registered handler to unregister
	 */
	public void unsubscribe(Handler h) {
		if (h != null) {
			// Matches on the handler alone, so every type that handler was subscribed for is
			// dropped in one call; collecting first keeps the removal out of the loop.
			List<TypedHandler> toRemove = new ArrayList<TypedHandler>();
			for (TypedHandler currentHandler : handlers)
				if (currentHandler.getHandler().equals(h))
					toRemove.add(currentHandler);

			handlers.removeAll(toRemove);
			Log.d(TAG, "Unsubscribe. Handlers count: " + handlers.size() + " " + h.getClass().getName());
		} else
			Log.d(TAG, "Trying unsubscribe null");
	}

	/**
	 * Sends a copy of the message to each handler registered for the type;
	 * failed requests are only logged
	 * 
	 * @param type
	 *            - type of the request
	 * @param msg
	 *            - results of last generated request
	 */
	private void notifyHandlers(RequestType type, Message msg) {
		// Message.obtain() starts with what 0, so messages that never set what, such as logout's,
		// count as non-failures and are delivered.
		if (msg.what == FAIL) {
			if (msg.obj instanceof Exception)
				Log.d(TAG, "Got exception on request", (Exception) msg.obj);
		} else
			for (TypedHandler h : handlers) {
				if (h.getType() == type) {
					// Each handler gets its own copy because one Message instance can be queued
					// only once; copyFrom carries what, arg1, arg2, obj and the data bundle.
					Message copy = Message.obtain();
					copy.copyFrom(msg);
					h.getHandler().sendMessage(copy);
				}
			}
	}

	/**
	 * Used only for image cache hits: a handler whose looper is the caller's runs handleMessage
	 * synchronously, while handlers on other loopers get a queued copy. No FAIL check is needed,
	 * because a cache hit is always SUCCESS.
	 */
	private void notifyHandlersInCurrentThread(RequestType type, Message msg) {
		for (TypedHandler h : handlers) {
			if (h.getType() == type) {
				Message copy = Message.obtain();
				copy.copyFrom(msg);
				if (h.getHandler().getLooper() == Looper.myLooper())
					h.getHandler().handleMessage(copy);
				else
					h.getHandler().sendMessage(copy);
			}
		}
	}

	public void checkFollowed(final String artistId) {
		// The artistId goes into the message so the CHECK_FOLLOWED handler can tell which artist
		// the answer is for; the follow and unfollow calls below do the same.
		Message msg = Message.obtain();
		msg.getData().putString("artistId", artistId);
		startNonCached(msg, RequestType.CHECK_FOLLOWED, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				return getBrowseClient().isFollowed(artistId);
			}
		});
	}

	public void followArtists(final String artistId) {
		Message msg = Message.obtain();
		msg.getData().putString("artistId", artistId);
		startNonCached(msg, RequestType.FOLLOW_AN_ARTIST, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				return getBrowseClient().followAnArtists(artistId);
			}
		});

	}

	/**
	 * Lets other code run work on the same three-thread pool, sharing its queue with the requests.
	 */
	public void execute(Runnable r) {
		executor.execute(r);
	}

	public void unFollowArtists(final String artistId) {
		Message msg = Message.obtain();
		msg.getData().putString("artistId", artistId);
		startNonCached(msg, RequestType.UNFOLLOW_AN_ARTIST, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				return getBrowseClient().unFollowAnArtists(artistId);
			}
		});
	}

	public void getMyPurchases() {
		Message msg = Message.obtain();
		startNonCached(msg, RequestType.GET_MY_PURCHASES, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				return getBrowseClient().getMyPurchases();
			}
		});

	}

	public void getIP() {
		Message msg = Message.obtain();
		startNonCached(msg, RequestType.GETIP, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				return getBrowseClient().getIP();
			}
		});

	}

	public void getAd(final String ip) {
		Message msg = Message.obtain();
		startNonCached(msg, RequestType.GETAD, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				return getBrowseClient().getAd(ip);
			}
		});

	}

	public void updateGender(final String gender, final String date) {
		Message msg = Message.obtain();
		startNonCached(msg, RequestType.UPDATE_GENDER, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				return getBrowseClient().updateGender(gender, date);
			}
		});

	}

	public void getFollowCount() {
		Message msg = Message.obtain();
		startNonCached(msg, RequestType.GET_FOLLOW_COUNT, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				return getBrowseClient().getFollowCount();
			}
		});

	}

	public void getFollowItems(final int page) {
		Message msg = Message.obtain();
		msg.arg1 = page;
		// The key includes page and language, so page 2 in one language and page 2 in another are
		// cached apart.
		String key = createKey(RequestType.GET_FOLLOW_ITEMS, page, getLanguage());

		startCached(msg, RequestType.GET_FOLLOW_ITEMS, requestCache, key, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				return getBrowseClient().getFollowItems(page);
			}
		});

	}

	public void updateFollowLastAccessed() {
		Message msg = Message.obtain();
		startNonCached(msg, RequestType.UPDATE_FOLLOW, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				return getBrowseClient().updateFollowLastAccessed();
			}
		});

	}

	public void getFilteredAlbums(final FilterType type, final int page) {
		Message msg = Message.obtain();
		msg.arg1 = page;
		// arg2 carries the filter's ordinal and arg1 the page, so the handler can map the response
		// back to FilterType.values()[arg2] and a page number.
		msg.arg2 = type.ordinal();
		String key = createKey(RequestType.GET_ALBUMS, type, page, getLanguage());

		startCached(msg, RequestType.GET_ALBUMS, requestCache, key, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				return getBrowseClient().filterAlbums(type, page);
			}
		});
	}

	public void getFilteredArtists(final FilterType type, final int page) {
		Message msg = Message.obtain();
		msg.arg1 = page;
		msg.arg2 = type.ordinal();
		String key = createKey(RequestType.GET_ARTISTS, type, page, getLanguage());

		startCached(msg, RequestType.GET_ARTISTS, requestCache, key, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				return getBrowseClient().filterArtists(type, page);
			}
		});
	}

	public void getFilteredSongs(final FilterType type, final int page) {
		Message msg = Message.obtain();
		msg.arg1 = page;
		msg.arg2 = type.ordinal();
		String key = createKey(RequestType.GET_SONGS, type, page, getLanguage());

		startCached(msg, RequestType.GET_SONGS, requestCache, key, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				return getBrowseClient().filterSongs(type, page);
			}
		});
	}

	public void clearCache(Object... parts) {
		// Removes every cached request whose key begins with these parts. Because createKey ends
		// each part with a semicolon, parts x and 1 give the prefix "x;1;", which matches
		// "x;1;en;" but not "x;12;en;". Passing only a RequestType drops all its pages, filters
		// and languages.
		String prefix = createKey(parts);
		requestCache.removeKeysThatStartsWith(prefix);
	}

	public void getFeaturedItems(final int page) {
		Message msg = Message.obtain();
		msg.arg1 = page;
		String key = createKey(RequestType.GET_FEATURED_ITEMS, page, getLanguage());

		startCached(msg, RequestType.GET_FEATURED_ITEMS, requestCache, key, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				return getBrowseClient().getFeaturedItems(page);
			}
		});
	}

	public void getArtistInfo(final String artistId) {
		Message msg = Message.obtain();
		msg.getData().putString("artistId", artistId);
		String key = createKey(RequestType.GET_ARTIST_INFO, artistId, getLanguage());

		startCached(msg, RequestType.GET_ARTIST_INFO, requestCache, key, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				return getBrowseClient().getArtistInfo(artistId);
			}
		});
	}

	public void getAlbumInfo(final String albumId) {
		Message msg = Message.obtain();
		msg.getData().putString("albumId", albumId);
		String key = createKey(RequestType.GET_ALBUM_INFO, albumId, getLanguage());

		startCached(msg, RequestType.GET_ALBUM_INFO, requestCache, key, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				return getBrowseClient().getAlbumInfo(albumId);
			}
		});
	}

	public void getSongInfo(String songId) {
		// Uses the app's current language, the same one removeSongFromCache puts in its key.
		getSongInfo(songId, UserApplication.getInstance().getLanguage());
	}

	public void getSongInfo(final String songId, final String language) {
		Message msg = Message.obtain();
		msg.getData().putString("songId", songId);
		msg.getData().putString(LANGUAGE, language);
		// The language is an argument here, so it is part of both the cache key and the message
		// data.
		String key = createKey(RequestType.GET_SONG_INFO, songId, language);

		startCached(msg, RequestType.GET_SONG_INFO, requestCache, key, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				BrowseClient client = getBrowseClient();
				// Must come after getBrowseClient, which resets the shared client to the app
				// language; this override stays until the next get...Client call on any thread.
				client.setLanguage(language);
				return client.getSongInfo(songId);
			}
		});
	}

	public void removeSongFromCache(String songId) {
		// Only the entry for the app's current language is touched; ending it with null is the
		// same call startCached makes after a failed load.
		String key = createKey(RequestType.GET_SONG_INFO, songId, getLanguage());
		requestCache.finishLoading(key, null);
	}

	public void downloadImage(final String url) {
		// An empty URL sends nothing and no handler is told; a null URL throws
		// NullPointerException here.
		if (url.length() != 0) {
			Message msg = Message.obtain();
			msg.getData().putString(URL, url);

			startCached(msg, RequestType.DOWNLOAD_IMAGE, imageCache, url, new RequestExecutor() {
				@Override
				public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
					return reallyDownloadImage(url);
				}
			});
		}
	}

	public Bitmap downloadImageSynchronous(final String url) {
		Bitmap res = null;
		// Blocks the calling thread for the whole download. Null is returned for an empty URL or a
		// failed download, because a failure leaves the exception in obj, which is not a Bitmap.
		if (url.length() != 0) {
			Object bitmap = startCachedSynchronous(Message.obtain(), imageCache, url, new RequestExecutor() {
				@Override
				public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
					return reallyDownloadImage(url);
				}
			});
			if (bitmap instanceof Bitmap) {
				res = (Bitmap) bitmap;
			}
		}
		return res;
	}

	public void search(final ItemType itemType, final SearchParams params, final int page) {
		Message msg = Message.obtain();
		// Only ALBUM, SONG and ARTIST map to a request type; the page goes in arg1 so the handler
		// knows which page it got.
		RequestType type = null;
		if (itemType == ItemType.ALBUM)
			type = RequestType.SEARCH_ALBUMS;
		if (itemType == ItemType.SONG)
			type = RequestType.SEARCH_SONGS;
		if (itemType == ItemType.ARTIST)
			type = RequestType.SEARCH_ARTISTS;
		msg.arg1 = page;

		startNonCached(msg, type, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				// Prefix searches ignore isViewAll; other searches pass it to the server.
				if (params.isByPrefix())
					return getBrowseClient().searchByPrefix(itemType, params.getQuery(), page);
				return getBrowseClient().search(itemType, params.getQuery(), params.isViewAll(), page);
			}
		});
	}

	public void login(final String email, final String password) {
		Message msg = Message.obtain();
		startNonCached(msg, RequestType.SIGN_IN, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				// checkSubscription runs only if login returns without throwing, and posts its own
				// HAS_SUBSCRIPTION result apart from the SIGN_IN one.
				String res = getAuthenticationClient().login(email, password);
				checkSubscription();
				return res;
			}
		});

	}

	public void register(final String email, final String password) {
		Message msg = Message.obtain();
		startNonCached(msg, RequestType.REGISTER, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				try {
					// res[0] is the server's verdict and res[1] the payload sent as obj; the
					// verdict goes in arg1 because what is SUCCESS for any call that returns.
					Object[] res = getAuthenticationClient().register(email, password);
					if ((Boolean) res[0])
						msg.arg1 = SUCCESS;
					else
						msg.arg1 = FAIL;
					return res[1];
				} catch (UnsuccessfulRequestException e) {
					// The exception becomes a returned string, so handlers get what SUCCESS, arg1
					// FAIL and localized failure text in obj, instead of the silent drop
					// notifyHandlers gives to FAIL.
					msg.arg1 = FAIL;
					return UserApplication.getInstance().getResources().getString(R.string.registration_failed);
				}

			}
		});
	}

	public boolean isLoggedIn() {
		return getAuthenticationClient().isLoggedIn();
	}

	public void logout() {
		// Logs out on the caller's thread, then tells HAS_SUBSCRIPTION handlers obj false; what
		// stays 0, not FAIL, so notifyHandlers delivers it.
		getAuthenticationClient().logout();
		Message msg = Message.obtain();
		msg.obj = false;
		notifyHandlers(RequestType.HAS_SUBSCRIPTION, msg);
	}

	public void getPlaylists(final int page) {
		Message msg = Message.obtain();
		msg.arg1 = page;
		startNonCached(msg, RequestType.GET_PLAYLISTS, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				// Reads the page back from arg1, set above, rather than from the captured
				// argument; both hold the same value.
				return getPlaylistClient().getPlaylists(msg.arg1);
			}
		});
	}

	public void setDefaultPlaylist(final String playlistId) {
		Message msg = Message.obtain();
		msg.getData().putString(ID, playlistId);
		startNonCached(msg, RequestType.SET_DEFAULT_PLAYLIST, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				getPlaylistClient().setDefaultPlaylist(playlistId);
				return null;
			}
		});
	}

	public void createPlaylist(final String name) {
		Message msg = Message.obtain();
		startNonCached(msg, RequestType.CREATE_PLAYLIST, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				return getPlaylistClient().createPlaylist(name);
			}
		});
	}

	public void deletePlaylist(final String id) {
		Message msg = Message.obtain();
		startNonCached(msg, RequestType.DELETE_PLAYLIST, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				getPlaylistClient().deletePlaylist(id);
				// Returns the id so the DELETE_PLAYLIST handler can tell which playlist went.
				return id;
			}
		});
	}

	public void getPlaylistSongs(final String playlistId, final int page) {
		Message msg = Message.obtain();
		msg.arg1 = page;
		msg.getData().putString(ID, playlistId);
		startNonCached(msg, RequestType.GET_PLAYLIST_SONGS, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				return getPlaylistClient().getPlaylistContent(playlistId, page);
			}
		});
	}

	public void getAllPlaylistSongs(final String playlistId) {
		Message msg = Message.obtain();
		msg.getData().putString(ID, playlistId);
		startNonCached(msg, RequestType.GET_ALL_PLAYLIST_SONGS, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				PlaylistClient client = getPlaylistClient();
				List<Song> res = new ArrayList<Song>();
				List<Song> cur;
				// Pages from 1 until a page comes back empty: with 10 songs on pages 1 and 2 and
				// page 3 empty, it makes three calls and returns 20 songs. A failure on any page
				// discards the pages already read and reports FAIL.
				int curPage = 1;
				do {
					cur = client.getPlaylistContent(playlistId, curPage);
					res.addAll(cur);
					curPage++;
				} while (!cur.isEmpty());
				return res;
			}
		});

	}

	public void addToPlaylist(final ItemType type, final String id) {
		Message msg = Message.obtain();
		msg.getData().putString(ID, id);
		startNonCached(msg, RequestType.ADD_TO_PLAYLIST, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				getPlaylistClient().addItemToPlaylist(type, id);
				return null;
			}
		});
	}

	public void deleteSongFromPlaylist(final String playlistId, final String songId) {
		Message msg = Message.obtain();
		msg.getData().putString(ID, songId);
		startNonCached(msg, RequestType.DELETE_SONG_FROM_PLAYLIST, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				getPlaylistClient().deleteSongFromPlaylist(playlistId, songId);
				return null;
			}
		});
	}

	public void moveSongInPlaylist(final String playlistId, final String songId, int from, int to) {
		// Moving from 2 to 5 gives 3, sent as DOWN by 3; from 5 to 2 gives -3, sent as UP by 3.
		// Equal positions send no request and notify no one.
		final int positions = to - from;
		Message msg = Message.obtain();
		msg.getData().putString(ID, songId);
		if (positions != 0) {
			startNonCached(msg, RequestType.MOVE_SONG_IN_PLAYLIST, new RequestExecutor() {
				@Override
				public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
					getPlaylistClient().moveSongInPlaylist(songId, playlistId,
							positions > 0 ? MoveDirection.DOWN : MoveDirection.UP, Math.abs(positions));
					return null;
				}
			});
		}

	}

	public void loadAndSaveSongsForOppositeLanguage(final List<Song> songs) {
		if (!UserApplication.getInstance().isOnline()) {
			android.util.Log.i("Could", "no internet");
		} else {
			
			// Fetches each song again in the other language and merges it into its stored row, one
			// song at a time on a single pool thread; no handler is told.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						BrowseClient client = getBrowseClient();
						String language;
						// The fetched language is the opposite of the app's, so the flag passed to
						// the DAO is true exactly when the fetched data is English.
						if (UserApplication.getInstance().isEnglish())
							language = UserApplication.ARABIC.getLanguage();
						else
							language = UserApplication.ENGLISH.getLanguage();
						// Overrides the language getBrowseClient just set; the shared client keeps
						// it until its next get...Client call.
						client.setLanguage(language);
						SongDao dao = OpenHelperManager.getHelper(UserApplication.getInstance(), DatabaseHelper.class)
								.getSongDao();
						for (Song song : songs) {
							Song res = client.getSongInfo(song.getId());
							// Locking on the DAO class serializes these writes with any other code
							// that locks the same class.
							synchronized (SongDao.class) {
								dao.updateLanguageAndMissingInformation(res, !UserApplication.getInstance().isEnglish());
							}

						}
						OpenHelperManager.releaseHelper();
					} catch (UnsuccessfulRequestException e) {
						// A failure on one song ends the loop, so the songs after it are left as
						// they were.
						Log.d(TAG, "Error on loading song", e);
					}
				}
			});
		}
	}

	public void notifyDownload(final String itemId, final int count) {
		if (!UserApplication.getInstance().isOnline()) {
			android.util.Log.i("Could", "no internet");
		} else {
			executor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						// Fire-and-forget: no handler is told, and a failure is only logged.
						getMiscClient().notifyDownload(itemId, count);
					} catch (UnsuccessfulRequestException e) {
						Log.d(TAG, "Error on notifying download", e);
					}
				}
			});
		}
	}

	public void getMyDownloadsSongs(final int page) {
		Message msg = Message.obtain();
		msg.arg1 = page;
		startNonCached(msg, RequestType.GET_MY_DOWNLOADS_SONGS, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				return getBrowseClient().getMyDownloads(ItemType.SONG, page);
			}
		});
	}

	public void getMyDownloadsAlbums(final int page) {
		Message msg = Message.obtain();
		msg.arg1 = page;
		startNonCached(msg, RequestType.GET_MY_DOWNLOADS_ALBUMS, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				return getBrowseClient().getMyDownloads(ItemType.ALBUM, page);
			}
		});
	}

	public void getAllArtistSongs(final String artistId) {
		final Message msg = Message.obtain();
		msg.getData().putString(ID, artistId);
		String key = createKey(RequestType.GET_ALL_ARTIST_SONGS, artistId, getLanguage());

		startCached(msg, RequestType.GET_ALL_ARTIST_SONGS, requestCache, key, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				// Reads the artist id back from the message data and pages from 1 until an empty
				// page; the whole list is cached under the artist and language key.
				String artistId = msg.getData().getString(ID);
				BrowseClient client = getBrowseClient();
				List<Song> res = new ArrayList<Song>();
				List<Song> cur;
				int curPage = 1;
				do {
					cur = client.getArtistSongs(artistId, curPage);
					res.addAll(cur);
					curPage++;
				} while (!cur.isEmpty());
				return res;
			}
		});
	}

	public void getAllArtistSongsByTracks(final String id, final String sort, final int page) {
		final Message msg = Message.obtain();
		msg.getData().putString(ID, id);
		msg.arg1 = page;
		msg.getData().putString("sort", sort);
		// Sort and page are both in the key, so each sort order and page is cached apart.
		String key = createKey(RequestType.GET_ALL_ARTIST_SONGS_BYSORT, id, sort, page, getLanguage());

		startCached(msg, RequestType.GET_ALL_ARTIST_SONGS_BYSORT, requestCache, key, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				String artistId = msg.getData().getString(ID);
				String sort = msg.getData().getString("sort");
				BrowseClient client = getBrowseClient();
				return client.getArtistSongsByTracks(artistId, msg.arg1, sort);
			}
		});
	}

	public void getArtistSongs(final String id, final int page) {
		final Message msg = Message.obtain();
		msg.getData().putString(ID, id);
		msg.arg1 = page;
		String key = createKey(RequestType.GET_ARTIST_SONGS, id, page, getLanguage());

		startCached(msg, RequestType.GET_ARTIST_SONGS, requestCache, key, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				return getBrowseClient().getArtistSongs(id, page);
			}
		});
	}

	public void notifyItemPlayed(final ItemType item, final String id) {
		if (!UserApplication.getInstance().isOnline()) {
			android.util.Log.i("Could", "no internet");
		} else {
			executor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						// Only SONG and ALBUM are reported; any other type throws an unchecked
						// exception on the pool thread, which the catch below does not handle.
						switch (item) {
						case SONG:
							getMiscClient().notifySongPlayed(id);
							break;
						case ALBUM:
							getMiscClient().notifyAlbumPlayed(id);
							break;
						default:
							throw new RuntimeException("Item " + item + " is not supported for played notification");
						}
					} catch (UnsuccessfulRequestException e) {
						Log.d(TAG, "Error in play notification", e);
					}
				}
			});
		}
	}

	public void updateSongRating(final String songId, final int rating) {
		Message msg = Message.obtain();
		startNonCached(msg, RequestType.SONG_RATING_UPDATED, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				getMiscClient().updateSongRating(songId, rating);
				// Returns null, so the handler gets SUCCESS with obj null; only completion is
				// reported.
				return null;
			}
		});
	}

	public void loginFacebook(final String email, final String id) {
		if (!UserApplication.getInstance().isOnline()) {
			android.util.Log.i("Could", "no internet");
		} else {
			executor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						getAuthenticationClient().loginFacebook(email, id);
					} catch (UnsuccessfulRequestException e) {
						Log.e(TAG, "Couldn't login in TunesHub via Facebook", e);
					}
					// Runs whether or not the login succeeded; when not logged in,
					// checkSubscription reports false.
					checkSubscription();
				}
			});

		}
	}

	public void clearRequestCache() {
		// Empties the request cache for all types and languages; the image cache is kept.
		requestCache.invalidateAll();
	}

	public void changePassword(final String newPassword) {
		Message msg = Message.obtain();
		startNonCached(msg, RequestType.CHANGE_PASSWORD, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				return getAuthenticationClient().changePassword(newPassword);
			}
		});
	}

	public void forgotPassword(final String email) {
		Message msg = Message.obtain();
		startNonCached(msg, RequestType.FORGOT_PASSWORD, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				return getAuthenticationClient().forgotPassword(email);
			}
		});
	}

	public void okToDownload(final ItemType type, final String id) {
		Message msg = Message.obtain();
		msg.getData().putString(ID, id);
		// Type and id go into the data bundle so the OK_TO_DOWNLOAD handler can tell which item
		// the answer is for.
		msg.getData().putSerializable(TYPE, type);
		startNonCached(msg, RequestType.OK_TO_DOWNLOAD, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				return getMiscClient().okToDownload(type, id);
			}
		});

	}

	public void downloadMyPurchases(List<DownloadEntity> purchases) {
		for (DownloadEntity de : purchases) {
			// Starts one download per entry in list order, passing false as the third argument
			// each time.
			Download.INSTANCE.download(de.getType(), de.getId(), false);
		}

	}

	public void checkSubscription() {
		Message msg = Message.obtain();
		startNonCached(msg, RequestType.HAS_SUBSCRIPTION, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				// Skips the network when logged out and reports false, with what SUCCESS.
				return isLoggedIn() ? getAuthenticationClient().hasSubscription() : false;
			}
		});
	}

	public void downloadPlayerBackgroundImage(final boolean portrait) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The URL lookup runs on this pool thread; startCached then queues the image
					// download as a second pool task, unless the cache already holds it or it is
					// already loading.
					String url = getMiscClient().getBackgroundImageUrl();
					if (portrait)
						url = url.toLowerCase().replace(".jpg", "p.jpg");
					final String fullUrl = url;
					startCached(Message.obtain(), RequestType.DOWNLOAD_PLAYER_BACKGROUND_IMAGE, imageCache, fullUrl,
							new RequestExecutor() {
								@Override
								public Object execute(Message msg) throws UnsuccessfulRequestException,
										NotAuthenticatedException {
									try {
										// This URL is used as given, while reallyDownloadImage
										// prefixes SERVER_URL. An OutOfMemoryError while decoding
										// is turned into a failure, so the cache entry ends as
										// null and handlers are still told.
										URL realUrl = new URL(fullUrl);
										return BitmapFactory
												.decodeStream((InputStream) realUrl.getContent());
									} catch (MalformedURLException e) {
										throw new UnsuccessfulRequestException(e);
									} catch (IOException e) {
										throw new UnsuccessfulRequestException(e);
									} catch (OutOfMemoryError e) {
										throw new UnsuccessfulRequestException(e);
									}
								}
							});
				} catch (UnsuccessfulRequestException e) {
					Log.e(TAG, "Couldn't get background image url", e);
				}

			}
		});

	}

	public void shareByEmail(final ShareableItem item, final String fromEmail, final String toEmail) {
		Message msg = Message.obtain();
		startNonCached(msg, RequestType.SHARE_BY_EMAIL, new RequestExecutor() {
			@Override
			public Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException {
				Object[] res = getMiscClient().shareByEmail(item, fromEmail, toEmail);
				// arg1 is SUCCESS for a true verdict and 0 otherwise; res[1] goes out as obj.
				if ((Boolean) res[0])
					msg.arg1 = SUCCESS;
				else
					msg.arg1 = 0;
				return res[1];
			}
		});

	}

	private Bitmap reallyDownloadImage(String url) throws UnsuccessfulRequestException {
		// Checked here as well because downloadImageSynchronous reaches this without going through
		// startCached.
		if (!UserApplication.getInstance().isOnline()) {
			android.util.Log.i("Could", "no internet");
			throw new UnsuccessfulRequestException("no internet");
		} else {
			try {
				// url is a path relative to SERVER_URL: "img/a.png" is fetched from SERVER_URL
				// followed by "img/a.png". BitmapFactory.decodeStream returns null for data it
				// cannot decode, which then counts as a success with obj null.
				URL realUrl = new URL(SERVER_URL + url);
				return BitmapFactory.decodeStream((InputStream) realUrl.getContent());
			} catch (MalformedURLException e) {
				throw new UnsuccessfulRequestException(e);
			} catch (IOException e) {
				throw new UnsuccessfulRequestException(e);
			}
		}
	}

	private String getLanguage() {
		return UserApplication.getInstance().getLanguage();
	}

	private AuthenticationClient getAuthenticationClient() {
		// Set on every fetch, so a change of app language applies from the next request on.
		authenticationClient.setLanguage(UserApplication.getInstance().getLanguage());
		return authenticationClient;
	}

	private PlaylistClient getPlaylistClient() {
		playlistClient.setLanguage(UserApplication.getInstance().getLanguage());
		return playlistClient;
	}

	private BrowseClient getBrowseClient() {
		browseClient.setLanguage(UserApplication.getInstance().getLanguage());
		return browseClient;
	}

	private MiscClient getMiscClient() {
		miscClient.setLanguage(UserApplication.getInstance().getLanguage());
		return miscClient;
	}

	private void startNonCached(final Message msg, final RequestType type, final RequestExecutor requestExecutor) {
		// When offline, the request is dropped after a log line and no handler is told, so a
		// caller waiting on a result gets nothing.
		if (!UserApplication.getInstance().isOnline()) {
			android.util.Log.i("Could", "no internet");
		} else {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					// Runs on a pool thread; res is msg itself, changed in place.
					Message res = executeAndWrapExceptions(msg, requestExecutor);
					notifyHandlers(type, res);
				}
			});
		}
	}

	private void startCached(final Message msg, final RequestType type, final Cache cache, final String key,
			final RequestExecutor requestExecutor) {
		if (!UserApplication.getInstance().isOnline()) {
			android.util.Log.i("Could", "no internet");
		} else {
			// The code treats null as the signal to load now. Cache.LOADING means another call is
			// loading this key, so this call sends nothing and its subscribers get that load's
			// broadcast. Anything else is the stored result.
			Object cached = cache.getAndStartIfNecessary(key);
			if (cached == null) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						Message res = executeAndWrapExceptions(msg, requestExecutor);
						// A failed load ends the entry with null, so the exception itself is never
						// stored.
						if (res.what == SUCCESS)
							cache.finishLoading(key, res.obj);
						else
							cache.finishLoading(key, null);
						// msg and res are the same object, so this sends the outcome just
						// recorded.
						notifyHandlers(type, msg);
					}
				});
			} else if (cached != Cache.LOADING) {
				Log.d(TAG, "Hit cache " + cache + ", key: " + key);
				msg.what = SUCCESS;
				msg.obj = cached;
				// Hits are delivered from the calling thread; image hits reach handlers on this
				// looper at once.
				if (type == RequestType.DOWNLOAD_IMAGE)
					notifyHandlersInCurrentThread(type, msg);
				else
					notifyHandlers(type, msg);
			}
		}
	}

	private Object startCachedSynchronous(final Message msg, final Cache cache, final String key,
			final RequestExecutor requestExecutor) {
		Object cached = cache.getAndStartIfNecessary(key);
		// Also loads on LOADING instead of waiting, so this and another thread may both fetch the
		// same key.
		if (cached == null || cached == Cache.LOADING) {
			Message res = executeAndWrapExceptions(msg, requestExecutor);
			if (res.what == SUCCESS) {
				cache.finishLoading(key, res.obj);
			} else {
				cache.finishLoading(key, null);
			}
			// On failure obj holds the exception, which downloadImageSynchronous filters out.
			cached = res.obj;
		} else {
			Log.d(TAG, "Hit cache " + cache + ", key: " + key);
		}
		return cached;
	}

	private Message executeAndWrapExceptions(Message msg, RequestExecutor executor) {
		// Changes and returns the same Message. Only the two checked exception types are caught,
		// so an unchecked one ends the pool task and no handler is told.
		try {
			Object res = executor.execute(msg);
			msg.what = SUCCESS; // remember last success and fail
								// results (used because this
								// object is copied to all subscribed
								// handlers)
			msg.obj = res;
		} catch (UnsuccessfulRequestException e) {
			msg.what = FAIL;
			msg.obj = e;
		} catch (NotAuthenticatedException e) {
			msg.what = FAIL;
			msg.obj = e;
		}
		return msg;
	}

	/**
	 * One request's work, run on a pool thread. Its return value becomes obj, and it may write
	 * arg1 on the message it gets, as register and shareByEmail do.
	 */
	private interface RequestExecutor {
		Object execute(Message msg) throws UnsuccessfulRequestException, NotAuthenticatedException;
	}

	public static String createKey(Object... parts) {
		// Every part, including the last, is followed by a semicolon: parts "a", 3 and "en" give
		// "a;3;en;". A null part appends "null".
		final StringBuilder stb = new StringBuilder();
		for (Object part : parts)
			stb.append(part).append(";");
		return stb.toString();
	}

	/**
	 * Pairs a Handler with the one RequestType it listens for.
	 */
	private class TypedHandler {

		private RequestType type;

		private Handler handler;

		private TypedHandler(RequestType type, Handler handler) {
			this.type = type;
			this.handler = handler;
		}

		public RequestType getType() {
			return type;
		}

		public Handler getHandler() {
			return handler;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof TypedHandler))
				return false;

			TypedHandler that = (TypedHandler) o;

			// Equal only when handler and type both match; unsubscribe does not use this, as it
			// compares handlers alone.
			if (!handler.equals(that.handler))
				return false;
			return type == that.type;

		}

		@Override
		public int hashCode() {
			int result = type.hashCode();
			result = 31 * result + handler.hashCode();
			return result;
		}
	}

}
