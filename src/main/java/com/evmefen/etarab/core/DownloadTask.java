/*
 * Downloads one track's artwork, then its MP3, over HTTP. The MP3 is written into the local cache
 * file while progress goes out as string arrays. onProgressUpdate turns those arrays into
 * DownloadProgress messages for the Handler given to setHandler; without a handler, progress is
 * dropped. On success it reads the ID3 tags and asks CachingEngine to mark the entity
 * DOWNLOAD_COMPLETE. On any failure it sets DOWNLOAD_ERROR and hands an AppException to
 * CachingEngine.markAsCompleteWithError.
 */
package com.evmefen.etarab.core;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.evmefen.etarab.R;
import com.evmefen.etarab.model.CacheStatus;
import com.evmefen.etarab.model.DownloadProgress;
import com.evmefen.etarab.model.DownloadableItem;
import com.evmefen.etarab.model.MusicEntity;
import com.evmefen.etarab.util.FileUtils;
import com.evmefen.etarab.util.Logger;
import com.evmefen.etarab.util.Mp3TagParser;
import com.evmefen.etarab.web.AndroidHttpClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;

public class DownloadTask extends AsyncTask<MusicEntity, String, MusicEntity> {

	/**
	 * Sets both the read buffer and the BufferedInputStream size, and is the unit the progress
	 * math counts in.
	 */
	private static final int BUFFER_SIZE = 2048;
	private Handler mOsHandler;

	public DownloadTask(DownloadableItem di) {

	}

	@Override
	protected MusicEntity doInBackground(MusicEntity... params) {
		MusicEntity musicEntity = params[0];
		try {
			String name = Uri.parse(musicEntity.getArtworkUrl()).getLastPathSegment();
			// Progress values are ordered done, total, percent, name; onProgressUpdate reads index
			// 3 as the name.
			publishProgress("0 Kb", "", "0",  name);
			HttpEntity artWorkEntity = AndroidHttpClient.newInstance().getFromSecuredHost(musicEntity.getArtworkUrl());
			if (artWorkEntity != null) {
				// Integer division of a byte count: 5000 bytes gives "4Kb", and an unknown length
				// of -1 gives "0Kb".
				String artworkSize = artWorkEntity.getContentLength() / 1024 + "Kb";
				publishProgress(artworkSize, artworkSize, "90",  name);
				String path = FileUtils.downloadHttpEntityAndSave(name, artWorkEntity);
				musicEntity.setArtworkPath(path);
				Logger.i(getClass(), "Artwork " + name + " had been downloaded " + (path == null
						? " with error"
						: "successful"));
			}
			// load song
			// update music status entity
			HttpEntity mp3Entity = AndroidHttpClient.newInstance().getFromSecuredHost(musicEntity.getSourceUrl());
			OutputStream outputStream = null;
			InputStream inputStream = null;
			if (mp3Entity == null) {
				// Four values are sent so that a progress entry still appears, with the error text
				// in the name slot.
				publishProgress("","100","","error.host unavailable");
				// Caught by the outer catch, which routes it to markAsCompleteWithError.
				throw new AppException(AppException.HOST_UNAVAILABLE, musicEntity.getSourceUrl() + " is no exists.");
			}
			long totalSize = mp3Entity.getContentLength();
			String total = totalSize / 1024 + "Kb";
			publishProgress("0 Kb", total, "0", musicEntity.getFileName());
			File outFile = FileUtils.getLocalCached(musicEntity.getFileName());
			// delete if exist for prevent double caching
			if (outFile.exists()) {
				Logger.d(getClass(), "Finded in cache :" + musicEntity.getLocalPath());
				outFile.delete();
			}
			long progressStatus = 0;
			byte[] buffer = new byte[BUFFER_SIZE];
			int read = 0;
			long total_read = 0;
			String percent;
			String done;
			try {
				outputStream = new BufferedOutputStream(new FileOutputStream(outFile));
				inputStream = new BufferedInputStream(mp3Entity.getContent(), BUFFER_SIZE);
				// Read bytes to the Buffer until there is nothing more to read(-1).
				while ((read = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, read);
					// By this we store into the filesystem we store the byte we read.
					progressStatus += 1;
					// Counts whole buffers, as though every read filled one: three reads report
					// 6144 bytes whatever the reads returned.
					total_read = BUFFER_SIZE * progressStatus;

					// Checked only after each buffer is written, so a cancelled task returns with
					// a partly written file still on disk.
					if (isCancelled()) {
						Logger.i(getClass(), "downloading is canceled with name " + musicEntity.getName());
						musicEntity.setStatus(CacheStatus.CANCEL);
						// set this song progress to DONE and remove it from
						// indicator
						publishProgress("DONE");
						return musicEntity;
					}

					// For 20480 of 204800 bytes this gives 10. A zero length throws
					// ArithmeticException, which skips the IOException handler and is wrapped as
					// UNKNOWN_ERROR below.
					percent = "" + (total_read * 100 / totalSize);
					done = new String(total_read / 1024 + "Kb");
					// Progress is published every 10 buffers (20480 bytes) and logged every 100.
					if (progressStatus % 10 == 0) {
						if (progressStatus % 100 == 0) {
							Logger.i(getClass(), (outFile.getName() + " downloadig progress is " + percent + "%"));
						}
						publishProgress(done, total, percent, musicEntity.getFileName());
					}

				}

				Logger.d(getClass(), "Download complete:" + musicEntity.getSourceUrl());
			} catch (IOException e) {
				Logger.e(getClass(), e);
				publishProgress("DONE");
				throw new AppException(AppException.NO_ENOUGH_SPACE, "No enouth space");
			} finally {
				// Runs on the cancel return too, so both streams are closed on every exit.
				FileUtils.closeStream(outputStream);
				FileUtils.closeStream(inputStream);
			}

			musicEntity.setName(FileUtils.getName(outFile.getPath()));
			musicEntity.setLocalPath(outFile.getPath());
			Mp3TagParser.readId3Info(musicEntity, outFile);
			publishProgress("DONE");
			// update DB and change status to cached

			CachingEngine.getInstance().updateStatus(musicEntity, CacheStatus.DOWNLOAD_COMPLETE);
		} catch (Exception ex) {
			Logger.e(getClass(), ex);
			// markAsCompleteWithError then applies CANCEL, which removes the task and the cached
			// record.
			musicEntity.setStatus(CacheStatus.DOWNLOAD_ERROR);
			if (!(ex instanceof AppException)) {
				// Wrapping takes the cause's message as the user message, so the broadcast still
				// carries text.
				ex = new AppException(AppException.UNKNOWN_ERROR, ex);
			}
			CachingEngine.getInstance().markAsCompleteWithError(musicEntity, (AppException) ex);
		}

		return musicEntity;
	}

