package com.evmefen.etarab.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.evmefen.etarab.R;
import com.evmefen.etarab.activity.MainApplicationActivity;
import com.evmefen.etarab.config.ETarabConfig;
import com.evmefen.etarab.db.DBManger;
import com.evmefen.etarab.db.MusicDB;
import com.evmefen.etarab.event.ExceptionEvent;
import com.evmefen.etarab.model.CacheStatus;
import com.evmefen.etarab.model.DownloadableItem;
import com.evmefen.etarab.model.MusicEntity;
import com.evmefen.etarab.util.FileUtils;
import com.evmefen.etarab.util.Logger;
import com.evmefen.etarab.util.Mp3TagParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton that starts downloads, keeps the list of running tasks and moves song records between
 * cache statuses in the database.
 */
public class CachingEngine  {

	private static CachingEngine _INSTANCE = null;
	private DBManger db = null;
	/**
	 * Copy-on-write, so shutdown and getDownloads can iterate while tasks are added or removed.
	 */
	private List<DownloadableItem> mDownloadsList = new CopyOnWriteArrayList<DownloadableItem>();
	private Context mContext;

	private CachingEngine() {
		db = DBManger.getInstance();
	}

	/**
	 * Created lazily without locking. The first call needs MainApplicationActivity.getInstance()
	 * to be set, because its application context is kept for broadcasts.
	 */
	public static CachingEngine getInstance() {
		if (_INSTANCE == null) {
			_INSTANCE = new CachingEngine();
			_INSTANCE.mContext = MainApplicationActivity.getInstance().getApplicationContext();
		}
		return _INSTANCE;
	}

	/**
	 * cache list of songs
	 * 
	 * @param downloads
	 *            list of songs
	 * @throws AppException
	 */
	public void cacheItems(List<MusicEntity> downloads) throws AppException {

		// A null list does nothing. An AppException from one item stops the loop at once. Other
		// exceptions are logged and the loop goes on, with one CACHING_ERROR thrown at the end.
		if (downloads != null) {
			boolean hasErrors = false;
			for (MusicEntity musicEntity : downloads) {
				try {
					cacheItem(musicEntity);
				} catch (AppException ae) {
					throw ae;
				} catch (Exception e) {
					Logger.e(getClass(), e);
					hasErrors = true;
				}
			}
			if (hasErrors) {
				throw new AppException(R.string.error_caching);
			}
		}
	}

	/**
	 * check if entity already exists in DB
	 * 
	 * @param musicEntity
	 *            entity for check
	 * @return true if exists
	 */
	public boolean checkIsExists(MusicEntity musicEntity) {

		boolean isExists = false;
		// Matching is by the name derived from the source URL. A DELETED record counts as absent.
		if (musicEntity != null && !TextUtils.isEmpty(musicEntity.getSourceUrl())) {
			String name = FileUtils.getName(musicEntity.getSourceUrl());
			MusicEntity existed = db.getMusicByName(name);
			isExists = (existed != null && !existed.getStatus().equals(CacheStatus.DELETED));
		}
		return isExists;
	}

	/**
	 * Cache mp3 music. check id database, if not exists add, update if exists ,
	 * download through network, mark as downloaded
	 * 
	 * @param musicEntity
	 *            MP3 data
	 * @throws AppException
	 */
	public synchronized MusicEntity cacheItem(MusicEntity musicEntity) throws AppException {

		try {
			musicEntity.setStatus(CacheStatus.DOWNLOADING);
			String fileName = Uri.parse(musicEntity.getSourceUrl()).getLastPathSegment();
			musicEntity.setName(fileName);
			musicEntity.setHQ(FileUtils.isHQ(fileName));
			musicEntity.setLocalPath(ETarabConfig.getMediaPath() + fileName);
			String name = FileUtils.getName(musicEntity.getSourceUrl());
			// An existing record with the same name keeps its id and is updated, so caching the
			// same song twice does not add a second row.
			MusicEntity existed = db.getMusicByName(name);
			Long id;

			if (existed != null) {
				id = existed.getId();
				musicEntity.setId(id);
				db.updateMusic(musicEntity);
			} else {
				id = db.insertMusic(musicEntity);
				musicEntity.setId(id);
			}

			// The item is registered before execute, so interruptDownloading can find the task by
			// id while it runs.
			DownloadableItem di = new DownloadableItem(id, fileName);
			DownloadTask task = new DownloadTask(di);
			di.setTask(task);
			mDownloadsList.add(di);
			task.execute(musicEntity);
		} catch (Exception e) {
			// Any failure is wrapped as error_caching, with the entity name as the message.
			throw new AppException(R.string.error_caching, musicEntity.getName(), e);
		}

		return musicEntity;
	}

