/*
 * Base for the downloads screen variants. It holds the song and playlist DAOs taken from the
 * helper in onStart. It provides song listing and deletion, and confirmation dialogs for deleting
 * an item or adding it to the local playlist. The dialogs carry the item in their arguments. On
 * Yes they look up the DownloadsFragment currently in the content container and call its sub
 * fragment, rather than a captured instance, so a recreated activity is handled. Subclasses supply
 * reload, stop, delete, add and play-all behaviour.
 */
package com.evmefen.etarab.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.evmefen.etarab.FileUtils;
import com.evmefen.etarab.R;
import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.db.PlaylistDao;
import com.evmefen.etarab.db.SongDao;
import com.evmefen.etarab.entities.Song;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class DownloadsSubFragment {

    private static final String ADD_TO_PLAYLIST_DIALOG = "ADD_TO_PLAYLIST_DIALOG";
    private static final String DELETE_DIALOG = "DELETE_DIALOG";
    private static final String ITEM = "ITEM";
    private static final String QUESTION = "QUESTION";
    /**
     * Set in onStart. The data methods below dereference them, so onStart must run first.
     */
    private SongDao songDao;
    private PlaylistDao playlistDao;

    public void onStart(Context context, View rootView, DatabaseHelper databaseHelper) {
        songDao = databaseHelper.getSongDao();
        playlistDao = databaseHelper.getPlaylistDao();
    }

    /**
     * Downloaded rows whose audio file is missing on disk are dropped.
     */
    public List<Song> getDownloadedSongs() {
        return filterExistingSongs(songDao.getDownloadedSongs());
    }

    /**
     * Keeps the input order, and an empty list yields an empty list. Each song costs one file
     * existence check.
     */
    private List<Song> filterExistingSongs(List<Song> songs) {
        List<Song> realSongs = new ArrayList<Song>();
        for (Song song : songs) {
            if (FileUtils.INSTANCE.getSong(song.getId()).exists()) {
                realSongs.add(song);
            }
        }
        return realSongs;
    }

    public void deleteDownloadedSong(Song song) {
        // Playlist references are removed first, then the song row, then the file. The file is
        // deleted only when it exists.
        playlistDao.deleteSongFromAllLocalPlaylists(song.getId());
        songDao.deleteById(song.getId());
        File songFile = FileUtils.INSTANCE.getSong(song.getId());
        if (songFile.exists()) {
            songFile.delete();
        }
    }

    /**
     * question is a string resource id used as the dialog title. The item must be Serializable so
     * it can be stored in the dialog's arguments and survive recreation.
     */
    public void showDeleteDialog(int question, Serializable item) {
        Bundle args = new Bundle();
        args.putInt(QUESTION, question);
        args.putSerializable(ITEM, item);
        AskDeleteDialog dialog = new AskDeleteDialog();
        dialog.setArguments(args);
        // Shown through the application's fragment manager under a fixed tag.
        dialog.show(UserApplication.getInstance().getFragmentManager(), DELETE_DIALOG);
    }

    /**
     * The sub fragment of the downloads screen that a dialog shows over; after the activity is
     * recreated, that of the new screen.
     */
    static DownloadsSubFragment getShown(DialogFragment dialog) {
        // The cast expects the fragment in the content container to be a DownloadsFragment.
        return ((DownloadsFragment) dialog.getFragmentManager().findFragmentById(R.id.fragment_content)).getSubFragment();
    }

    /**
     * The Yes button calls back into the shown sub fragment's deleteItem.
     */
    public static class AskDeleteDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getInt(QUESTION)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The item is read back from the arguments, not a captured field, so it is
                    // still present after the dialog is recreated.
                    getShown(AskDeleteDialog.this).deleteItem(getArguments().getSerializable(ITEM));
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                // An empty listener; the button click still closes the dialog.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create();
        }
    }

    /**
     * Same pattern as the delete dialog: the item is passed through arguments, and Yes calls
     * addItemToPlaylist on the shown sub fragment.
     */
    public void showAddToPlaylistDialog(Serializable item) {
        Bundle args = new Bundle();
        args.putSerializable(ITEM, item);
        AskAddToPlaylistDialog dialog = new AskAddToPlaylistDialog();
        dialog.setArguments(args);
        dialog.show(UserApplication.getInstance().getFragmentManager(), ADD_TO_PLAYLIST_DIALOG);
    }

    /**
     * The title and message are fixed resources; only the item varies between uses.
     */
    public static class AskAddToPlaylistDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity()).setTitle(R.string.add_to).setMessage(R.string.local_current_playlist)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getShown(AskAddToPlaylistDialog.this).addItemToPlaylist(getArguments().getSerializable(ITEM));
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
        }
    }

    /**
     * Hooks each variant implements. deleteItem and addItemToPlaylist receive, typed as Object,
     * the item passed to the dialogs above.
     */
    public abstract void reloadData();

    public abstract void onStop();

    public abstract void deleteItem(Object item);

    public abstract void playAllOnScreen();

    public abstract void addItemToPlaylist(Object item);
}
