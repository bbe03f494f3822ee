/*
 * Shows one playlist, stored locally through PlaylistDao or held in Cloud. A header with the name,
 * counts, total time and a play button sits above a list whose songs can be reordered by dragging.
 * The playlist comes from the fragment arguments. onStart builds a fresh adapter for the matching
 * source each time, restores the scroll position recorded in onStop and wires the drop listener.
 * onCreate and onDestroy acquire and release the database helper that supplies the DAO, and each
 * drop is written to the DAO or sent to Cloud before the adapter mirrors it.
 */
package com.evmefen.etarab.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evmefen.etarab.EmptyClickListener;
import com.evmefen.etarab.PlayUtils;
import com.evmefen.etarab.R;
import com.evmefen.etarab.adapters.PlaylistSongsAdapter;
import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.db.PlaylistDao;
import com.evmefen.etarab.entities.Playlist;
import com.evmefen.etarab.entities.Song;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.mobeta.android.dslv.DragSortListView;

public class SinglePlaylistFragment extends EtarabFragment
{

    /**
     * Argument key for the serialized playlist; create is how the fragment receives one.
     */
    private static final String PLAYLIST = "PLAYLIST";
    private static final String TAG = SinglePlaylistFragment.class.getName();

    public static SinglePlaylistFragment create( Playlist playlist ) {
        Bundle args = new Bundle();
        args.putSerializable(PLAYLIST, playlist);
        SinglePlaylistFragment fragment = new SinglePlaylistFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private DragSortListView listView;
    private PlaylistSongsAdapter songsAdapter;

    private Playlist playlist;
    /**
     * Scroll position recorded in onStop and restored in the next onStart; 0 means start at the
     * top.
     */
    private int firstVisibleSong;
    private int firstVisibleSongOffset;

    private TextView name;
    private TextView stats;
    private TextView time;
    private Button playPlaylist;

    private PlaylistDao playlistDao;

    @Override
    public boolean requiresInternet() {
        // Only cloud playlists need a connection and registration; local ones need neither.
        return !((Playlist) getArguments().getSerializable(PLAYLIST)).isLocal();
    }

    @Override
    public boolean requiresRegistration() {
        return !((Playlist) getArguments().getSerializable(PLAYLIST)).isLocal();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        Log.d(TAG, "onCreateView");
        View root = inflater.inflate(R.layout.playlist_screen, container, false);

        listView = (DragSortListView) root.findViewById(android.R.id.list);

        // Inflated with the list as parent for its layout params but not attached. addHeaderView
        // attaches it, so the header scrolls with the songs and takes list position 0.
        View header = inflater.inflate(R.layout.playlist_screen_header, listView, false);
        header.setOnClickListener(new EmptyClickListener());
        name = (TextView) header.findViewById(R.id.name);
        stats = (TextView) header.findViewById(R.id.stats);
        time = (TextView) header.findViewById(R.id.time);
        playPlaylist = (Button) header.findViewById(R.id.play_playlist);
        playPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Local playlists are played from the DAO's song list; cloud playlists are handed
                // to PlayUtils as a whole.
                if (playlist.isLocal()) {
                    PlayUtils.INSTANCE.runPlayer(playlistDao.getSongs(playlist.getId()), null);
                } else {
                    PlayUtils.INSTANCE.playCloudPlaylist(playlist);
                }
            }
        });
        listView.addHeaderView(header);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // Taken from the arguments on every start; setupViews, the play button and the drop
        // listener all read this field.
        playlist = (Playlist) getArguments().getSerializable(PLAYLIST);
        if (playlist.isLocal()) {
            // A new adapter is made on each start and is paired with the onStart and onStop calls
            // on it.
            songsAdapter = PlaylistSongsAdapter.createForLocal(getActivity(), playlist.getId(), playlistDao);

        } else {
            songsAdapter = PlaylistSongsAdapter.createForCloud(getActivity(), playlist.getId());
        }
        listView.setAdapter(songsAdapter);
        // A saved position of 0 needs no restore. Otherwise the adapter is told the position
        // first, then the list scrolls so that row sits at the saved offset. For example, a stop
        // at position 5 with the top row at -30 brings row 5 back shifted 30 pixels up.
        if (firstVisibleSong != 0) {
            songsAdapter.setInitialPosition(firstVisibleSong);
            listView.setSelectionFromTop(firstVisibleSong, firstVisibleSongOffset);
        }
        songsAdapter.onStart();

        setupViews();

        listView.setDropListener(new DragSortListView.DragSortListener() {
            @Override
            public void drag( int from, int to ) { }

            @Override
            public void drop( int from, int to ) {
                Log.d("SinglePlaylistFragment", "Dropped from " + from + " to " + to);
                if (playlist.isLocal()) {
                    playlistDao.moveSong(playlist.getId(), from, to);
                } else {
                    // The moved song's id is read from the adapter before moveItem changes the
                    // order; after the move, position from would hold a different song.
                    Cloud.INSTANCE.moveSongInPlaylist(playlist.getId(), ((Song) songsAdapter.getItem(from)).getId(), from, to);
                }
                // The adapter is updated after the store, so the list shows the new order without
                // a reload.
                songsAdapter.moveItem(from, to);
            }

            @Override
            public void remove( int which ) { }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        songsAdapter.onStop();
        View topView = listView.getChildAt(0);
        // The top row's getTop is zero or negative when the row is partly scrolled off; an empty
        // list has no child and records 0.
        firstVisibleSongOffset = (topView == null) ? 0 : topView.getTop();
        firstVisibleSong = listView.getFirstVisiblePosition();
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // The DAO is taken here, before onCreateView and onStart use it. OpenHelperManager counts
        // the helper's users, and onDestroy releases this one.
        playlistDao = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class).getPlaylistDao();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OpenHelperManager.releaseHelper();
    }

    @Override
    public void onLanguageChange() {
        setupViews();
        // Local data only needs redrawing for the new texts, while the cloud adapter reloads from
        // the first visible position.
        if (playlist.isLocal()) {
            songsAdapter.notifyDataSetChanged();
        } else {
            songsAdapter.reloadData(listView.getFirstVisiblePosition());
        }
    }

    private void setupViews() {
        name.setText(playlist.getName());
        // With 12 songs and 3 artists this reads as 12, the songs word, a dash, 3 and the artists
        // word, with both words taken from the current language's resources.
        stats.setText(String.format("%d %s - %d %s", playlist.getNumberOfSongs(), getResources().getString(R.string.songs),
                playlist.getNumberOfArtists(), getResources().getString(R.string.artists)));
        time.setText(playlist.getTotalTime());
        playPlaylist.setText(R.string.play_playlist);
    }

}
