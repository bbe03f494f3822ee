/*
 * Lists one row per artist of the downloaded songs, sorted by artist name, with delete and
 * add-to-playlist actions. Tapping a row opens a DownloadsFragment for that artist. Deleting an
 * artist deletes each downloaded song whose artist id matches, then reloads the rows; adding to a
 * playlist sends those same songs.
 */
package com.evmefen.etarab.fragments;

import android.content.Context;
import android.view.View;

import com.evmefen.etarab.AddToPlaylistUtils;
import com.evmefen.etarab.PlayUtils;
import com.evmefen.etarab.R;
import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.adapters.ArtistsAdapter;
import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.entities.Action;
import com.evmefen.etarab.entities.Artist;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.views.ActionBar;
import com.evmefen.etarab.views.ExpandedListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DownloadsAllArtistsSubFragment extends DownloadsSubFragment {

  private ArtistsAdapter artistsAdapter;

  private ExpandedListView listView;

  @Override
  public void onStart(Context context, View rootView, DatabaseHelper databaseHelper) {
    super.onStart(context, rootView, databaseHelper);

    setupViews(rootView);

    artistsAdapter = new ArtistsAdapter(context, Collections.<Artist>emptyList());
    artistsAdapter.setListener(new ActionBar.Listener() {
      @Override
      public void onAction(Action action) {
        if (artistsAdapter.getActiveItem() == null)
          return;

        performAction(action);
      }
    });
    artistsAdapter.setItemClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The clicked row's tag is cast to the Artist it shows.
        showDownloadArtistScreen((Artist) v.getTag());
      }
    });
    artistsAdapter.onStart();

    reloadFromDB();
    reloadData();
  }

  @Override
  public void onStop() {
    artistsAdapter.onStop();
  }

  @Override
  public void reloadData() {
    listView.fillWithAdapter(artistsAdapter);
  }

  @Override
  public void playAllOnScreen() {
    // Plays every downloaded song, which covers the songs behind all listed artists.
    PlayUtils.INSTANCE.runPlayer(getDownloadedSongs(), null);
  }

  @Override
  public void deleteItem(Object item) {
    // Each matching song is deleted first, and the rows are then reloaded once.
    for (Song song : getSongsForArtist((Artist) item)) {
      deleteDownloadedSong(song);
    }

    reloadFromDB();
    reloadData();
  }

  @Override
  public void addItemToPlaylist(Object item) {
    AddToPlaylistUtils.INSTANCE.addDownloadedSongsToLocalPlaylist(
        getSongsForArtist((Artist) item)
    );
  }

  private List<Song> getSongsForArtist(Artist artist) {
    List<Song> songs = new ArrayList<Song>();

    for (Song song : getDownloadedSongs()) {
      // Matches songs by artist id, not by name.
      if (song.getArtist().getId().equals(artist.getId()))
        songs.add(song);
    }

    return songs;
  }

  private void showDownloadArtistScreen(Artist artist) {
    DownloadsFragment fragment = DownloadsFragment.createForArtist(artist.getId());
    UserApplication.getInstance().showFragment(fragment, R.string.downloads, true);
  }

  private void performAction(Action action) {
    if (action == Action.DELETE)
      showDeleteDialog(R.string.delete_artist, artistsAdapter.getActiveItem());
    else if (action == Action.ADD_TO_PLAYLIST)
      showAddToPlaylistDialog(artistsAdapter.getActiveItem());
  }

  private void reloadFromDB() {
    // Orders and deduplicates by name: two artist objects with the same name count as one, and add
    // keeps the first one rather than replacing it.
    Set<Artist> artists = new TreeSet<Artist>(new Comparator<Artist>() {
      @Override
      public int compare(Artist lhs, Artist rhs) {
        return lhs.getName().compareTo(rhs.getName());
      }
    });

    for (Song song : getDownloadedSongs()) {
      Artist artist = song.getArtist();
      artists.add(artist);
      // Each song's artist object gets that song's icon, so if several songs share one Artist
      // object, the last such song's icon wins.
      artist.setIcon(song.getIcon());

      // Enables the two actions on the row's action bar.
      artist.setActions(EnumSet.of(Action.DELETE, Action.ADD_TO_PLAYLIST));
    }

    // Copied to a list in name order for the adapter.
    artistsAdapter.setItems(new ArrayList<Artist>(artists));
  }

  private void setupViews(View root) {
    // Search and sort direction are disabled because the order is fixed by name.
    root.findViewById(R.id.search).setEnabled(false);
    root.findViewById(R.id.sort_direction).setEnabled(false);

    listView = (ExpandedListView) root.findViewById(android.R.id.list);
  }
}
