/*
 * Runs queued song downloads as a background Android service. onStartCommand rereads the downloads
 * table, counts pending work and tops up to two worker tasks. Each worker repeatedly claims the
 * first WAITING row and streams the file with an HTTP Range request into a temporary file; on
 * success it renames the file, marks the song downloaded, writes ID3 tags and drops the row. The
 * downloadDao object is the lock that serialises claiming, finishing and stopping rows between the
 * main thread and the workers. Workers report progress through onProgressUpdate into the shared
 * inProgress and stoppedDownloads sets, which a timer reads every two seconds to redraw a
 * foreground notification; the timer starts when work is counted and stops when the last worker
 * finishes.
 */
package com.evmefen.etarab.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.evmefen.etarab.FileUtils;
import com.evmefen.etarab.MainActivity;
import com.evmefen.etarab.R;
import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.db.PlaylistDao;
import com.evmefen.etarab.db.SongDao;
import com.evmefen.etarab.db.SongDownloadDao;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.entities.SongDownload;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class DownloadService extends Service {

	private static final String TAG = DownloadService.class.getName();
	/**
	 * URL template that getDownloadUrl fills with three strings; it can be replaced through the
	 * etarab.music.url system property.
	 */
	private static final String SERVER_URL = System.getProperty("etarab.music.url", "https://music.example/%s/%s%s.mp3");

	/**
	 * Size of the thread pool, and the number of workers that startWorkersIfNecessary keeps
	 * running.
	 */
	private final static int MAX_WORKERS = 2;
	/**
	 * Delay and period, in milliseconds, of the notification refresh timer.
	 */
	private final static int TIMER_PERIOD = 2000;

	/**
	 * Offered by the default Authenticator installed in onCreate.
	 */
	private final static PasswordAuthentication CREDENTIALS = new PasswordAuthentication("YOUR_USERNAME", "YOUR_PASSWORD".toCharArray());

	/**
	 * Songs finished since the timer last started; it is added to songsToDownload so the progress
	 * bar maximum stays fixed as songs complete.
	 */
	private int downloadedInCurrentSession;
	/**
	 * Count of WAITING and DOWNLOADING rows, recomputed in onStartCommand and decremented by each
	 * finished worker.
	 */
	private int songsToDownload;

	/**
	 * Downloads that workers have claimed and not yet finished or stopped; the timer thread reads
	 * it and bound clients receive it.
	 */
	private Set<SongDownload> inProgress;
	private SongDownloadDao downloadDao;
	private SongDao songDao;
	private PlaylistDao playlistDao;
	/**
	 * Running worker tasks; a worker removes itself in onPostExecute, which frees a slot for the
	 * next startWorkersIfNecessary call.
	 */
	private Set<DownloadWorker> workers;
	/**
	 * Ids of rows found STOPPED or DELETED, plus ids whose download ended with -1; workers poll it
	 * after every chunk to abort.
	 */
	private Set<String> stoppedDownloads;
	private Executor executor;
	private Timer updateNotificationTimer;
	private NotificationManager notificationManager;
	private WifiManager.WifiLock wifiLock;
	private PreFroyoNotificationStyleDiscover styleDiscover;

	@Override
	public void onCreate() {
		super.onCreate();
		// The proxy is stopped again in onDestroy.
		StreamProxy.getInstance().start();

		inProgress = Collections.synchronizedSet(new HashSet<SongDownload>());
		executor = Executors.newFixedThreadPool(MAX_WORKERS);
		workers = Collections.synchronizedSet(new HashSet<DownloadWorker>());

		DatabaseHelper helper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		stoppedDownloads = Collections.synchronizedSet(new HashSet<String>());

		downloadDao = helper.getSongDownloadDao();
		songDao = helper.getSongDao();
		playlistDao = helper.getPlaylistDao();
		styleDiscover = new PreFroyoNotificationStyleDiscover(this);
		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		// Rows left in DOWNLOADING by an earlier run would never be claimed again, so they go back
		// to WAITING before any worker starts.
		resetAllDownloadingToWaiting();

		// authentication for the download server
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				// Credentials are returned only when the server's prompt matches the expected
				// realm; any other request gets null, so no credentials are offered.
				return "music.example".equals(getRequestingPrompt()) ? CREDENTIALS : null;
			}
		});

		// Wi-Fi lock keeps the connection alive while downloading
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(TAG + " WIFI_LOCK");
		// Reference counting lets each worker acquire and release once on its own, so the lock
		// stays held while any worker holds it.
		wifiLock.setReferenceCounted(true);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Destroying download service");
		// Cancelled workers notice through isCancelled, checked between chunks and before a
		// finished song is committed.
		for (DownloadWorker worker: workers) {
			worker.cancel(true);
		}
		stopTimer();
		StreamProxy.getInstance().stop();
		// Pairs with getHelper in onCreate.
		OpenHelperManager.releaseHelper();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new DownloadBinder();
	}

	/// called whenever the downloads table changes, refreshes state and starts workers
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand. Downloads table was changed.");
		// This is the same lock the workers use when claiming and finishing rows, so the stopped
		// set and the count describe one table state.
		synchronized (downloadDao) {
			List<SongDownload> stopped = downloadDao.queryForState(SongDownload.State.STOPPED, SongDownload.State.DELETED);
			// Deleted rows still being downloaded are skipped here; their worker removes them
			// later in deleteTempFileIfDownloadDeleted.
			cleanDeletedNotActiveDownloads();
			stoppedDownloads.clear();
			for (SongDownload song: stopped) {
				stoppedDownloads.add(song.getId());
			}
			songsToDownload = downloadDao.queryForState(SongDownload.State.WAITING, SongDownload.State.DOWNLOADING).size();
		}
		// With no pending work no notification is shown; when the timer is already running,
		// startTimer leaves it alone.
		if (songsToDownload > 0) {
			startTimer();
		}
		// starts workers if needed
		startWorkersIfNecessary();
		return Service.START_STICKY_COMPATIBILITY;
	}

	/** set of songs currently being downloaded */
	public Set<SongDownload> getInProgressDownloads() {
		// The live synchronized set is returned, so a caller that iterates it must hold its lock,
		// as getNotificationView does.
		return inProgress;
	}

	/** set of ids of stopped or deleted downloads */
	public Set<String> getStoppedDownloads() {
		return stoppedDownloads;
	}

	private void resetAllDownloadingToWaiting() {
		downloadDao.changeState(SongDownload.State.DOWNLOADING, SongDownload.State.WAITING);
	}

	private void cleanDeletedNotActiveDownloads() {
		List<SongDownload> deleted = downloadDao.queryForState(SongDownload.State.DELETED);
		for (SongDownload song: deleted) {
			if (!inProgress.contains(song)) {
				Log.d(TAG, "Clean deleted song " + song);
				downloadDao.delete(song);
				FileUtils.INSTANCE.getSongTemp(song.getId()).delete();
			}
		}
	}

	/** starts download workers if needed */
	private void startWorkersIfNecessary() {
		// Only slots freed by finished workers are refilled; with both workers alive nothing
		// starts. A new worker that finds no WAITING row ends at once.
		int toStart = MAX_WORKERS - workers.size();
		for (int i = 0; i < toStart; i++) {
			Log.d(TAG, "Start download task");
			DownloadWorker worker = new DownloadWorker();
			workers.add(worker);
			// From Honeycomb on, plain execute() runs tasks one after another, so the service's
			// own pool is used to let both workers run together.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				worker.executeOnExecutor(executor);
			} else {
				worker.execute();
			}
		}
	}

	/** finds and starts download in {@link SongDownload.State#WAITING} status */
	private SongDownload getAndStartDownloadInWaitingStatus() {
		// Holding the lock across the query and the update keeps two workers from claiming the
		// same first row.
		synchronized (downloadDao) {
			List<SongDownload> toDownload = downloadDao.queryForState(SongDownload.State.WAITING);
			if (toDownload.isEmpty()) {
				return null;
			}
			SongDownload download = toDownload.get(0);
			download.setState(SongDownload.State.DOWNLOADING);
			downloadDao.update(download);
			// The row joins inProgress before it is returned, so cleanup and the notification
			// treat it as active at once.
			inProgress.add(download);
			return download;
		}
	}

	public class DownloadBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	private Notification createNotification() {
		// Tapping the notification opens MainActivity with the OPEN_DOWNLOADING_NOW extra set to
		// true.
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.putExtra("OPEN_DOWNLOADING_NOW", true);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, PendingIntent.FLAG_UPDATE_CURRENT, notificationIntent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setOngoing(true)
				.setSmallIcon(R.drawable.ic_stat_download)
				.setContentIntent(pendingIntent)
				.setOnlyAlertOnce(true)
				.setContentText(getResources().getString(R.string.download));
		Notification notification = builder.getNotification();
		// The custom view, which carries the progress bar, replaces the builder's content view.
		notification.contentView = getNotificationView();
		return notification;
	}

	/** starts timer to update progress notification periodically */
	private void startTimer() {
		// Only the first call after stopTimer puts the service in the foreground and resets the
		// session count; later calls leave the running timer as it is.
		if (updateNotificationTimer == null) {
			Log.d(TAG, "Start timer");
			startForeground(R.id.download_notification, createNotification());
			downloadedInCurrentSession = 0;
			updateNotificationTimer = new Timer();
			updateNotificationTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Log.d(TAG, "Update notification");
					// Each tick builds a fresh notification from the current counters and posts it
					// under the foreground id, replacing the shown one.
					notificationManager.notify(R.id.download_notification, createNotification());
				}
			}, TIMER_PERIOD, TIMER_PERIOD);
		}
	}

	private void stopTimer() {
		if (updateNotificationTimer != null) {
			Log.d(TAG, "Stopping timer");
			updateNotificationTimer.cancel();
			updateNotificationTimer = null;
			// Passing true also removes the notification.
			stopForeground(true);
		}
	}

	private RemoteViews getNotificationView() {
		RemoteViews view = new RemoteViews(getPackageName(), R.layout.download_notification);
		// Up to Froyo, the title colour and size read by styleDiscover are copied onto the three
		// text views.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			view.setTextColor(R.id.title, styleDiscover.getTitleColor());
			view.setFloat(R.id.title, "setTextSize", styleDiscover.getTitleSize());

			view.setTextColor(R.id.songs_caption, styleDiscover.getTitleColor());
			view.setFloat(R.id.songs_caption, "setTextSize", styleDiscover.getTitleSize());

			view.setTextColor(R.id.songs_to_download, styleDiscover.getTitleColor());
			view.setFloat(R.id.songs_to_download, "setTextSize", styleDiscover.getTitleSize());
		}

		view.setTextViewText(R.id.songs_to_download, String.valueOf(songsToDownload));

		int currentProgress = 0;
		// Workers and the main thread change the set meanwhile, so it is read under its lock.
		synchronized (inProgress) {
			for (SongDownload download: inProgress) {
				currentProgress += download.getProgress();
			}
		}
		// Each finished song counts as a full 100. Example: three songs queued, one done and
		// another at 40 percent gives songsToDownload 2 and downloadedInCurrentSession 1, so the
		// bar shows 40 + 100 = 140 of (2 + 1) * 100 = 300.
		currentProgress += downloadedInCurrentSession * 100;
		int max = (songsToDownload + downloadedInCurrentSession) * 100;
		Log.d(TAG, "Notification view progress: " + currentProgress + " of " + max);
		view.setProgressBar(R.id.progress, max, currentProgress, false);
		return view;
	}

	private void deleteTempFileIfDownloadDeleted(String songId) {
		// Called from the finally block of downloadSong once the worker has let go of the row: a
		// download deleted mid-transfer, which cleanDeletedNotActiveDownloads skipped, loses its
		// partial file and its row here.
		synchronized (downloadDao) {
			SongDownload download = downloadDao.queryForId(songId);
			if (download != null && download.getState() == SongDownload.State.DELETED) {
				FileUtils.INSTANCE.getSongTemp(songId).delete();
				downloadDao.delete(download);
			}
		}
	}

	/**
	 * AsyncTask which downloading song.
	 *
	 * It takes first {@link SongDownload} song with {@link SongDownload.State#WAITING} status
	 * and set's the status to {@link SongDownload.State#DOWNLOADING} to prevent other
	 * {@link DownloadWorker}s working on the same song.
	 *
	 * If there are no songs left it stops working.
	 *
	 * During the work it writes downloaded song into a temporary file.
	 * If work was finished normally {@link DownloadWorker} marks file as downloaded song in table
	 * {@link DownloadService#songDao}, adds song to corresponding playlist if necessary and removes
	 * it from {@link DownloadService#downloadDao}.
	 */
	private class DownloadWorker extends AsyncTask<Void, Object[], Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Each exit from the loop below releases it once.
			wifiLock.acquire();
			while (true) {
				// A null result means no WAITING row is left, which ends this worker.
				SongDownload toDownload = getAndStartDownloadInWaitingStatus();
				if (toDownload != null) {
					downloadSong(toDownload);
					// A cancelled task stops before claiming another row.
					if (isCancelled()) {
						wifiLock.release();
						return null;
					}
				} else {
					wifiLock.release();
					return null;
				}
			}
		}

		/**
		 * Downloads song to its temporary file, resuming from the already downloaded part
		 *
		 * @param songToDownload downloads this song
		 */
		private void downloadSong(SongDownload songToDownload) {
			Log.d(TAG, "Start download song: " + songToDownload);
			int count;
			InputStream input = null;
			OutputStream output = null;

			boolean stop = false;
			try {
				File dst = FileUtils.INSTANCE.getSongTemp(songToDownload.getId());

				// Append mode keeps the bytes from an earlier interrupted attempt, and the Range
				// header asks the server only for the rest.
				output = new FileOutputStream(dst, true);
				URL url = new URL(getDownloadUrl(songToDownload));
				/** Length of downloaded but not completed file */
				int downloadedLength = (int) dst.length();
				URLConnection connection = url.openConnection();
				// Example: with 300000 bytes on disk the header is bytes=300000-, and a
				// 1000000-byte song reports 700000 remaining, giving fileLength 1000000.
				connection.addRequestProperty("Range", "bytes=" + downloadedLength + "-");
				connection.connect();
				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int fileLength = downloadedLength + connection.getContentLength();
				Log.d(TAG, "Total song length: " + fileLength + ", left: " + connection.getContentLength() + ", song: " + songToDownload);

				// In HTTP, 416 answers a range that starts at or past the end, as when the temp
				// file already holds the whole song; the empty stream then skips the loop, and the
				// file is treated as complete.
				if (((HttpURLConnection) connection).getResponseCode() == 416) {
					// range problem, returns 416 server code
					input = new ByteArrayInputStream(new byte[0]);
				} else {
					// download the file
					input = new BufferedInputStream(connection.getInputStream());
				}

				byte data[] = new byte[4096];
				long total = downloadedLength;
				int updateProgressCount = 0;

				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					updateProgressCount++;
					// progress in percents
					if (updateProgressCount == 25) {
						updateProgressCount = 0;
						// total is a long, so total * 100 cannot overflow an int; e.g. 500000 of
						// 1000000 bytes gives 50. Without a reported length the song stays at 0.
						int progress = fileLength > downloadedLength ? (int) (total * 100 / fileLength) : 0;
						publishProgress(new Object[][]{{songToDownload, progress}});
					}
					output.write(data, 0, count);
					// The chunk is written before these checks, so a stopped download later
					// resumes after it through the Range request.
					if (isCancelled()) {
						return;
					}
					if (stoppedDownloads.contains(songToDownload.getId())) {
						Log.d(TAG, "Song was stopped while downloading: " + songToDownload);
						stop = true;
						break;
					}
				}
				if (stop) {
					// The value -1 tells onProgressUpdate to drop the song from inProgress; the
					// temp file is kept for a later resume.
					publishProgress(new Object[][]{{songToDownload, -1}});
					return;
				}
				// The final song file takes the temp file's place before the database marks the
				// song downloaded.
				dst.renameTo(FileUtils.INSTANCE.getSong(songToDownload.getId()));

				synchronized (downloadDao) {
					// A worker cancelled during the transfer leaves the row and the counters
					// untouched.
					if (isCancelled()) {
						return;
					}
					downloadDao.delete(songToDownload);
					// The other language's names are saved by rewriting the row: one lock keeps
					// that from undoing this mark.
					synchronized (SongDao.class) {
						songDao.markDownloaded(songToDownload.getId());
					}
					addDownloadedSongToPlaylist(songToDownload);
					// Moving one song from the pending count to the session count keeps the
					// notification maximum unchanged.
					songsToDownload--;
					downloadedInCurrentSession++;
				}
				// Tags are written outside the lock because the cover image is fetched over the
				// network.
				Song song = songDao.queryForId(songToDownload.getId());
				writeTags(song, FileUtils.INSTANCE.getSong(songToDownload.getId()));
				// The value 100 removes the song from inProgress in onProgressUpdate.
				publishProgress(new Object[][]{{songToDownload, 100}});
				Log.d(TAG, "Finished downloading: " + songToDownload);
				notifySystemOnNewSong();
			} catch (IOException ex) {
				synchronized (downloadDao) {
					// The failed row becomes STOPPED, so no worker claims it again until its state
					// changes in the table.
					songToDownload.setState(SongDownload.State.STOPPED);
					downloadDao.update(songToDownload);
				}
				publishProgress(new Object[][]{{songToDownload, -1}});
				Log.e(TAG, "Error while downloading", ex);
			} finally {
				try {
					if (output != null) {
						output.flush();
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (IOException e) {
					Log.e(TAG, ":(", e);
				}
				// This runs on every path, including cancel, stop and failure.
				deleteTempFileIfDownloadDeleted(songToDownload.getId());
			}
		}

		private void notifySystemOnNewSong() {
		}

		/** adds downloaded song to corresponding playlist if necessary */
		private void addDownloadedSongToPlaylist(SongDownload songDownload) {
			// A song queued without a playlist is only marked downloaded.
			if (songDownload.getPlaylistId() != null) {
				Log.d(TAG, "Add downloaded song to playlist: " + songDownload);
				// The playlist DAO receives a song that holds only its id.
				Song song = new Song();
				song.setId(songDownload.getId());
				playlistDao.addSongs(songDownload.getPlaylistId(), Arrays.asList(song));
			}
		}

		/**
		 * Writes song id3 tags and cover to the downloaded song file.
		 */
		private void writeTags(Song song, File songFile) {
			try {
				MyID3 id3 = new MyID3();
				MusicMetadataSet srcSet = id3.read(songFile);
				// When the tags cannot be read, the file is left unchanged.
				if (srcSet != null) {
					MusicMetadata meta = (MusicMetadata) srcSet.getSimplified();

					// set album and number of track in the album
					if (song.isSingle()) {
						// mark song as single, because it doesn't belong to any album
						meta.setAlbum("");
					} else {
						meta.setAlbum(song.getAlbum().getName());
						meta.setTrackNumber(song.getNumberOfTrackInAlbum());
					}
					meta.setSongTitle(song.getName());
					meta.setGenre("");

					// The cover is fetched synchronously on this worker thread and stored as PNG;
					// when no image comes back, no picture list is set.
					Bitmap image = Cloud.INSTANCE.downloadImageSynchronous(song.getIcon());
					if (image != null) {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						image.compress(Bitmap.CompressFormat.PNG, 100, bos);
						Vector<ImageData> listImageData = new Vector<ImageData>();
						listImageData.add(new ImageData(bos.toByteArray(), "image/png", "", 3));
						meta.setPictureList(listImageData);
					}
					meta.setArtist(song.getArtist().getName());
					new MyID3().update(songFile, srcSet, meta);
				}
			} catch (IOException e) {
				// Tag failures are only logged; the downloaded file and the database state stay as
				// they are.
				Log.d(TAG, "Couldn't write ID3 tags", e);
			} catch (ID3WriteException e) {
				Log.d(TAG, "Couldn't write ID3 tags", e);
			}
		}

		private String getDownloadUrl(SongDownload song) {
			String id = song.getId();
			// The arguments are the id without its last three characters, the full id, and an
			// empty suffix for high quality or _LowBPS otherwise. Example: id ABC12345 in high
			// quality gives ABC12 and ABC12345 with no suffix. An id shorter than three characters
			// makes substring throw.
			return String.format(SERVER_URL,
					id.substring(0, id.length() - 3),
					id, song.isHighQuality()? "": "_LowBPS");
		}

		/**
		 * records progress value of the downloads
		 */
		@Override
		protected void onProgressUpdate(Object[]... progress) {
			// This runs on the main thread; each entry pairs a song with a percentage, where 100
			// means finished and -1 means stopped or failed.
			for (Object[] download : progress) {
				SongDownload songDownload = (SongDownload) download[0];
				int percentage = (Integer) download[1];
				songDownload.setProgress(percentage);
				Log.d(TAG, "Progress: " + percentage + " " + songDownload);

				if (percentage == 100 || percentage == -1) {
					inProgress.remove(songDownload);
				} else {
					// Any other value keeps the song listed as active.
					inProgress.add(songDownload);
				}
				if (percentage == -1) {
					// The id stays in the set until onStartCommand rebuilds it from the table.
					stoppedDownloads.add(songDownload.getId());
				}
			}
		}

		@Override
		protected void onPostExecute(Void noResult) {
			workers.remove(this);
			Log.d(TAG, "Stopped download task. Left: " + workers.size());
			// With no workers left, the timer stops and the service leaves the foreground;
			// onStartCommand restarts both when new rows appear.
			if (workers.size() == 0) {
				stopTimer();
			}
		}
	}

}
