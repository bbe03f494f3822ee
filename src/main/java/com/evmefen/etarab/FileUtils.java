/*
 * Locates downloaded songs in an app folder on external storage, created on demand, with a
 * finished and a temporary file name for each song id.
 */
package com.evmefen.etarab;

import android.os.Environment;

import java.io.File;

public enum FileUtils {
  INSTANCE;

  private static final String APP_DIR_NAME = "eTarabMusic"; //$NON-NLS-1$

  private File appDir;

  public File getAppDir() {
    // The folder is fixed only once storage is mounted; until then every lookup returns null.
    if (appDir == null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      appDir = new File(Environment.getExternalStorageDirectory(), APP_DIR_NAME);
    }
    if (appDir != null && !appDir.exists()) {
      appDir.mkdir();
    }
    return appDir;
  }

  /**
   * For song id 42 this gives 42.mp3 inside the app folder, and getSongTemp gives 42.mp3.tmp
   * beside it.
   */
  public File getSong(String songId) {
    return getFile(songId + ".mp3"); //$NON-NLS-1$
  }

  public File getSongTemp(String songId) {
    return getFile(songId + ".mp3.tmp"); //$NON-NLS-1$
  }

  private File getFile(final String filename) {
    return getAppDir() == null ? null : new File(getAppDir(), filename);
  }

}
