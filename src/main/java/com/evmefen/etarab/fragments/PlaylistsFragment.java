/*
 * Lists playlists either from the local database or from the cloud, chosen by an IS_LOCAL argument
 * set through create. The DAO helper is taken in onCreate and released in onDestroy, while the
 * adapter is rebuilt in each onStart and stopped in onStop. A button opens PlaylistNameDialog,
 * whose OK button calls back into this fragment. Local playlists are written through the DAO and
 * reloaded at once. Cloud playlists are requested from Cloud, and the list reloads when the
 * CREATE_PLAYLIST response reaches the subscribed handler.
 */
package com.evmefen.etarab.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.adapters.PlaylistsAdapter;
import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.db.PlaylistDao;
import com.evmefen.etarab.entities.Playlist;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class PlaylistsFragment extends EtarabFragment {
    /**
     * Argument key for the local flag; fragment arguments are kept when the system recreates the
     * fragment.
     */
    private static final String IS_LOCAL = "IS_LOCAL";
    /**
     * Fragment manager tag for the name dialog.
     */
    private static final String PLAYLIST_NAME_DIALOG = "PLAYLIST_NAME_DIALOG";

    private ListView listView;
    private PlaylistDao playlistDao;
    private Button createList;
    private Handler createPlaylistHandler;
    private PlaylistsAdapter playlistsAdapter;
    private boolean isLocal;

    /**
     * Use this instead of the constructor, because the flag is read from the arguments and an
     * instance made without them would fail there.
     */
    public static PlaylistsFragment create(boolean isLocal) {
        Bundle args = new Bundle();
        args.putBoolean(IS_LOCAL, isLocal);

        PlaylistsFragment fragment = new PlaylistsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Cloud lists need a registered user and a connection; local lists need neither.
     */
    @Override
    public boolean requiresRegistration() {
        return !getArguments().getBoolean(IS_LOCAL);
    }

    @Override
    public boolean requiresInternet() {
        return !getArguments().getBoolean(IS_LOCAL);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        final View root = inflater.inflate(R.layout.playlists_list_view, container, false);

        this.listView = (ListView) root.findViewById(android.R.id.list);
        this.createList = (Button) root.findViewById(R.id.create_playlist);
        this.createList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaylistNameDialog dialog = new PlaylistNameDialog();
                // Setting this fragment as the target is how the dialog's OK button finds the
                // right fragment, even after recreation.
                dialog.setTargetFragment(PlaylistsFragment.this, 0);
                dialog.show(
                        PlaylistsFragment.this.getFragmentManager(), PLAYLIST_NAME_DIALOG
                );
            }
        });

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each getHelper here is paired with the releaseHelper call in onDestroy, which balances
        // ORMLite's helper usage count.
        playlistDao = OpenHelperManager
                .getHelper(getActivity(), DatabaseHelper.class).getPlaylistDao();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        OpenHelperManager.releaseHelper();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Stored in a field because the name dialog reads isLocal through its target fragment.
        isLocal = getArguments().getBoolean(IS_LOCAL);

        if (isLocal) {
            setupLocalPlaylists();
        } else {
            setupCloudPlaylists();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The adapter is always created in onStart, so it exists here.
        playlistsAdapter.onStop();

        // Only the cloud branch subscribed a handler.
        if (!isLocal) {
            Cloud.INSTANCE.unsubscribe(createPlaylistHandler);
        }
    }

    @Override
    public void onLanguageChange() {
        playlistsAdapter.notifyDataSetChanged();
        createList.setText(R.string.create_new_playlist);
    }

    private void setupCloudPlaylists() {
        playlistsAdapter = new PlaylistsAdapter(getActivity());
        playlistsAdapter.onStart();
        listView.setAdapter(playlistsAdapter);

        // Any CREATE_PLAYLIST response reloads the cloud list from the adapter.
        createPlaylistHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                playlistsAdapter.reloadData(0);
            }
        };

        Cloud.INSTANCE.subscribe(RequestType.CREATE_PLAYLIST, createPlaylistHandler);
    }

    private void setupLocalPlaylists() {
        playlistsAdapter = new PlaylistsAdapter(getActivity(), playlistDao);
        playlistsAdapter.onStart();
        listView.setAdapter(playlistsAdapter);
    }

    private void createLocalPlaylist(String playlistName) {
        playlistDao.create(Playlist.createEmptyDefault(playlistName));
        // The list is reloaded right after the write, so the new playlist appears without waiting
        // for any callback.
        playlistsAdapter.reloadLocal();
    }

    private void createCloudPlaylist(String playlistName) {
        // Nothing is shown until Cloud answers; the reload then comes from createPlaylistHandler.
        Cloud.INSTANCE.createPlaylist(playlistName);
    }

    /**
     * The playlists fragment is the dialog's target, so it reads isLocal and creates through that
     * fragment, also after the activity is recreated.
     */
    public static class PlaylistNameDialog extends DialogFragment {

        private EditText name;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            name = new EditText(getActivity());
            name.setHint(R.string.new_playlist_name);

            return new AlertDialog.Builder(getActivity())
                    .setView(name)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Only an exactly empty string is rejected, so a name made only of
                            // spaces still creates a playlist.
                            String playlistName = name.getText().toString();
                            if (playlistName.length() == 0) {
                                // An empty name creates no playlist
                                return;
                            }

                            // The target is always a PlaylistsFragment, set by the create button
                            // in onCreateView.
                            PlaylistsFragment fragment = (PlaylistsFragment) getTargetFragment();
                            if (fragment.isLocal) {
                                fragment.createLocalPlaylist(playlistName);
                            } else {
                                fragment.createCloudPlaylist(playlistName);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .create();
        }

    }
}
