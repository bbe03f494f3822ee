/*
 * File helpers for the media folder from ETarabConfig.getMediaPath and for the log file. They
 * create the folder on demand, save HTTP downloads into it, list its .mp3 files and delete files.
 * Track names follow a pair rule: one track may be stored as name.mp3 and as name_LowBPS.mp3, and
 * getSongId, isHQ and isDuplicated strip or swap that suffix. Logger uses appendToFile,
 * readAsString and removeFile.
 */
package com.evmefen.etarab.util;

import android.net.Uri;
import android.text.TextUtils;

import com.evmefen.etarab.config.ETarabConfig;
import com.evmefen.etarab.model.MusicEntity;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BufferedHttpEntity;

public class FileUtils {

	private static final int BUFFER_SIZE = 8384;

	/**
	 * Creates an empty file only if none exists. A failure is logged, and the File is returned
	 * anyway.
	 */
	public static File getLocalCached(String name) {
		File rootDir = getMediaRootDir();
		File out = new File(rootDir, name);
		try {
			out.createNewFile();
		} catch (Exception e) {
			Logger.e(FileUtils.class, "", e);
		}

		return out;
	}

	public static File getMediaRootDir() {
		File rootDir = new File(ETarabConfig.getMediaPath());
		if (!rootDir.exists()) {
			rootDir.mkdirs();
		}
		return rootDir;
	}

	/**
	 * Unlike getMediaRootDir, this does not create the folder, and a missing folder gives an empty
	 * list. The list from Arrays.asList cannot grow or shrink.
	 */
	public static List<File> getMp3Cache() {
		File rootDir = new File(ETarabConfig.getMediaPath());
		List<File> list;
		if (rootDir.exists()) {
			list = Arrays.asList(rootDir.listFiles(new Mp3FileFilter()));
		} else {
			list = new ArrayList<File>();
		}

		return list;
	}

	/**
	 * Any existing file of that name is deleted first. BufferedHttpEntity reads an entity that
	 * cannot be repeated fully into memory before writing. Returns the saved path, or null on an
	 * IOException; the stream is closed in both cases.
	 */
	public static String downloadHttpEntityAndSave(String name, HttpEntity entity) {
		File out = new File(getMediaRootDir(), name);

		if (out.exists()) {
			Logger.d(FileUtils.class, "File " + name + " already exists. Removing ");
			out.delete();
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(out);
			new BufferedHttpEntity(entity).writeTo(fos);
			Logger.d(FileUtils.class, "Download complete:" + name);
		} catch (IOException e) {
			Logger.e(FileUtils.class, "", e);
			return null;
		} finally {
			FileUtils.closeStream(fos);
		}
		return out.getPath();
	}

	/**
	 * Recurses into directories and calls delete on each non-directory entry it finds.
	 */
	public static void removeDir(File target) {
		if (target.isDirectory()) {
			for (File file : target.listFiles()) {
				removeDir(file);
			}
		} else {
			target.delete();
		}
	}