	/**
	 * Runs on the UI thread with the returned entity. Only CACHED and CANCEL call
	 * updateStatus(entity), which acts on the entity's own status. DOWNLOAD_ERROR and any other
	 * status not listed do nothing here.
	 */
	@Override
	protected void onPostExecute(MusicEntity musicEntity) {
		// if we have finished download
		switch (musicEntity.getStatus()) {
			case CACHED : {
				CachingEngine.getInstance().updateStatus(musicEntity);
				break;
			}
			case CANCEL : {
				CachingEngine.getInstance().updateStatus(musicEntity);
				break;
			}
			case DOWNLOAD_COMPLETE : {
				break;
			}
			case DOWNLOADING : {
				break;
			}
		}
	}

	@Override
	public void onProgressUpdate(String... values) {
		if (mOsHandler != null) {
			Message msg = mOsHandler.obtainMessage();
			DownloadProgress dp = null;
			// @see doinBACKGROUND for point indexes
			if (values.length > 3) {
				dp = new DownloadProgress(values[3], values[0], values[1], values[2]);
			}
			msg.getData().putSerializable("PROGRESS", dp);
			mOsHandler.sendMessage(msg);
		}
	}

	/**
	 * The status argument is ignored. cancel(false) does not interrupt the thread, so the loop
	 * stops only after its next buffer.
	 */
	protected void stop(CacheStatus status) {
		super.onCancelled();
		cancel(false);
	}

	public synchronized void setHandler(Handler handler) {
		mOsHandler = handler;
	}

}
