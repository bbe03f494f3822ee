/*
 * Keeps compressed bitmaps as files in a subfolder of the app cache dir and caps the folder's
 * total size. getBitmap and put both turn a key into a file through getFile. put ends by calling
 * trim, which deletes the files with the oldest modification times first. getBitmap updates a
 * file's modification time, so reads count toward recency as well as writes. Both public methods
 * are synchronized on the instance, so a trim cannot run during a read or write made through the
 * same cache object.
 */
package com.evmefen.etarab.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Bitmaps stored as files in a folder of the app's cache dir, one file per key. Once the files
 * pass maxBytes, the least recently used ones are deleted.
 */
public class DiskLruImageCache {

  private final File folder;
  /**
   * Compared against the summed length of every file in the folder, so files placed there by other
   * code count too.
   */
  private final int maxBytes;
  private final Bitmap.CompressFormat format;
  private final int quality;

  public DiskLruImageCache(Context context, String dir, int maxBytes, Bitmap.CompressFormat format,
      int quality) {
    this.folder = new File(context.getCacheDir(), dir);
    this.maxBytes = maxBytes;
    this.format = format;
    this.quality = quality;
    // The result of mkdirs is ignored. If the folder cannot be made, put's FileOutputStream fails
    // with an IOException that is logged, and trim's listFiles returns null.
    folder.mkdirs();
  }

  public File getCacheFolder() {
    return folder;
  }

  /**
   * Returns null on a miss. A hit counts as a use.
   */
  public synchronized Bitmap getBitmap(String key) {
    File file = getFile(key);
    if (!file.exists()) {
      return null;
    }
    // Touching the file moves it to the end of trim's deletion order. This happens before
    // decoding, so a file that fails to decode is still counted as used.
    file.setLastModified(System.currentTimeMillis());
    return BitmapFactory.decodeFile(file.getPath());
  }

  public synchronized void put(String key, Bitmap bitmap) {
    File file = getFile(key);
    try {
      OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
      try {
        bitmap.compress(format, quality, out);
      } finally {
        out.close();
      }
    } catch (IOException e) {
      Log.w(DiskLruImageCache.class.getName(), "Cannot write " + file, e);
      // A partly written file is removed so it is neither decoded later nor counted by trim.
      file.delete();
    }
    // Runs after a failed write as well, since earlier writes may already have pushed the folder
    // past the limit.
    trim();
  }

  /**
   * Deletes the least recently used files until the rest fit in maxBytes.
   */
  private void trim() {
    File[] files = folder.listFiles();
    if (files == null) {
      return;
    }
    long size = 0;
    for (File file : files) {
      size += file.length();
    }
    // Example: with maxBytes 1000 and files of 400, 400 and 300 bytes, the total of 1100 passes
    // this check and trimming goes on.
    if (size <= maxBytes) {
      return;
    }
    Arrays.sort(files, new Comparator<File>() {
      @Override
      public int compare(File lhs, File rhs) {
        return Long.compare(lhs.lastModified(), rhs.lastModified());
      }
    });
    // Oldest first. With sizes 400 (oldest), 400 and 300 and maxBytes 1000, deleting the first
    // file drops the count to 700 and the loop stops. The count goes down even if delete fails.
    for (int i = 0; i < files.length && size > maxBytes; i++) {
      size -= files[i].length();
      files[i].delete();
    }
  }

  /**
   * The file is named by the MD5 hash of the key, so any key, also a URL, gives a safe name.
   */
  private File getFile(String key) {
    try {
      // The Java platform requires MD5 and UTF-8, so the wrapped exceptions are not expected in
      // practice.
      byte[] hash = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
      // BigInteger(1, hash) reads the bytes as a positive number, and %032x pads it with leading
      // zeros so every name is exactly 32 hex digits.
      return new File(folder, String.format("%032x", new BigInteger(1, hash)));
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