	/**
	 * A null stream is ignored and a failing close is swallowed, so callers can use this in
	 * finally blocks.
	 */
	public static void closeStream(Closeable stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
			// ignore exception
		}
	}

	/**
	 * Reads with the platform default charset and adds a newline after each line, then removes the
	 * last one. For example, lines "a" and "b" give "a\nb\n" and then "a\nb". An IOException
	 * returns "", and the reader is closed either way.
	 */
	public static String readAsString(InputStream is) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(is));

			StringBuilder buffer = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				buffer.append(line).append('\n');
			}

			// drop the trailing line break
			if (buffer.length() > 0) {
				buffer.deleteCharAt(buffer.length() - 1);
			}
			return buffer.toString();

		} catch (IOException e) {
			return "";
		} finally {
			closeStream(in);
		}
	}

	/**
	 * Returns true only when the path is not null and the delete succeeded. Only a success is
	 * logged.
	 */
	public static boolean removeFile(String filePath) {
		if (filePath != null && new File(filePath).delete()) {
			Logger.i(FileUtils.class, String.format("Removing file %s is %s", filePath, true));
			return true;
		} else {
			return false;
		}
	}

	public static boolean isFileExists(String localPath) {
		return new File(localPath).exists();
	}

	/**
	 * Returns null for a null or empty path; otherwise the last segment, so /m/42.mp3 gives
	 * 42.mp3.
	 */
	public static String getName(String localPath) {
		if (!TextUtils.isEmpty(localPath) && Uri.parse(localPath) != null)
			return Uri.parse(localPath).getLastPathSegment();
		else
			return null;
	}

	/**
	 * The low-rate suffix is checked before the plain one, so both /m/42_LowBPS.mp3 and /m/42.mp3
	 * give 42. Other names are returned whole.
	 */
	public static String getSongId(String localPath) {
		String name;
		if (!TextUtils.isEmpty(localPath) && Uri.parse(localPath) != null) {
			name = Uri.parse(localPath).getLastPathSegment();

			if (name.endsWith("_LowBPS.mp3")) {
				name = name.substring(0, name.indexOf("_LowBPS.mp3"));
			} else if (name.endsWith(".mp3")) {
				name = name.substring(0, name.indexOf(".mp3"));
			}
		} else {
			name = null;
		}

		return name;
	}

	/**
	 * Replaces .mp3 with nothing in the file name, adds .jpg and puts the media path string in
	 * front. For example, /m/42.mp3 gives the media path followed by 42.jpg.
	 */
	public static String getArtWorkPath(String path) {
		String artworkName = getName(path).replace(".mp3", "") + ".jpg";
		return ETarabConfig.getMediaPath() + artworkName;
	}

	public static boolean isHQ(String sourceUrl) {
		return !TextUtils.isEmpty(sourceUrl) && !sourceUrl.endsWith("_LowBPS.mp3");
	}

	/**
	 * The result depends only on the file name. The entity's own flag is read only to log a
	 * warning when it says low rate but the name has no suffix.
	 */
	public static boolean isHQ(MusicEntity musicEntity) {
		if(!musicEntity.isHQ() && !musicEntity.getFileName().endsWith("_LowBPS.mp3")) {
			Logger.w(FileUtils.class, "isHQ fix requre for id " + musicEntity.getId());
		}
		return !musicEntity.getFileName().endsWith("_LowBPS.mp3");
	}

	/**
	 * Creates missing parent folders and the file, then appends the text in the default charset.
	 * Any failure only logs a warning.
	 */
	public static void appendToFile(String logFilePath, String text) {
		FileOutputStream fos = null;
		try {
			File file = new File(logFilePath);
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}

			fos = new FileOutputStream(logFilePath, true);
			fos.write(text.getBytes());
		} catch (Exception e) {
			Logger.w(FileUtils.class, "can't write log.");
		} finally {
			closeStream(fos);
		}
	}

	/**
	 * Checks whether the other rate of the same track is stored: 42.mp3 looks for 42_LowBPS.mp3,
	 * and 42_LowBPS.mp3 looks for 42.mp3. Names that do not end in .mp3 map to one fixed name that
	 * is looked up the same way.
	 */
	public static boolean isDuplicated(String localPath) {
		String fName;

		String name = Uri.parse(localPath).getLastPathSegment();

		if (name.endsWith("_LowBPS.mp3")) {
			fName = name.substring(0, name.indexOf("_LowBPS.mp3")) + ".mp3";
		} else if (name.endsWith(".mp3")) {
			fName = name.substring(0, name.indexOf(".mp3")) + "_LowBPS.mp3";
		} else {
			fName = " no exists";
		}

		return new File(getMediaRootDir()+"/"+fName).exists();
	}

	/**
	 * Matches by a case-sensitive suffix only, so a file ending in .MP3 is not listed.
	 */
	public static class Mp3FileFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			return (name.endsWith(".mp3"));
		}
	}

}
