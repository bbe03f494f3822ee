/*
 * Shows the downloads of one artist, split into a list of albums and a list of singles. onStart
 * builds both adapters, then reloadFromDB groups the artist's downloaded songs into singles and
 * distinct albums. setupViews then hides the header of any empty section, and reloadData binds the
 * adapters to their views, so this order matters. Both adapters route DELETE and ADD_TO_PLAYLIST
 * to type-specific performAction overloads. deleteItem and addItemToPlaylist expand an album into
 * its downloaded songs, and tapping an album opens the album downloads screen.
 */
package com.evmefen.etarab.fragments;

import android.content.Context;
import android.view.View;

import com.evmefen.etarab.AddToPlaylistUtils;
import com.evmefen.etarab.PlayUtils;
import com.evmefen.etarab.R;
import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.adapters.AlbumsAdapter;
import com.evmefen.etarab.adapters.SongsAdapter;
import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.entities.Action;
import com.evmefen.etarab.entities.Album;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.views.ActionBar;
import com.evmefen.etarab.views.ExpandedListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DownloadsArtistSubFragment extends DownloadsSubFragment {

    /**
     * The single shared action set given to every single and every album shown here.
     */
    private static final Set<Action> ACTIONS = EnumSet.of(Action.DELETE, Action.ADD_TO_PLAYLIST);

    private SongsAdapter songsAdapter;
    private AlbumsAdapter albumsAdapter;

    private ExpandedListView albumsView;
    private ExpandedListView singlesView;

    private String artistId;

    public DownloadsArtistSubFragment(String artistId) {
        this.artistId = artistId;
    }

    @Override
    public void onStart(Context context, View view, DatabaseHelper helper) {
        super.onStart(context, view, helper);

        songsAdapter = new SongsAdapter(context, Collections.<Song>emptyList());
        songsAdapter.setActionListener(new ActionBar.Listener() {
            @Override
            public void onAction(final Action action) {
                if (songsAdapter.getActiveItem() != null) {
                    performAction(action, songsAdapter.getActiveItem());
                }
            }
        });
        songsAdapter.onStart();

        albumsAdapter = new AlbumsAdapter(context, Collections.<Album>emptyList());
        albumsAdapter.setListener(new ActionBar.Listener() {
            @Override
            public void onAction(final Action action) {
                if (albumsAdapter.getActiveItem() != null) {
                    performAction(action, albumsAdapter.getActiveItem());
                }
            }
        });
        albumsAdapter.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDownloadsAlbumScreen((Album) v.getTag());
            }
        });
        albumsAdapter.onStart();

        // Adapter contents must be loaded before setupViews, which hides headers based on whether
        // each adapter is empty.
        reloadFromDB();
        setupViews(view);
        reloadData();
    }

    @Override
    public void onStop() {
        songsAdapter.onStop();
        albumsAdapter.onStop();
    }

    @Override
    public void reloadData() {
        // Only rebinds the adapters; the grouping itself is refreshed by reloadFromDB.
        albumsView.fillWithAdapter(albumsAdapter);
        singlesView.fillWithAdapter(songsAdapter);
    }

    @Override
    public void playAllOnScreen() {
        PlayUtils.INSTANCE.runPlayer(getArtistSongs(), null);
    }

    @Override
    public void deleteItem(Object item) {
        for (Song song : getSongsForItem(item)) {
            deleteDownloadedSong(song);
        }
        reloadFromDB();
        reloadData();
    }

    @Override
    public void addItemToPlaylist(Object item) {
        AddToPlaylistUtils.INSTANCE.addDownloadedSongsToLocalPlaylist(getSongsForItem(item));
    }

    private List<Song> getSongsForItem(Object item) {
        List<Song> songs;
        // A song becomes a one-element list; anything else is treated as an Album and matched by
        // album id against all downloaded songs, skipping singles.
        if (item instanceof Song) {
            songs = Arrays.asList(((Song) item));
        } else {
            String albumId = ((Album) item).getId();
            songs = new ArrayList<>();
            for (Song song : getDownloadedSongs()) {
                if (!song.isSingle() && song.getAlbum().getId().equals(albumId)) {
                    songs.add(song);
                }
            }
        }
        return songs;
    }

    private void setupViews(View view) {
        // Search and sort controls are disabled, and the flat song list is swapped for the artist
        // layout.
        view.findViewById(R.id.search).setEnabled(false);
        view.findViewById(R.id.sort_direction).setEnabled(false);
        view.findViewById(R.id.artist_layout).setVisibility(View.VISIBLE);
        view.findViewById(android.R.id.list).setVisibility(View.GONE);
        if (albumsAdapter.getItems().isEmpty()) {
            view.findViewById(R.id.albums_header).setVisibility(View.GONE);
        }
        if (songsAdapter.getItems().isEmpty()) {
            view.findViewById(R.id.singles_header).setVisibility(View.GONE);
        }

        albumsView = (ExpandedListView) view.findViewById(R.id.albums);
        singlesView = (ExpandedListView) view.findViewById(R.id.singles);
    }

    private void showDownloadsAlbumScreen(Album album) {
        DownloadsFragment fragment = DownloadsFragment.createForAlbum(album.getId());
        UserApplication.getInstance().showFragment(fragment, R.string.downloads, true);
    }

    private List<Song> getArtistSongs() {
        List<Song> songs = getDownloadedSongs();
        List<Song> artistsSongs = new ArrayList<>();
        for (Song song : songs) {
            if (song.getArtist().getId().equals(artistId)) {
                artistsSongs.add(song);
            }
        }
        return artistsSongs;
    }

    private void reloadFromDB() {
        // The HashSet drops repeated albums as far as Album's equality allows, so an album with
        // several downloaded songs shows once; its iteration order decides the album list order.
        Set<Album> albums = new HashSet<>();
        List<Song> singles = new ArrayList<>();

        for (Song song : getArtistSongs()) {
            if (song.isSingle()) {
                singles.add(song);
                song.setActions(ACTIONS);
            } else {
                albums.add(song.getAlbum());
                song.getAlbum().setActions(ACTIONS);
            }
        }

        songsAdapter.setItems(singles);
        albumsAdapter.setItems(new ArrayList<>(albums));
    }

    private void performAction(Action action, Song song) {
        if (action == Action.DELETE) {
            showDeleteDialog(R.string.delete_song_question, song);
        } else if (action == Action.ADD_TO_PLAYLIST) {
            showAddToPlaylistDialog(song);
        }
    }

    private void performAction(Action action, Album album) {
        if (action == Action.DELETE) {
            // Albums use the general delete prompt instead of the song-specific one.
            showDeleteDialog(R.string.delete, album);
        } else if (action == Action.ADD_TO_PLAYLIST) {
            showAddToPlaylistDialog(album);
        }
    }
}
