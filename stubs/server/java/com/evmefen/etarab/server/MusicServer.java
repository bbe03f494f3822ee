/*
 * Stands in for the app's music server (tunes-hub.example, service.example, ip-lookup.example,
 * music.example, shop/help pages, the Twitter service) for runs and tests on this machine.
 */
package com.evmefen.etarab.server;

import com.evmefen.etarab.server.Accounts.Account;
import com.evmefen.etarab.server.Accounts.Playlist;
import com.evmefen.etarab.server.Catalogue.Item;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The music server on 127.0.0.1 at the port of etarab.server.url (8765 by default): the REST API
 * under /NG/, images, the session token, the IP lookup, MP3 files behind Basic authentication, the
 * ad video, the shop and help pages and the Twitter service. State is kept in memory; tests read
 * and set it through the public methods.
 */
public class MusicServer implements HttpHandler {
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final String AUTHORIZATION = "Basic "
			+ Base64.getEncoder().encodeToString("YOUR_USERNAME:YOUR_PASSWORD".getBytes(UTF_8));
	/** Endpoints that answer 401 without a session. */
	private static final Set<String> NEED_ACCOUNT = new HashSet<String>(Arrays.asList("changePassword", "IsSubOK",
			"myDownloads", "IsArtistFollowed", "FollowAnArtist", "UnFollowAnArtist", "ArtistsIFollowBadge",
			"updateFollowLastAccessed", "ArtistsIFollow", "OK2Download", "ShareByMail", "UpdateGenderDob",
			"getplaylists", "createPlaylist", "updatePlaylist", "setDefaultPlaylist", "playListContent",
			"addToPlaylist", "moveSongInPlaylist", "deletePlaylist", "deleteSongFromPlaylist"));
	private static final Map<String, String> PAGE_TITLES = new HashMap<String, String>();
	private static final Pattern MP3 = Pattern.compile("/music/([^/]+)/(\\d+)(_LowBPS)?\\.mp3");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	/** About 5 s of silent MPEG-1 Layer III frames: 128 kbit/s and 64 kbit/s at 44.1 kHz. */
	private static final byte[] HIGH_QUALITY = mp3(0x90, 417), LOW_QUALITY = mp3(0x50, 208);
	/** The start of an MP4 file: the device's player is simulated. */
	private static final byte[] AD_VIDEO = {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm'};

	private static MusicServer instance;

	static {
		String[] titles = {"PaymentOptions.aspx", "Buy a song", "PaymentOptionsAl.aspx", "Buy an album",
				"Payment.aspx", "Buy a playlist", "account2.aspx", "Subscription", "AdInfo.aspx", "About this ad",
				"customer.aspx", "Customer service", "TermsAndConditions.aspx", "Terms and conditions",
				"PrivacyPolicy.html", "Privacy policy"};
		for (int i = 0; i < titles.length; i += 2) {
			PAGE_TITLES.put(titles[i], titles[i + 1]);
		}
	}

	private final String base;
	private Catalogue catalogue;
	private Accounts accounts;
	private final Set<String> devices = new LinkedHashSet<String>();
	private final List<String> mails = new ArrayList<String>();
	private final List<String> tweets = new ArrayList<String>();
	private final List<String> musicRequests = new ArrayList<String>();
	/** Twitter request tokens with their callbacks. */
	private final Map<String, String> requestTokens = new HashMap<String, String>();

	private MusicServer(int port) throws IOException {
		base = "http://127.0.0.1:" + port;
		reset();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "music-server");
				thread.setDaemon(true);
				return thread;
			}
		}));
		server.start();
	}

	/** Starts the server once for this class loader and returns it. */
	public static synchronized MusicServer start() {
		if (instance == null) {
			int port = URI.create(System.getProperty("etarab.server.url", "http://127.0.0.1:8765/NG/")).getPort();
			try {
				instance = new MusicServer(port == -1 ? 8765 : port);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot listen on port " + port, e);
			}
		}
		return instance;
	}

	public static MusicServer get() {
		return instance;
	}

	/** Restores the catalogue as shipped and forgets accounts, sessions, devices, mails and tweets. */
	public synchronized void reset() {
		catalogue = new Catalogue();
		accounts = new Accounts();
		devices.clear();
		mails.clear();
		tweets.clear();
		musicRequests.clear();
		requestTokens.clear();
	}

	/** Lets the account download the song or album, or every playlist (type "playlist", any id). */
	public synchronized void setPaid(String email, String type, String id) {
		accounts.get(email).paid.add("playlist".equals(type) ? type : type + "_" + id);
	}

	/** A subscription also lets the account download everything. */
	public synchronized void setSubscribed(String email, boolean subscribed) {
		accounts.get(email).subscribed = subscribed;
	}

	public synchronized boolean checkPassword(String email, String password) {
		Account account = accounts.get(email);
		return account != null && password.equals(account.password);
	}

	public synchronized String getGender(String email) {
		return accounts.get(email).gender;
	}

	public synchronized String getDob(String email) {
		return accounts.get(email).dob;
	}

	public synchronized int getPlayCount(String songId) {
		return catalogue.get(songId, "song").plays;
	}

	public synchronized int getAlbumPlayCount(String albumId) {
		return catalogue.get(albumId, "album").plays;
	}

	/** The DoIncrement count of a song or an album. */
	public synchronized int getDownloadCount(String id) {
		return catalogue.items.get(id).downloads;
	}

	public synchronized int getRatingCount(String songId) {
		return catalogue.get(songId, "song").ratings;
	}

	/** Push registration ids. */
	public synchronized Set<String> getRegisteredDevices() {
		return new LinkedHashSet<String>(devices);
	}

	public synchronized List<String> getSentMails() {
		return new ArrayList<String>(mails);
	}

	public synchronized List<String> getTweets() {
		return new ArrayList<String>(tweets);
	}

	/** The paths of the MP3 requests that passed authentication, in order. */
	public synchronized List<String> getMusicRequests() {
		return new ArrayList<String>(musicRequests);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			if (path.startsWith("/music/")) {
				music(exchange, path);
			} else if (path.startsWith("/twitter/")) {
				twitter(exchange, path, query);
			} else if (path.startsWith("/shop/") || path.startsWith("/musicstore/") || path.startsWith("/publisher/")) {
				page(exchange, path, query);
			} else if (path.equals("/NG/getToken.aspx")) {
				// No content: the client never reads this reply, and an unread body keeps its connection.
				exchange.getResponseHeaders().add("Set-Cookie", "TOKEN=" + accounts.randomText() + "; Path=/");
				send(exchange, 204, null, new byte[0]);
			} else if (path.equals("/ip.php")) {
				send(exchange, 200, "text/plain", exchange.getRemoteAddress().getAddress().getHostAddress());
			} else if (path.equals("/ads/ad.mp4")) {
				send(exchange, 200, "video/mp4", AD_VIDEO);
			} else if (path.endsWith(".png") || path.endsWith(".jpg")) {
				// Not image/png: the JVM's URL.getContent() would hand an image producer, not the stream, to the app.
				send(exchange, 200, "application/octet-stream", png(path));
			} else if (path.startsWith("/NG/") && path.endsWith(".aspx")) {
				api(exchange, path.substring(4, path.length() - 5), query);
			} else {
				send(exchange, 404, "text/plain", "Not found");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	private void api(HttpExchange exchange, String name, Map<String, String> query) throws IOException {
		String text = Catalogue.read(exchange.getRequestBody()).trim();
		Object reply;
		synchronized (this) {
			String session = null;
			for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
				for (String cookie : header.split(";")) {
					session = cookie.trim().startsWith("SESSIONID=") ? cookie.trim().substring(10) : session;
				}
			}
			Account account = accounts.session(session);
			if (account == null && NEED_ACCOUNT.contains(name)) {
				send(exchange, 401, "text/plain", "Sign in first");
				return;
			}
			try {
				reply = answer(exchange, name, query, new JSONObject(text.isEmpty() ? "{}" : text), account,
						"en".equals(query.get("lang")));
			} catch (JSONException e) {
				send(exchange, 400, "text/plain", String.valueOf(e));
				return;
			} catch (NumberFormatException e) {
				send(exchange, 400, "text/plain", String.valueOf(e));
				return;
			}
		}
		if (reply == null) {
			send(exchange, 404, "text/plain", "Not found: " + name);
		} else {
			send(exchange, 200, "application/json; charset=utf-8", reply.toString());
		}
	}

	/** The reply of an endpoint: a JSON object or array, or null for an unknown item or endpoint. */
	private Object answer(HttpExchange exchange, String name, Map<String, String> query, JSONObject body,
			Account account, boolean english) throws JSONException {
		int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
		Set<String> followed = account == null ? Collections.<String>emptySet() : account.follows.keySet();
		String filter = query.get("filter");
		String type = query.get("type");
		Item item;
		Playlist playlist;
		switch (name) {
			case "doLogin":
				account = accounts.get(body.getString("email"));
				if (account == null || !body.getString("password").equals(account.password)) {
					return success(false).put("message", text(english, "Wrong email or password",
							"البريد الإلكتروني أو كلمة المرور غير صحيحة"));
				}
				return signIn(exchange, account);
			case "loginFB":
				account = accounts.get(query.get("email"));
				return signIn(exchange, account != null ? account : accounts.add(query.get("email"), null));
			case "register":
				if (!body.getString("email").contains("@") || body.getString("password").length() < 4) {
					return new JSONObject().put("success", false).put("error", text(english,
							"Enter a valid email and a password of at least 4 characters",
							"أدخل بريدا إلكترونيا صحيحا وكلمة مرور من 4 أحرف على الأقل"));
				} else if (accounts.get(body.getString("email")) != null) {
					return new JSONObject().put("success", false).put("error", text(english,
							"This email is already registered", "هذا البريد الإلكتروني مسجل من قبل"));
				}
				accounts.add(body.getString("email"), body.getString("password"));
				return new JSONObject().put("success", true).put("message", text(english,
						"Your account has been created, you can sign in now", "تم إنشاء حسابك، يمكنك تسجيل الدخول الآن"));
			case "changePassword":
				if (body.getString("newPassword").length() < 4) {
					return success(false).put("error", text(english, "The password must have at least 4 characters",
							"يجب أن تتكون كلمة المرور من 4 أحرف على الأقل"));
				}
				account.password = body.getString("newPassword");
				return success(true);
			case "forgotPassword":
				account = accounts.get(query.get("email"));
				if (account == null) {
					return success(false).put("error", text(english, "No account has this email",
							"لا يوجد حساب بهذا البريد الإلكتروني"));
				}
				mails.add(account.email + ": password reminder");
				return success(true).put("message", text(english, "Your password has been sent to your email",
						"تم إرسال كلمة المرور إلى بريدك الإلكتروني"));
			case "IsSubOK":
				return new JSONObject().put("valid", String.valueOf(account.subscribed));
			case "getAlbumInfo":
				item = catalogue.get(query.get("albumId"), "album");
				return item == null ? null : catalogue.json(item, english, true);
			case "getArtistInfo":
				item = catalogue.get(query.get("artistId"), "artist");
				return item == null ? null : catalogue.json(item, english, true);
			case "getSongInfo":
				item = catalogue.get(query.get("songId"), "song");
				return item == null ? null : catalogue.json(item, english, true);
			case "featuredItems":
				return catalogue.page(catalogue.featured(), page, english, true);
			case "albums":
				return catalogue.page(catalogue.filter(catalogue.albums, filter, followed), page, english, false);
			case "artists":
				return catalogue.page(catalogue.filter(catalogue.artists, filter, followed), page, english, false);
			case "songs":
				if ("artist_songs".equals(filter)) {
					item = catalogue.get(query.get("artistId"), "artist");
					return item == null ? null : catalogue.page(item.songs(), page, english, false);
				}
				return catalogue.page(catalogue.filter("new".equals(filter) ? catalogue.singles : catalogue.songs,
						filter, followed), page, english, false);
			case "GetArtistsTracksBy":
				item = catalogue.get(query.get("artistId"), "artist");
				return item == null ? null
						: catalogue.page(catalogue.sort(item.songs(), query.get("sort"), english), page, english, false);
			case "search":
			case "searchByPrefix":
				List<Item> found = catalogue.search("artist".equals(type) ? catalogue.artists
						: "album".equals(type) ? catalogue.albums : catalogue.songs, query.get("query"),
						name.equals("searchByPrefix"), english);
				// Without view_all only the first page is answered.
				return catalogue.page(found, "false".equals(query.get("view_all")) && page > 1 ? 0 : page, english, false);
			case "myDownloads":
				List<Item> downloads = new ArrayList<Item>();
				for (Item download : account.downloads) {
					if (download.kind.equals(type)) {
						downloads.add(0, download);
					}
				}
				JSONArray objects = new JSONArray();
				for (Item download : Catalogue.page(downloads, page)) {
					objects.put(catalogue.json(download, english, false).put("objectId", download.id)
							.put("objectName", download.name(english)));
				}
				return objects;
			case "IsArtistFollowed":
				return new JSONObject().put("followed", String.valueOf(followed.contains(query.get("artistId"))));
			case "FollowAnArtist":
				item = catalogue.get(query.get("artistId"), "artist");
				if (item != null && !followed.contains(item.id)) {
					account.follows.put(item.id, catalogue.now());
				}
				return success(item != null);
			case "UnFollowAnArtist":
				return success(account.follows.remove(query.get("artistId")) != null);
			case "ArtistsIFollowBadge":
				return new JSONObject().put("count", accounts.followBadge(account));
			case "updateFollowLastAccessed":
				account.followLastAccessed = catalogue.now();
				return success(true);
			case "ArtistsIFollow":
				return catalogue.page(catalogue.filter(catalogue.featured(), "followed", followed), page, english, true);
			case "DoIncrement":
				item = catalogue.items.get(query.get("item"));
				if (item == null || "artist".equals(item.kind)) {
					return success(false);
				}
				item.downloads++;
				item.lastDownloaded = catalogue.now();
				if (account != null) {
					account.downloads.add(item);
				}
				return success(true);
			case "DoIncrementPlayCount":
			case "DoIncrementAlbumPlayCount":
				item = name.equals("DoIncrementPlayCount") ? catalogue.get(query.get("songnumber"), "song")
						: catalogue.get(query.get("albumnumber"), "album");
				if (item != null) {
					item.plays++;
					item.lastPlayed = catalogue.now();
				}
				return success(item != null);
			case "updateRating":
				item = catalogue.get(body.getString("objectId"), body.getString("objectType"));
				int rating = Integer.parseInt(body.getString("rating"));
				if (item == null || rating < 1 || rating > 5) {
					return success(false);
				}
				item.ratingSum += rating;
				item.ratings++;
				return success(true);
			case "OK2Download":
				String id = "album".equals(type) ? query.get("album") : query.get("song");
				boolean ok = account.subscribed || account.paid.contains("playlist".equals(type) ? type : type + "_" + id);
				item = catalogue.get(id, type);
				if (ok && item != null) {
					account.downloads.add(item);
				}
				return new JSONObject().put("status", ok ? "ok" : "not ok");
			case "ShareByMail":
				String receiver = query.get("receiverEmail");
				if (receiver == null || !receiver.contains("@")) {
					return success(false).put("error", text(english, "Enter a valid email address",
							"أدخل بريدا إلكترونيا صحيحا"));
				}
				item = catalogue.get("album".equals(type) ? query.get("album") : query.get("song"), type);
				mails.add(query.get("senderEmail") + " -> " + receiver + ": " + (item == null ? type : item.name(english)));
				return success(true).put("message", text(english, "Your message has been sent", "تم إرسال رسالتك"));
			case "GetAd":
				return new JSONObject().put("URL", base + "/ads/ad.mp4").put("linkURL", base + "/shop/NG/AdInfo.aspx")
						.put("getMoreInfo", String.valueOf(account == null || account.gender == null));
			case "UpdateGenderDob":
				boolean valid = String.valueOf(query.get("gender")).matches("[MF]") && isDate(query.get("dob"));
				if (valid) {
					account.gender = query.get("gender");
					account.dob = query.get("dob");
				}
				return success(valid);
			case "getiPadBGImage":
				return new JSONObject().put("imageUrl", base + "/NG/images/bg.jpg");
			case "registerDevice":
				devices.add(query.get("regId"));
				return success(true);
			case "unregisterDevice":
				devices.remove(query.get("regId"));
				return success(true);
			case "getplaylists":
				JSONArray playlists = new JSONArray();
				for (Playlist each : Catalogue.page(account.playlists, page)) {
					playlists.put(Accounts.json(account, each));
				}
				return playlists;
			case "createPlaylist":
				String playlistName = body.optString("playlistName").trim();
				return playlistName.isEmpty() ? success(false)
						: success(true).put("playlistId", accounts.create(account, playlistName).id);
			case "updatePlaylist":
				playlist = accounts.playlist(account, body.getString("playlistId"));
				if (playlist != null) {
					playlist.name = body.getString("playlistName");
				}
				return success(playlist != null);
			case "setDefaultPlaylist":
				playlist = accounts.playlist(account, body.getString("playlistId"));
				if (playlist != null) {
					account.defaultPlaylist = playlist;
				}
				return success(playlist != null);
			case "playListContent":
				playlist = accounts.playlist(account, query.get("playlistId"));
				return catalogue.page(playlist == null ? Collections.<Item>emptyList() : playlist.songs, page, english, false);
			case "addToPlaylist":
				item = catalogue.get(body.getString("objectId"), body.getString("objectType"));
				if (item == null || account.defaultPlaylist == null) {
					return success(false);
				}
				Accounts.add(account.defaultPlaylist, item.songs());
				return success(true);
			case "moveSongInPlaylist":
				playlist = accounts.playlist(account, body.getString("playlistId"));
				return success(playlist != null && Accounts.move(playlist, catalogue.get(body.getString("songId"), "song"),
						"down".equals(body.getString("moveDirection")),
						Integer.parseInt(body.getString("numberOfPositionsToMove"))));
			case "deletePlaylist":
				playlist = accounts.playlist(account, query.get("playlistId"));
				if (playlist != null) {
					accounts.delete(account, playlist);
				}
				return success(playlist != null);
			case "deleteSongFromPlaylist":
				playlist = accounts.playlist(account, query.get("playlistId"));
				return success(playlist != null && playlist.songs.remove(catalogue.get(query.get("songId"), "song")));
			default:
				return null;
		}
	}

	private JSONObject signIn(HttpExchange exchange, Account account) throws JSONException {
		exchange.getResponseHeaders().add("Set-Cookie", "SESSIONID=" + accounts.signIn(account) + "; Path=/");
		return success(true);
	}

	private static JSONObject success(boolean success) throws JSONException {
		return new JSONObject().put("success", String.valueOf(success));
	}

	private static String text(boolean english, String englishText, String arabicText) {
		return english ? englishText : arabicText;
	}

	/** A birth date as the ad form sends it, e.g. 1990-3-7. */
	private static boolean isDate(String date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d");
		format.setLenient(false);
		try {
			return date != null && date.matches("\\d{4}-\\d{1,2}-\\d{1,2}") && format.parse(date) != null;
		} catch (ParseException e) {
			return false;
		}
	}

	/** An MP3 after the Basic challenge of realm music.example, in whole or from a Range. */
	private void music(HttpExchange exchange, String path) throws IOException {
		if (!AUTHORIZATION.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"music.example\"");
			send(exchange, 401, "text/plain", "Unauthorized");
			return;
		}
		Matcher matcher = MP3.matcher(path);
		boolean found;
		synchronized (this) {
			musicRequests.add(path);
			found = matcher.matches() && catalogue.get(matcher.group(2), "song") != null
					&& matcher.group(2).startsWith(matcher.group(1)) && matcher.group(2).length() == matcher.group(1).length() + 3;
		}
		if (!found) {
			send(exchange, 404, "text/plain", "Not found");
			return;
		}
		byte[] data = matcher.group(3) == null ? HIGH_QUALITY : LOW_QUALITY;
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher bytes = range == null ? null : RANGE.matcher(range);
		if (bytes == null || !bytes.matches()) {
			send(exchange, 200, "audio/mpeg", data);
			return;
		}
		int from = Integer.parseInt(bytes.group(1));
		int to = bytes.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bytes.group(2)), data.length - 1);
		if (from >= data.length || from > to) {
			exchange.getResponseHeaders().add("Content-Range", "bytes */" + data.length);
			send(exchange, 416, null, new byte[0]);
			return;
		}
		exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		send(exchange, 206, "audio/mpeg", Arrays.copyOfRange(data, from, to + 1));
	}

	private static byte[] mp3(int bitrateByte, int frameSize) {
		byte[] data = new byte[192 * frameSize];
		for (int i = 0; i < data.length; i += frameSize) {
			data[i] = (byte) 0xFF;
			data[i + 1] = (byte) 0xFB;
			data[i + 2] = (byte) bitrateByte;
			data[i + 3] = 0x44;
		}
		return data;
	}

	/** A 64x64 PNG in one colour taken from the name. */
	private static byte[] png(String name) throws IOException {
		int hash = name.hashCode();
		byte[] pixels = new byte[64 * (1 + 64 * 3)];
		for (int i = 0; i < pixels.length; i++) {
			int x = i % (1 + 64 * 3);
			pixels[i] = x == 0 ? 0 : (byte) (64 + (hash >> ((x - 1) % 3 * 8) & 0x7F));
		}
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);
		deflater.write(pixels);
		deflater.close();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		chunk(out, "IHDR", new byte[] {0, 0, 0, 64, 0, 0, 0, 64, 8, 2, 0, 0, 0});
		chunk(out, "IDAT", compressed.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(UTF_8));
		crc.update(data);
		out.writeInt(data.length);
		out.write(type.getBytes(UTF_8));
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	/** Payment and help pages: they name the page; no payment can be made, and with ads=true a link leads into the ad. */
	private void page(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
		String file = path.substring(path.lastIndexOf('/') + 1);
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>");
		html.append(PAGE_TITLES.containsKey(file) ? PAGE_TITLES.get(file) : file).append("</title></head><body><h1>");
		html.append(PAGE_TITLES.containsKey(file) ? PAGE_TITLES.get(file) : file).append("</h1>");
		if (query.containsKey("songnumber")) {
			html.append("<p>Item ").append(query.get("songnumber").replaceAll("[^\\w-]", "")).append("</p>");
		}
		if (path.startsWith("/shop/")) {
			html.append("<p>No payment can be made on this machine.</p>");
			if ("true".equals(query.get("ads"))) {
				// The app watches for its own page's address with $GetAd appended, and plays the ad.
				String self = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI();
				html.append("<p><a id=\"ad\" href=\"").append(self).append("$GetAd\">Watch an ad</a></p>");
			}
		}
		send(exchange, 200, "text/html; charset=utf-8", html.append("</body></html>").toString());
	}

	/** The Twitter service: OAuth 1.0a tokens without signature checks, and status updates. */
	private void twitter(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Matcher oauth = OAUTH_PARAM.matcher(authorization == null ? "" : authorization);
		// Each quoted OAuth parameter from the Authorization header is copied into params with no
		// check of oauth_signature, oauth_nonce or oauth_timestamp, so unsigned or wrongly signed
		// requests succeed here, whereas Twitter rejects any OAuth request whose signature does
		// not verify.
		while (oauth.find()) {
			params.put(oauth.group(1), URLDecoder.decode(oauth.group(2), "UTF-8"));
		}
		params.putAll(query(Catalogue.read(exchange.getRequestBody())));
		String token = params.get("oauth_token");
		synchronized (this) {
			if (path.equals("/twitter/oauth/request_token")) {
				token = accounts.randomText();
				requestTokens.put(token, params.containsKey("oauth_callback") ? params.get("oauth_callback") : "oob");
				send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret="
						+ accounts.randomText() + "&oauth_callback_confirmed=true");
			} else if (path.equals("/twitter/oauth/authorize") && requestTokens.containsKey(token)) {
				String callback = requestTokens.get(token);
				// A request token stored without a callback gets "oob" and so a link starting
				// "oob?oauth_token=", whereas Twitter shows a PIN for out-of-band requests. The
				// page also asks for no sign-in and needs no user action beyond following the
				// link, unlike Twitter's authorize page.
				String link = callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token
						+ "&oauth_verifier=" + accounts.randomText();
				send(exchange, 200, "text/html; charset=utf-8", "<html><head><title>Authorize</title></head><body>"
						+ "<h1>Let the app use your account?</h1><a id=\"allow\" href=\"" + link + "\">Authorize app</a></body></html>");
			} else if (path.equals("/twitter/oauth/access_token") && requestTokens.remove(token) != null) {
				// Any request naming a still-stored request token gets an access token, and
				// oauth_verifier is never compared with the one put in the authorize link, which
				// Twitter requires. The user is always id 1 named tester. Removing the request
				// token makes a second exchange with it fall through to the 401 below.
				send(exchange, 200, "text/plain", "oauth_token=" + accounts.randomText() + "&oauth_token_secret="
						+ accounts.randomText() + "&user_id=1&screen_name=tester");
			} else if (path.equals("/twitter/1/statuses/update.xml") && token != null && params.containsKey("status")) {
				// Any non-null oauth_token is accepted here, even one never issued, where Twitter
				// answers 401 for an unknown access token. The status is stored whatever its
				// length and even when it repeats an earlier one, where Twitter refuses over-long
				// and duplicate statuses. The returned id is the number of tweets since reset, so
				// 1, 2, 3 and so on, unlike Twitter's ids.
				tweets.add(params.get("status"));
				String text = params.get("status").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				send(exchange, 200, "application/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<status><id>" + tweets.size() + "</id><text>" + text
						+ "</text><user><id>1</id><screen_name>tester</screen_name></user></status>");
			} else {
				send(exchange, 401, "text/plain", "Unauthorized");
			}
		}
	}

	private static Map<String, String> query(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				params.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
						equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		send(exchange, status, type, text.getBytes(UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
		if (type != null) {
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		exchange.getResponseBody().write(data);
	}
}
