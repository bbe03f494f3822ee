/*
 * Shows the downloaded music in one of four modes (all songs, grouped by artist, one artist, one
 * album) and hands the data work to a matching DownloadsSubFragment. The mode is fixed once from
 * the arguments set by the factory methods. Lifecycle calls are forwarded to the sub fragment:
 * onStart gets an ORMLite helper and passes it on, and onStop releases that helper. The scroll
 * offset is saved in onStop and reapplied after the next start. The toggle button either pushes
 * the grouped screen or pops back to the flat list.
 */
package com.evmefen.etarab.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evmefen.etarab.EmptyClickListener;
import com.evmefen.etarab.R;
import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class DownloadsFragment extends EtarabFragment {

    /**
     * Argument keys. Each factory sets at most one of them, and initState reads them in a fixed
     * precedence.
     */
    private static final String ALBUM_ID = "ALBUM_ID";
    private static final String ARTIST_ID = "ARTIST_ID";
    private static final String SHOW_ARTISTS = "SHOW_ARTISTS";
    private boolean showArtists;
    private String artistId;
    private String albumId;
    private DownloadsSubFragment subFragment;
    /**
     * Which of the four modes this instance shows. initState sets it once, and it then selects the
     * sub fragment and the toggle's label.
     */
    private State state;
    private TextView albumsHeader;
    private TextView singlesHeader;
    private Button group;
    private Button playAll;
    private EditText search;

    /**
     * An empty bundle carries no flag or ids, so initState falls through to SHOW_ALL.
     */
    public static DownloadsFragment createAllSongs() {
        DownloadsFragment fragment = new DownloadsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public static DownloadsFragment createShowArtists() {
        Bundle args = new Bundle();
        args.putBoolean(SHOW_ARTISTS, true);
        DownloadsFragment fragment = new DownloadsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static DownloadsFragment createForArtist(String artistId) {
        Bundle args = new Bundle();
        args.putString(ARTIST_ID, artistId);
        DownloadsFragment fragment = new DownloadsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static DownloadsFragment createForAlbum(String albumId) {
        Bundle args = new Bundle();
        args.putString(ALBUM_ID, albumId);
        DownloadsFragment fragment = new DownloadsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Scroll offsets saved in onStop and reapplied on the next onStart. They start at zero, so the
     * first start scrolls to the top.
     */
    private ScrollView scrollView;
    private int scrollX;
    private int scrollY;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.downloads, container, false);
        root.setOnClickListener(new EmptyClickListener());
        playAll = (Button) root.findViewById(R.id.play_all);
        playAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The sub fragment is created in onCreate, which runs before this view exists, so
                // the click has a target.
                subFragment.playAllOnScreen();
            }
        });
        scrollView = (ScrollView) root.findViewById(R.id.scroll_view);
        group = (Button) root.findViewById(R.id.group_toggle);
        group.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // From the flat list the toggle opens the grouped artists screen. From any other
                // mode it goes back by popping the back stack.
                if (state == State.SHOW_ALL) {
                    showGroupScreen();
                } else {
                    showAllScreen();
                }
            }
        });
        search = (EditText) root.findViewById(R.id.search);
        albumsHeader = (TextView) root.findViewById(R.id.albums_header);
        singlesHeader = (TextView) root.findViewById(R.id.singles_header);
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showArtists = getArguments().getBoolean(SHOW_ARTISTS);
        artistId = getArguments().getString(ARTIST_ID);
        albumId = getArguments().getString(ALBUM_ID);
        initState();
        // Each mode maps to one sub fragment class. The artist and album variants receive the id
        // read from the arguments.
        switch (state) {
            case SHOW_ALL:
                subFragment = new DownloadsAllSongsSubFragment();
                break;
            case SHOW_ALL_ARTISTS:
                subFragment = new DownloadsAllArtistsSubFragment();
                break;
            case SHOW_ARTIST:
                subFragment = new DownloadsArtistSubFragment(artistId);
                break;
            case SHOW_ALBUM:
                subFragment = new DownloadsAlbumSubFragment(albumId);
                break;
            default:
                throw new IllegalArgumentException("State " + state + " is not supported");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The label names where the toggle leads: Group from the flat list, All from any other
        // mode.
        group.setText(state == State.SHOW_ALL ? R.string.group : R.string.all);
        // The helper is acquired on each start and released in onStop, so ORMLite's usage count
        // stays balanced. The sub fragment takes its DAOs from it.
        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        subFragment.onStart(getActivity(), getView(), databaseHelper);
        // Runs after the sub fragment has filled the view for this start.
        restoreScrollPosition();
    }

    @Override
    public void onStop() {
        super.onStop();
        subFragment.onStop();
        // Offsets are read while the view still exists, so coming back to this screen returns to
        // the same place.
        scrollX = scrollView.getScrollX();
        scrollY = scrollView.getScrollY();
        OpenHelperManager.releaseHelper();
    }

    public DownloadsSubFragment getSubFragment() {
        return subFragment;
    }

    @Override
    public void onLanguageChange() {
        playAll.setText(R.string.play_all_on_screen);
        group.setText(state == State.SHOW_ALL ? R.string.group : R.string.all);
        search.setHint(R.string.search);
        albumsHeader.setText(R.string.albums);
        singlesHeader.setText(R.string.singles);
        // The static texts are reset above, and then the sub fragment reloads its own data.
        subFragment.reloadData();
    }

    private void initState() {
        // Only the first call computes the mode. Precedence is showArtists, then artistId, then
        // albumId, else SHOW_ALL, so arguments with both an artist and an album id give
        // SHOW_ARTIST.
        if (state == null) {
            showArtists = getArguments().getBoolean(SHOW_ARTISTS);
            artistId = getArguments().getString(ARTIST_ID);
            albumId = getArguments().getString(ALBUM_ID);
            state = showArtists ? State.SHOW_ALL_ARTISTS : artistId != null ? State.SHOW_ARTIST : albumId != null ? State.SHOW_ALBUM
                    : State.SHOW_ALL;
        }
    }

    private void restoreScrollPosition() {
        // Posting defers the scroll until work already queued for the view has run, so scrollTo is
        // applied after the content has been laid out.
        scrollView.post(new Runnable() {

            @Override
            public void run() {
                scrollView.scrollTo(scrollX, scrollY);
            }
        });
    }

    private enum State {
        SHOW_ALL, SHOW_ALL_ARTISTS, SHOW_ARTIST, SHOW_ALBUM
    }

    private void showGroupScreen() {
        // Pushes a fresh instance in artists mode, titled as the downloads screen.
        UserApplication.getInstance().showFragment(DownloadsFragment.createShowArtists(), R.string.downloads, true);
    }

    private void showAllScreen() {
        // With POP_BACK_STACK_INCLUSIVE, this pops entries down to and including the most recent
        // one named with this class's name.
        getFragmentManager().popBackStack(getClass().getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
