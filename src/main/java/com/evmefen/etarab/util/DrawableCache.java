/*
 * Caches drawables decoded from local file paths, keyed by an MD5 hex hash of the path, and loads
 * them off the calling thread. Entries are weak references, so the garbage collector may drop any
 * image; drawableFromCache then removes the empty entry. loadAsync merges requests: the first
 * request for a hash registers a callback list and starts one loader thread that runs loadSync.
 * Later requests made while that load is pending only join the list. postCallback then removes the
 * list and runs each callback on the loader thread, not on the UI thread.
 */
package com.evmefen.etarab.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class DrawableCache {

	private static DrawableCache _instance = null;
	public static long CACHE_TIMEOUT = 150000L;

	private final Object _callbackLock = new Object();
	private final Object _cacheLock = new Object();
	/**
	 * Guarded by _cacheLock. Maps a hash to its weakly held drawable.
	 */
	private HashMap<String, WeakReference<Drawable>> _cache;
	/**
	 * Guarded by _callbackLock. A key that is present means a load for that hash is in progress.
	 */
	private HashMap<String, List<ImageCallback>> _callbacks;

	/**
	 * A lazily made singleton. The method is synchronized, so racing callers share one instance.
	 */
	public synchronized static DrawableCache getInstance() {
		if (null == _instance) {
			_instance = new DrawableCache();
		}
		return _instance;
	}

	public interface ImageCallback {

		void onImageLoaded(Drawable image, String imageUrl);

	}

	private DrawableCache() {
		_cache = new HashMap<String, WeakReference<Drawable>>();
		_callbacks = new HashMap<String, List<ImageCallback>>();
	}

	/**
	 * The digest is read as a signed BigInteger, so the hex can start with a minus sign and loses
	 * leading zeros. It is still the same for the same path. getBytes uses the platform default
	 * charset.
	 */
	private String getHash(String url) throws NoSuchAlgorithmException {
		MessageDigest messageDigest = MessageDigest.getInstance("MD5");

		messageDigest.update(url.getBytes());

		BigInteger hash = new BigInteger(messageDigest.digest());

		return hash.toString(16);
	}

	private Drawable drawableFromCache(String hash) {
		Drawable d = null;

		synchronized (_cacheLock) {
			if (_cache.containsKey(hash)) {
				WeakReference<Drawable> ref = _cache.get(hash);

				if (null != ref) {
					d = ref.get();

					if (null == d)
						_cache.remove(hash);
				}
			}
		}

		return d;
	}

	public void loadAsync(String url, ImageCallback callback, Context context) {
		loadAsync(url, callback, context, false);
	}

	/**
	 * When reload is true, the file is decoded again even if it is cached. A null callback still
	 * starts a load. If hashing fails, the request is logged and dropped, and no callback runs.
	 */
	public void loadAsync(final String url, final ImageCallback callback, final Context context, final boolean reload) {
		String tmpHash;

		try {
			tmpHash = getHash(url);
		} catch (NoSuchAlgorithmException ex) {
			Logger.e(getClass(), ex.getMessage(), ex);

			return;
		}

		final String hash = tmpHash;

		List<ImageCallback> callbacks;

		// The check and the insert happen under one lock, so two racing callers for the same path
		// start only one thread.
		synchronized (_callbackLock) {
			callbacks = _callbacks.get(hash);

			if (null != callbacks) {
				if (null != callback) {
					callbacks.add(callback);

					_callbacks.put(hash, callbacks);
				}

				return;
			}

			callbacks = new ArrayList<ImageCallback>();

			if (null != callback)
				callbacks.add(callback);

			_callbacks.put(hash, callbacks);
		}

		new Thread(new Runnable() {

			public void run() {
				loadSync(url, hash, context, reload);
			}

		}, "DrawableCache loader: " + url).start();
	}

	/**
	 * remove=true ends the pending state, so the next loadAsync for this hash starts a new load.
	 */
	private void postCallback(String url, String hash, Drawable d, boolean remove) {

		List<ImageCallback> callbacks;
		synchronized (_callbackLock) {
			if (remove) {
				callbacks = _callbacks.remove(hash);
			} else {
				callbacks = _callbacks.get(hash);
			}
		}
		for (ImageCallback callback : callbacks) {
			if (null != callback) {
				callback.onImageLoaded(d, url);
			}
		}
	}

	/**
	 * Runs on the caller's thread and bypasses the callback registry. A failed decode caches a
	 * weak reference to null, which drawableFromCache drops at the next lookup.
	 */
	public Drawable getDrawable(String url) {
		Drawable d = null;

		try {
			String hash = getHash(url);

			d = drawableFromCache(hash);

			if (null == d) {
				d = Drawable.createFromPath(url);

				Logger.i(getClass(), "Add image to cache " + url);

				synchronized (_cacheLock) {
					_cache.put(hash, new WeakReference<Drawable>(d));
				}
			}
		} catch (Exception ex) {
			Logger.e(getClass(), ex);
		}

		return d;
	}

	public void loadSync(final String url, final String hash, final Context context, final boolean reload) {
		Drawable d = null;

		try {
			d = drawableFromCache(hash);

			// If an exception is thrown, d may be null, and the callbacks below still run with
			// that null.
			if (null == d || reload) {
				d = Drawable.createFromPath(url);


				synchronized (_cacheLock) {
					_cache.put(hash, new WeakReference<Drawable>(d));
				}

			} else {
				Logger.i(getClass(), "Load image from cache " + url);
				// Tells the callbacks once and ends the pending state, so the call below is skipped.
				postCallback(url, hash, d, true);
				return;
			}
		} catch (Exception ex) {
			Logger.e(getClass(), ex);
		}
		postCallback(url, hash, d, true);
	}

}
