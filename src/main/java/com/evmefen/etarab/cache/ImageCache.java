package com.evmefen.etarab.cache;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.evmefen.etarab.UserApplication;

import java.util.regex.Pattern;

/**
 * Two-level image cache: an in-memory LRU in front of a 20 MiB disk cache.
 */
public enum ImageCache implements Cache {

  INSTANCE;

  private static final int MAX_CACHE_DIR_SIZE = 1024 * 1024 * 20;

  private static final Pattern VALID_DISK_CACHE_KEY = Pattern.compile("[a-z0-9-]{1,64}");

  private LruCache<String, Object> cache;

  private DiskLruImageCache diskCache;

  private ImageCache() {
    ActivityManager activityManager =
        (ActivityManager) UserApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
    int memClass = activityManager.getMemoryClass();
    // One eighth of the app's memory class, in bytes. E.g. class 64 gives 8,388,608.
    int cacheSize = 1024 * 1024 * memClass / 8;

    cache = new LruCache<String, Object>(cacheSize) {
      @Override
      protected int sizeOf(String key, Object value) {
        if (value instanceof Bitmap) {
          return getSizeInBytes((Bitmap) value);
        } else {
          // Values that are not bitmaps, such as the LOADING marker, count as 1 unit through the
          // LRU default.
          return super.sizeOf(key, value);
        }
      }
    };

    Log.d(ImageCache.class.getName(), "Mem class: " + memClass + ", LRU cache size: " + cacheSize);

    // Bitmaps are written to disk as JPEG at quality 100.
    diskCache = new DiskLruImageCache(UserApplication.getInstance(), "images", MAX_CACHE_DIR_SIZE,
        Bitmap.CompressFormat.JPEG, 100);
    Log.d(ImageCache.class.getName(), diskCache.getCacheFolder().getAbsolutePath());
  }

  @Override
  public Object getAndStartIfNecessary(String id) {
    id = refineKey(id);
    Object result;
    // The first caller sees it empty, sets the marker and returns null so that it starts loading.
    if ((cache.get(id) == LOADING)) {
      // The comparison above is by reference. It holds because the stored marker is this same
      // interned constant.
      result = LOADING;
      // Later callers see the marker until the loader replaces or removes it.
    } else {
      result = cache.get(id);
      if (result == null) {
        // If we don't see marker nor bitmap, we send the marker and load all stuff.
        result = diskCache.getBitmap(id);
        // A disk hit is promoted to memory without starting a load.
        if (result != null) {
          cache.put(id, result);
        } else {
          cache.put(id, LOADING);
          result = null;
        }
      }
    }
    return result;
  }

  @Override
  public void finishLoading(String id, Object bitmap) {
    id = refineKey(id);
    // null means the load failed. Removing the marker lets the next caller retry.
    if (bitmap == null) {
      cache.remove(id);
    } else {
      // Disk first, then memory, where the bitmap replaces the LOADING marker.
      diskCache.put(id, (Bitmap) bitmap);
      cache.put(id, bitmap);
    }
  }

  /**
   * Never starts a load and never promotes a disk hit into memory. The LOADING marker counts as
   * no bitmap in memory.
   */
  public Bitmap getImageIfExists(String id) {
    Bitmap value;
    id = refineKey(id);
    if (cache.get(id) instanceof Bitmap) {
      value = (Bitmap) cache.get(id);
    } else {
      value = diskCache.getBitmap(id);
    }
    return value;
  }

  /**
   * Keeps the last path segment up to its first dot, lowercased. That segment must contain a dot
   * or substring throws. E.g. "img/Ab-C_1.jpg" gives "ab-c_1", which fails the pattern, so the
   * filter keeps a-z, digits and '_' and returns "ab_c1".
   */
  private String refineKey(String id) {
    id = id.substring(id.lastIndexOf("/") + 1);
    String key = id.substring(0, id.indexOf(".")).toLowerCase();
    if (!VALID_DISK_CACHE_KEY.matcher(key).matches()) {
      StringBuilder sb = new StringBuilder(key);
      for (int i = sb.length() - 1; i >= 0; i--) {
        char cur = sb.charAt(i);
        if (!Character.isDigit(cur) && cur != '_' && !(cur >= 'a' && cur <= 'z')) {
          sb.deleteCharAt(i);
        }
      }
      return sb.toString();
    } else {
      return key;
    }
  }

  @SuppressLint("NewApi")
  private int getSizeInBytes(Bitmap bitmap) {
    // Both branches give bytes. E.g. a 100x100 ARGB_8888 bitmap has 400 row bytes, times 100 rows
    // = 40,000.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
      return bitmap.getByteCount();
    }
    // Pre HC-MR1
    return bitmap.getRowBytes() * bitmap.getHeight();
  }

}
