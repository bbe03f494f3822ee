/*
 * Sends a song, album or playlist either to the user's cloud playlist or to a local download,
 * through one enum singleton that builds small dialogs. Both dialog entry points put the item id
 * and ItemType into a fragment argument Bundle under the ID and TYPE keys. The nested dialog
 * fragments read those keys back when a button is pressed and call back into INSTANCE. Local
 * additions go through the ORMLite helper into the current default local playlist.
 */
package com.evmefen.etarab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.db.PlaylistDao;
import com.evmefen.etarab.entities.ItemType;
import com.evmefen.etarab.entities.Song;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

public enum AddToPlaylistUtils
{
    INSTANCE;

    /**
     * Bundle keys shared by the methods that build the dialogs and the dialogs' click handlers; if
     * only one side changed, the handlers would read null.
     */
    private static final String ID = "ID";
    private static final String TYPE = "TYPE";

    private AddToPlaylistUtils() {}

    /**
     * A logged-out user only sees the registration alert, and the chooser dialog opens only when
     * Cloud reports a login.
     */
    public void addItemToLocalOrCloud(ItemType type, String id)
    {
        if (!Cloud.INSTANCE.isLoggedIn()) {
            Utils.showAlertDialog(R.string.require_registration);
        } else {
            // The item travels in the fragment arguments rather than constructor fields because
            // the framework re-creates a DialogFragment with its no-argument constructor and
            // restores only its arguments.
            Bundle args = new Bundle();
            args.putString(ID, id);
            args.putSerializable(TYPE, type);

            AddItemDialog dialog = new AddItemDialog();
            dialog.setArguments(args);
            dialog.show(UserApplication.getInstance().getFragmentManager(), "ADD_ITEM_DIALOG");
        }
    }

    /**
     * No login check is made here, unlike addItemToLocalOrCloud; the yes/cancel question is shown
     * directly.
     */
    public void addToCloud(ItemType type, String id)
    {
        Bundle args = new Bundle();
        args.putString(ID, id);
        args.putSerializable(TYPE, type);

        AddToCloudDialog dialog = new AddToCloudDialog();
        dialog.setArguments(args);

        dialog.show(UserApplication.getInstance().getFragmentManager(), "ADD_TO_CLOUD");
    }

    /**
     * Adds each given song unless the default local playlist already holds its id; for example,
     * songs A, B and C with B already present give one addSongs call with A and C. The helper is
     * obtained and released within this call.
     */
    public void addDownloadedSongsToLocalPlaylist(List<Song> songs)
    {
        DatabaseHelper helper = OpenHelperManager.getHelper(UserApplication.getInstance(),
                DatabaseHelper.class);
        PlaylistDao playlistDao = helper.getPlaylistDao();

        List<Song> toAdd = new ArrayList<Song>();
        String playlistId = playlistDao.getDefaultLocalPlaylist().getId();
        for (Song song: songs) {
            if (!playlistDao.hasSong(playlistId, song.getId())) {
                toAdd.add(song);
            }
        }
        playlistDao.addSongs(playlistId, toAdd);

        OpenHelperManager.releaseHelper();
    }

    /**
     * Private, so within this class only the two dialogs' click handlers reach the cloud playlist,
     * and they do so through INSTANCE.
     */
    private void addToCloudPlaylist(ItemType type, String id)
    {
        Cloud.INSTANCE.addToPlaylist(type, id);
    }

    /**
     * Static nested class so the framework can re-create it without an enclosing instance.
     */
    public static class AddItemDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return new AlertDialog.Builder(getActivity())
                    .setItems(R.array.playlist_types, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String id = getArguments().getString(ID);
                            ItemType type = (ItemType) getArguments().getSerializable(TYPE);

                            // Position 0 adds the item to the cloud playlist. Position 1 downloads
                            // it, and the true flag also puts its songs into the default local
                            // playlist. Any other position does nothing.
                            if (which == 0) {
                                INSTANCE.addToCloudPlaylist(type, id);
                            } else if (which == 1) {
                                Download.INSTANCE.download(type, id, true);
                            }
                        }
                    })
                    .setTitle(R.string.add_to)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        // Left empty because the button only needs to close the dialog, which
                        // AlertDialog does after any button click.
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    })
                    .create();
        }
    }

    public static class AddToCloudDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.add_to_cloud_playlist_question)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            INSTANCE.addToCloudPlaylist(
                                    (ItemType) getArguments().getSerializable(TYPE),
                                    getArguments().getString(ID));
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    })
                    .create();
        }
    }
}
