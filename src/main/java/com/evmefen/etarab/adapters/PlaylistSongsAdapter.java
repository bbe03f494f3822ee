/*
 * Shows the songs of one playlist as list rows, either paged in from Cloud with the
 * GET_PLAYLIST_SONGS request or read once from a PlaylistDao. The two static factories pick the
 * source, and whether a DAO is held later decides if a delete goes to the DAO or to Cloud. Each
 * row's action bar sends DELETE through a confirmation dialog fragment; on "yes" that fragment
 * finds this adapter again through its target fragment's list and calls deleteSongFromPlaylist.
 * Other actions go to Utils.performDefaultAction, and moveItem reorders the shown list in memory
 * only.
 */
package com.evmefen.etarab.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.Utils;
import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.db.PlaylistDao;
import com.evmefen.etarab.entities.Action;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.views.ActionBar;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class PlaylistSongsAdapter extends PageListAdapter<Song> {
    /**
     * Full set of row actions. getView copies it for each row and drops SHOW_ALBUM from the copy
     * when the song has no album, so this shared set is never changed.
     */
    private static final Set<Action> SONG_ACTIONS = EnumSet.of(Action.INFO, Action.SHOW_ALBUM, Action.SHOW_ARTIST,
            Action.DELETE, Action.DOWNLOAD, Action.SHARE_TO_SOCIAL);

    private static final String DELETE_DIALOG = "DELETE_DIALOG";
    /**
     * Argument key under which the song to delete is serialized into the dialog's bundle.
     */
    private static final String SONG = "SONG";

    /**
     * Used by both the page requests and the delete calls.
     */
    private String playlistId;
    /**
     * Null in the cloud variant; isLocal relies on that.
     */
    private PlaylistDao playlistDao;

    /**
     * Cloud variant: rows come from requestPage paging, and no DAO is kept.
     */
    public static PlaylistSongsAdapter createForCloud(Context context, String playlistId) {
        return new PlaylistSongsAdapter(context, playlistId);
    }

    /**
     * Local variant: the songs are read from the DAO once, at construction.
     */
    public static PlaylistSongsAdapter createForLocal(Context context, String playlistId, PlaylistDao playlistDao) {
        return new PlaylistSongsAdapter(context, playlistId, playlistDao);
    }

    private PlaylistSongsAdapter(Context context, String playlistId) {
        super(context, RequestType.GET_PLAYLIST_SONGS);
        this.playlistId = playlistId;
    }

    private PlaylistSongsAdapter(Context context, String playlistId, PlaylistDao playlistDao) {
        // The DAO must be non-null, since it is read before any field is set.
        super(context, playlistDao.getSongs(playlistId));
        this.playlistId = playlistId;
        this.playlistDao = playlistDao;
    }

    @Override
    public View getView(Song song, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Views are looked up and listeners attached only for a new row; a recycled row reuses the
        // holder from its tag and only has its data rebound below.
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.playlist_song_item, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.artistAlbum = (TextView) convertView.findViewById(R.id.artist_album);
            viewHolder.time = (TextView) convertView.findViewById(R.id.time);

            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.icon.setOnClickListener(getIconClickListener());

            viewHolder.actionBar = (ActionBar) convertView.findViewById(R.id.action_bar);
            viewHolder.actionBar.setListener(new ActionBar.Listener() {
                @Override
                public void onAction(Action action) {
                    // This listener outlives rebinds of the row, so it acts on the adapter's
                    // active item rather than on the song the row was built for; with no active
                    // item there is nothing to act on.
                    if (getActiveItem() != null) {
                        performAction(action);
                    }
                }
            });

            convertView.setTag(viewHolder);
            // The icon carries its row's action bar under the action_bar id, so code holding the
            // clicked icon can reach that bar.
            viewHolder.icon.setTag(R.id.action_bar, viewHolder.actionBar);

            convertView.findViewById(R.id.list_view_item).setOnClickListener(getItemClickListener());
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.name.setText(song.getName());

        String artistAlbum;
        // Example: album "A" by artist "B" shows "A - B"; a song with no album shows only "B".
        // Both branches read the artist without a null check.
        if (song.getAlbum() != null) {
            artistAlbum = String.format("%s - %s", song.getAlbum().getName(), song.getArtist().getName());
        } else {
            artistAlbum = song.getArtist().getName();
        }
        Set<Action> actions = EnumSet.copyOf(SONG_ACTIONS);
        if (song.getAlbum() == null) {
            actions.remove(Action.SHOW_ALBUM);
        }

        viewHolder.artistAlbum.setText(artistAlbum);
        viewHolder.time.setText(song.getTime());
        viewHolder.actionBar.showOnlyActions(actions);
        setupActionBar(viewHolder.actionBar, song);
        // Clears the old image first, so a recycled row does not keep the previous song's icon
        // while the new one loads.
        viewHolder.icon.setImageDrawable(null);

        downloadImage(song.getIcon(), viewHolder.icon);

        return convertView;

    }

    /**
     * Rotates the songs between the two indices. Example: [a,b,c,d] with from 0 and to 2 uses step
     * 1, so index 0 gets b, index 1 gets c, then index 2 gets a, giving [b,c,a,d]; from 2 to 0
     * uses step -1 and restores [a,b,c,d]. Equal indices leave the list unchanged, and both
     * indices must be in range. Nothing is sent to the DAO or to Cloud.
     */
    public void moveItem(int from, int to) {
        int step;
        if (from < to) {
            step = 1;
        } else {
            step = -1;
        }
        List<Song> items = getItems();
        Song moved = items.get(from);
        for (int i = from; i != to; i += step) {
            items.set(i, items.get(i + step));
        }
        items.set(to, moved);
        notifyDataSetChanged();
    }

    @Override
    protected void requestPage(int page) {
        Cloud.INSTANCE.getPlaylistSongs(playlistId, page);
    }

    private void performAction(Action action) {
        if (action == Action.DELETE) {
            // The dialog keeps the song in its arguments and the screen as its target, so a dialog
            // restored with a recreated activity deletes from that screen's list.
            AskDeleteDialog deleteDialog = new AskDeleteDialog();
            Bundle args = new Bundle();
            args.putSerializable(SONG, getActiveItem());
            deleteDialog.setArguments(args);
            deleteDialog.setTargetFragment(UserApplication.getInstance().getFragmentManager().findFragmentById(R.id.fragment_content), 0);
            deleteDialog.show(UserApplication.getInstance().getFragmentManager(), DELETE_DIALOG);
        } else {
            // Every other action goes to the shared default handler with the active song.
            Utils.performDefaultAction(action, getActiveItem());
        }
    }

    /**
     * The song is removed from the backing store first and then from the shown list; null items
     * are skipped and only the first id match is removed.
     */
    private void deleteSongFromPlaylist(Song song) {
        if (isLocal()) {
            playlistDao.deleteSong(playlistId, song);
        } else {
            Cloud.INSTANCE.deleteSongFromPlaylist(playlistId, song.getId());
        }
        // Found by id, since a restored dialog holds a copy of the song, not the listed one.
        for (Song item : getItems()) {
            if (item != null && item.getId().equals(song.getId())) {
                // The break right after the removal stops the for-each before its iterator
                // advances over the changed list.
                getItems().remove(item);
                break;
            }
        }
        notifyDataSetChanged();
    }

    private boolean isLocal() {
        return playlistDao != null;
    }

    /**
     * Child views of one row, kept as the row's tag so rebinding needs no view lookups.
     */
    private static class ViewHolder {
        public TextView name;
        public TextView artistAlbum;
        public TextView time;
        public ImageView icon;
        public ActionBar actionBar;
    }

    /**
     * Asks for confirmation before removing the song from the playlist; "no" does nothing.
     */
    public static class AskDeleteDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog holds no reference to the adapter; the adapter is looked up only when
            // "yes" is pressed.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.delete_song_question)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The screen's list shows this adapter behind its header row.
                            ListView list = (ListView) getTargetFragment().getView().findViewById(android.R.id.list);
                            ((PlaylistSongsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter())
                                    .deleteSongFromPlaylist((Song) getArguments().getSerializable(SONG));
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // nothing
                        }
                    })
                    .create();
        }
    }
}
