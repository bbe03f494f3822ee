/*
 * Shows the song downloads that are waiting, downloading or stopped, and lets the user pause or
 * resume all of them at once. onCreate gets the database helper and DAOs, and onStart builds an
 * empty list and adapter, then starts and binds DownloadService. Once the service is bound, the
 * list is filled from the database and DownloadsUpdater polls the service every second, copying
 * progress and states into the list. Pause and resume rewrite states in the database, call
 * Download.INSTANCE.notifyDownloadsChanged, and mirror the change in the shown list. onStop
 * unbinds and clears the service reference, which ends the polling loop.
 */
package com.evmefen.etarab.fragments;

import static com.evmefen.etarab.entities.SongDownload.State.DOWNLOADING;
import static com.evmefen.etarab.entities.SongDownload.State.STOPPED;
import static com.evmefen.etarab.entities.SongDownload.State.WAITING;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.evmefen.etarab.Download;
import com.evmefen.etarab.R;
import com.evmefen.etarab.adapters.SongDownloadAdapter;
import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.db.SongDao;
import com.evmefen.etarab.db.SongDownloadDao;
import com.evmefen.etarab.entities.SongDownload;
import com.evmefen.etarab.services.DownloadService;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DownloadingNowFragment extends EtarabFragment {
  private static final String TAG = DownloadingNowFragment.class.getName();

  /**
   * Polling interval in milliseconds between DownloadsUpdater ticks.
   */
  private static final int UPDATE_PERIOD = 1000;

  private SongDownloadAdapter listAdapter;

  private DownloadService downloadService;

  /**
   * Backing list of listAdapter; it is filled only when the service connects and is pruned by
   * updateProgressFromService.
   */
  private List<SongDownload> currentDownloads;

  private DownloadsUpdater downloadsUpdater;

  private ServiceConnection downloadConnection;

  private SongDownloadDao downloadDao;
  private SongDao songDao;

  private Button pause;
  private Button resume;

  private DatabaseHelper databaseHelper;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.downloading_now, container, false);

    pause = (Button) root.findViewById(R.id.pause);
    pause.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A selected button marks the state already in effect, so clicking it again does nothing.
        if (!v.isSelected())
          stopDownload();
      }
    });
    resume = (Button) root.findViewById(R.id.resume);
    resume.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!v.isSelected())
          resumeDownload();
      }
    });

    return root;
  }

  @Override
  public void onStart() {
    super.onStart();

    downloadsUpdater = new DownloadsUpdater();

    currentDownloads = new ArrayList<SongDownload>();
    listAdapter = new SongDownloadAdapter(getActivity(), currentDownloads, downloadDao);

    ListView downloads = (ListView) getView().findViewById(R.id.downloads);
    downloads.setAdapter(listAdapter);

    // With no stopped rows the downloads are running, so resume is marked selected; otherwise
    // pause is.
    if (downloadDao.queryForState(SongDownload.State.STOPPED).isEmpty())
      resume.setSelected(true);
    else
      pause.setSelected(true);

    startAndBindDownloadService();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Clearing downloadService makes the next DownloadsUpdater tick return without rescheduling,
    // which stops the poll.
    getActivity().unbindService(downloadConnection);
    downloadService = null;
  }

  @Override
  public void onLanguageChange() {
    pause.setText(R.string.pause);
    resume.setText(R.string.resume);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
    downloadDao = databaseHelper.getSongDownloadDao();
    songDao = databaseHelper.getSongDao();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (databaseHelper != null) {
      // Pairs with getHelper in onCreate; the null check limits it to one release per helper.
      OpenHelperManager.releaseHelper();
      databaseHelper = null;
    }
  }

  private void stopDownload() {
    // Both waiting and downloading rows become STOPPED, and the list copies are reset to progress
    // 0 so their bars restart.
    downloadDao.changeState(WAITING, STOPPED);
    downloadDao.changeState(DOWNLOADING, STOPPED);
    Download.INSTANCE.notifyDownloadsChanged();

    pause.setSelected(true);
    resume.setSelected(false);

    for (SongDownload song : currentDownloads) {
      song.setState(STOPPED);
      song.setProgress(0);
    }
    listAdapter.notifyDataSetChanged();
  }

  private void resumeDownload() {
    // Only stopped rows move back to WAITING, to be picked up again after the notify.
    downloadDao.changeState(STOPPED, WAITING);
    Download.INSTANCE.notifyDownloadsChanged();

    pause.setSelected(false);
    resume.setSelected(true);

    for (SongDownload song : currentDownloads) {
      song.setState(WAITING);
    }
    listAdapter.notifyDataSetChanged();
  }

  private class DownloadsUpdater extends Handler {
    @Override
    public void handleMessage(Message msg) {
      // Reschedules itself only while the service is bound, so the loop runs from
      // onServiceConnected until onStop.
      if (downloadService != null) {
        updateProgressFromService();
        sendEmptyMessageDelayed(0, UPDATE_PERIOD);
      }
    }
  }

  private void updateProgressFromService() {
    Set<SongDownload> inProgress = downloadService.getInProgressDownloads();
    Set<String> stopped = downloadService.getStoppedDownloads();

    // Snapshot of id to progress, so the list loop below never touches the service's set.
    Map<String, Integer> idToProgress = new HashMap<String, Integer>();
    // The service's workers change the set meanwhile, so it is read under its lock.
    synchronized (inProgress) {
      for (SongDownload song : inProgress) {
        idToProgress.put(song.getId(), song.getProgress());
      }
    }

    Log.d(TAG, "Start update " + idToProgress.size());

    for (Iterator<SongDownload> i = currentDownloads.iterator(); i.hasNext(); ) {
      SongDownload song = i.next();
      Log.d(TAG, song.getName() + " " + song.getState());
      // Songs stopped here are left alone, so a poll cannot overwrite a pause the user just made.
      if (song.getState() == SongDownload.State.STOPPED) continue;
      // Example: a waiting song whose id the service reports at 40 becomes DOWNLOADING at 40. On a
      // later tick, if it is in neither set and its song row is downloaded, it is removed.
      if (idToProgress.containsKey(song.getId())) {
        song.setProgress(idToProgress.get(song.getId()));
        song.setState(DOWNLOADING);
      } else if (stopped.contains(song.getId())) {
        song.setState(STOPPED);
      } else if (song.getState() == DOWNLOADING) {
        if (songDao.queryForId(song.getId()).isDownloaded()) {
          // Removing through the iterator avoids a ConcurrentModificationException during the
          // loop.
          i.remove();
        }
      }
    }

    listAdapter.notifyDataSetChanged();
  }

  private void startAndBindDownloadService() {
    Intent intent = new Intent(getActivity(), DownloadService.class);
    // Starting the service keeps it alive after unbind; binding with flags 0 would not create it.
    getActivity().startService(intent);

    downloadConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        downloadService = ((DownloadService.DownloadBinder) service).getService();
        // The tick is queued on the main thread, so it runs after addAll below has filled the
        // list.
        downloadsUpdater.sendEmptyMessage(0);

        currentDownloads.addAll(
            downloadDao.queryForState(
                WAITING, DOWNLOADING, STOPPED
            )
        );
        listAdapter.notifyDataSetChanged();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
      }
    };

    getActivity().bindService(intent, downloadConnection, 0);
  }
}