	/**
	 * update the songs status and add to db
	 * 
	 * @param musicEntity
	 *            data to update
	 * @return true if updated
	 */
	public synchronized boolean updateStatus(MusicEntity musicEntity) {
		boolean result = false;
		if (musicEntity == null) {
			sendErrorMessage(R.string.unknownError);
		} else {
			result = updateStatus(musicEntity, musicEntity.getStatus());
		}

		return result;
	}

	/**
	 * perform update status operation depending on sstatus data
	 * 
	 * @param id
	 *            song id
	 * @param status
	 *            status data
	 * @return true if status updated
	 */
	public synchronized boolean updateStatus(Long id, CacheStatus status) {
		MusicEntity musicEntity = db.getMusicByID(id);
		return updateStatus(musicEntity, status);
	}

	/**
	 * perform update status operation depending on sscurrent status data
	 * 
	 * @param musicEntity
	 *            song data
	 * @param status
	 *            new status data
	 * @return true if status updated
	 */
	public synchronized boolean updateStatus(MusicEntity musicEntity, CacheStatus status) {
		boolean result = false;
		if (musicEntity != null) {
			Long id = musicEntity.getId();
			switch (status) {
				// Falls through to CACHED after removing the running task. An entity without an id
				// is stored as DOWNLOADING instead.
				case DOWNLOAD_COMPLETE :
					interruptDownloading(id);
				case CACHED : {
					musicEntity.setStatus(musicEntity.getId() != null
							? CacheStatus.CACHED
							: CacheStatus.DOWNLOADING);
					db.updateMusic(musicEntity);
					result = true;
					break;
				}
				case DOWNLOAD_ERROR : {
					// markAsCompleteWithError itself calls this method with CANCEL, which removes the
					// task and deletes the record and file, so it runs before the task is removed
					// here. The result of this branch stays false.
					markAsCompleteWithError(musicEntity, new AppException(R.string.unknownError));
					interruptDownloading(id);
					break;
				}
				case CANCEL : {
					// The record and file are deleted only when a registered download was found
					// for the id.
					DownloadableItem downloadable = interruptDownloading(id);
					if (downloadable != null) {
						deleteFromCache(id);
						result = true;
					}
					break;
				}
				case DELETED : {
					result = deleteFromCache(id);
					break;
				}
				case PAUSED : {
					// Keeps DOWNLOADING rather than PAUSED, so resumeDownloads restarts it later.
					interruptDownloading(id);
					musicEntity.setStatus(CacheStatus.DOWNLOADING);
					db.updateMusic(musicEntity);
					result = true;
					break;

				}
			}
		}

		return result;
	}

	/**
	 * With no varargs, args is an empty array, not null, so the extra is still added.
	 */
	private void sendErrorMessage(int errorCode, String... args) {
		ExceptionEvent ee = new ExceptionEvent(errorCode);
		if (args != null) {
			ee.putExtra("dsad", args);
		}
		mContext.sendBroadcast(ee);
	}

	public void markAsCompleteWithError(MusicEntity musicEntity, AppException ex) {
		// Cancels first: this removes the task and deletes the record and file, then the error is
		// broadcast.
		updateStatus(musicEntity, CacheStatus.CANCEL);
		if (ex.getErrorCode() == AppException.NO_ENOUGH_SPACE) {
			String msg = "No enouth space." + musicEntity.getFileName() + " Downloading  canceled...";
			mContext.sendBroadcast(new ExceptionEvent(ex.getErrorCode(), msg));
		} else {
			mContext.sendBroadcast(new ExceptionEvent(ex.getErrorCode(), ex.getErrorMessage()));
		}
	}

	/**
	 * delete music from cache, and from SDcard, if artwork exists too, need
	 * remove it too.
	 * 
	 * @param id
	 */
	public boolean deleteFromCache(Long id) {
		// The id must refer to an existing record; its path is read before the try block.
		MusicEntity me = DBManger.getInstance().getMusicByID(id);
		Logger.i(getClass(), String.format("Deleting song with id = %d  and path %s", id, me.getLocalPath()));
		boolean status = false;
		try {

			 me.setStatus(CacheStatus.DELETED);
			 
			 // Files are removed only when exactly one row was updated. Artwork is kept when
			 // FileUtils.isDuplicated reports the path.
			 if (db.updateMusic(me) == 1) {
				 status = true;
				 String path = me.getLocalPath();
				FileUtils.removeFile(path);
				// delete artwork if this is not dublicated
				if (!FileUtils.isDuplicated(path)) {
					FileUtils.removeFile(FileUtils.getArtWorkPath(path));
				}
			} else {
				Logger.w(getClass(), "record was not deleted.");
			}
		 
		} catch (Exception e) {
			Logger.e(getClass(), e);
		}
		return status;
	}

	public void cleanCache() {
	}

