/*
 * Lists the downloaded tracks of one album, ordered by track number, each offering delete and
 * add-to-playlist. onStart wires the adapter's action listener, loads the songs from
 * getDownloadedSongs and fills the list view. Actions go through the base class's dialogs, which
 * call back deleteItem or addItemToPlaylist.
 */
package com.evmefen.etarab.fragments;

import android.content.Context;
import android.view.View;

import com.evmefen.etarab.AddToPlaylistUtils;
import com.evmefen.etarab.PlayUtils;
import com.evmefen.etarab.R;
import com.evmefen.etarab.adapters.SongsAdapter;
import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.entities.Action;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.views.ActionBar;
import com.evmefen.etarab.views.ExpandedListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class DownloadsAlbumSubFragment extends DownloadsSubFragment {

  /**
   * Shared set given to every listed song, so each song's action bar shows these two actions.
   */
  private static final Set<Action> ACTIONS = EnumSet.of(Action.DELETE, Action.ADD_TO_PLAYLIST);

  private String albumId;

  private SongsAdapter songsAdapter;

  private ExpandedListView listView;

  public DownloadsAlbumSubFragment(String albumId) {
    super();
    this.albumId = albumId;
  }

  @Override
  public void onStart(Context context, View rootView, DatabaseHelper databaseHelper) {
    super.onStart(context, rootView, databaseHelper);

    setupViews(rootView);

    songsAdapter = new SongsAdapter(context, Collections.<Song>emptyList());
    songsAdapter.setActionListener(new ActionBar.Listener() {
      @Override
      public void onAction(Action action) {
        // Actions that arrive with no active row are dropped.
        if (songsAdapter.getActiveItem() == null)
          return;

        performAction(action);
      }
    });
    songsAdapter.onStart();

    reloadFromDB();
    reloadData();
  }

  @Override
  public void onStop() {
    songsAdapter.onStop();
  }

  @Override
  public void reloadData() {
    listView.fillWithAdapter(songsAdapter);
  }

  @Override
  public void playAllOnScreen() {
    // Plays the adapter's songs in their shown track order.
    PlayUtils.INSTANCE.runPlayer(songsAdapter.getItems(), null);
  }

  @Override
  public void deleteItem(Object item) {
    deleteDownloadedSong((Song) item);
    // Re-queries after deleting, so the deleted song leaves the list before it is redrawn.
    reloadFromDB();
    reloadData();
  }

  @Override
  public void addItemToPlaylist(Object item) {
    AddToPlaylistUtils.INSTANCE.addDownloadedSongsToLocalPlaylist(
        Arrays.<Song>asList((Song) item)
    );
  }

  private void performAction(Action action) {
    if (action == Action.DELETE)
      showDeleteDialog(R.string.delete_song_question, songsAdapter.getActiveItem());
    else if (action == Action.ADD_TO_PLAYLIST)
      showAddToPlaylistDialog(songsAdapter.getActiveItem());
  }

  private void reloadFromDB() {
    List<Song> albumSongs = new ArrayList<Song>();
    for (Song song : getDownloadedSongs()) {
      // Singles are skipped; of the rest, only songs whose album id equals albumId remain.
      if (!song.isSingle() && song.getAlbum().getId().equals(albumId)) {
        albumSongs.add(song);

        song.setActions(ACTIONS);
      }
    }

    Collections.sort(albumSongs, new Comparator<Song>() {
      @Override
      public int compare(Song lhs, Song rhs) {
        // Ascending track order: for tracks 5 and 3, 5 - 3 = 2, so track 3 comes first.
        return lhs.getNumberOfTrackInAlbum() - rhs.getNumberOfTrackInAlbum();
      }
    });

    songsAdapter.setItems(new ArrayList<Song>(albumSongs));
  }

  private void setupViews(View root) {
    // Search and sort direction are disabled because the order is fixed by track number.
    root.findViewById(R.id.search).setEnabled(false);
    root.findViewById(R.id.sort_direction).setEnabled(false);

    listView = (ExpandedListView) root.findViewById(android.R.id.list);
  }
}