	private void cleanDB() {
		// Any status other than these three, such as CANCEL, PAUSED or DOWNLOAD_ERROR, is treated
		// as a stale record and marked DELETED.
		String in = String.format("('%s','%s','%s')", CacheStatus.DOWNLOADING, CacheStatus.CACHED, CacheStatus.DELETED);

		String where = "STATUS NOT IN" + in;
		List<MusicEntity> list = db.getListEntityByQuery(where);
		for (MusicEntity musicEntity : list) {
			Logger.w(getClass(), String.format("Remove missed record with id = %d ,status =  %s and path=%s",
					musicEntity.getId(), musicEntity.getStatus(), musicEntity.getLocalPath()));
			updateStatus(musicEntity, CacheStatus.DELETED);
		}
	}

	public void resumeDownloads() {
		try {
			// Restarts every record left as DOWNLOADING, including those paused by shutdown.
			// Failures are broadcast rather than thrown.
			String where = "STATUS=" + "'" + CacheStatus.DOWNLOADING + "'";
			List<MusicEntity> list = db.getListEntityByQuery(where);
			for (MusicEntity musicEntity : list) {
				DownloadableItem di = new DownloadableItem(musicEntity.getId(), musicEntity.getFileName());
				DownloadTask task = new DownloadTask(di);
				di.setTask(task);
				mDownloadsList.add(di);
				task.execute(musicEntity);
			}
		} catch (Exception e) {
			sendErrorMessage(R.string.error_caching, e.getMessage());
		}
	}

	/**
	 * Removes the item from the list and requests cancellation without interrupting; the task
	 * checks isCancelled after each buffer. Returns null when no task is registered for the id.
	 */
	public DownloadableItem interruptDownloading(Long id) {

		DownloadableItem di = getDownloadableItem(id);
		if (di != null && di.getTask() != null) {
			Logger.w(getClass(), "cancel downloading " + mDownloadsList.remove(di));
			di.getTask().cancel(false);
			Logger.w(getClass(), "downloading stopped");
		} else {
			Logger.w(getClass(), "downloadable item not found");
		}

		return di;
	}

	private DownloadableItem getDownloadableItem(Long id) {
		// The probe carries only the id, so an entry is found only when DownloadableItem.equals
		// matches on the id alone.
		int pos = mDownloadsList.indexOf(new DownloadableItem(id, ""));
		return pos > -1
				? mDownloadsList.get(pos)
				: null;
	}

	/**
	 * stop all downloading; they stay marked as DOWNLOADING to be resumed
	 * */
	public void shutdown() {
		// updateStatus removes each item while this loop runs; the copy-on-write iterator keeps
		// its own snapshot.
		for (DownloadableItem di : mDownloadsList) {
			updateStatus(di.getId(), CacheStatus.PAUSED);
		}
	}

	/**
	 * Order matters. Stale records are cleared first, then CACHED records whose file is gone
	 * become DELETED. Files on disk without a CACHED record are then inserted again.
	 */
	public void checkFS() {
			cleanDB();
			MusicEntity dbme = null;
			MusicEntity fsme = null;

			Set<String> cache = new HashSet<String>();
			String where = String.format("%s='%s'", MusicDB.STATUS, CacheStatus.CACHED);
			// only cached songs need checked
			List<MusicEntity> list = db.getListEntityByQuery(where);

			// check is all maedia music files exists
			for (MusicEntity musicEntity : list) {
				dbme = musicEntity;
				cache.add(dbme.getFileName());
				// if not exists
				if (!FileUtils.isFileExists(dbme.getLocalPath())) {
					Logger.w(getClass(), dbme.getLocalPath() + " not exists.");
					dbme.setStatus(CacheStatus.DELETED);
					db.updateMusic(dbme);
				}
			}

			// check and restore all record about cached songs, each record
			// without artworkurl
			List<File> cachedFiles = FileUtils.getMp3Cache();

			for (File localFile : cachedFiles) {
				// need recover
				if (!cache.contains(localFile.getName())) {
					// Recovered records get their artwork path from the local file path and their
					// tags from the file's ID3 data.
					fsme = new MusicEntity(localFile.getPath());
					Logger.w(getClass(), localFile + " need to recover. id = " + fsme.getId());
					fsme.setArtworkPath(FileUtils.getArtWorkPath(localFile.getPath()));
					Mp3TagParser.readId3Info(fsme, localFile);
					fsme.setStatus(CacheStatus.CACHED);
					db.insertMusic(fsme);
				}
			}
	}

	/**
	 * Returns a snapshot, so callers cannot change the live list.
	 */
	public synchronized List<DownloadableItem> getDownloads() {
		List<DownloadableItem> copy = new ArrayList<DownloadableItem>();
		for (Iterator<DownloadableItem> iter = mDownloadsList.iterator(); iter.hasNext();) {
			copy.add(iter.next());
		}
		return copy;
	}

}
