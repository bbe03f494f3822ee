/*
 * Lists playlists with song and artist counts, total time and a radio button marking the default
 * playlist, either paged from Cloud with GET_PLAYLISTS or read from a PlaylistDao. isLocal, set
 * only by the DAO constructor, decides which store gets default changes, deletes and play
 * requests, and hides DOWNLOAD in the local variant. A local delete goes through the DAO and
 * reloads the list at once. A cloud delete only sends the request; the row is removed when a
 * DELETE_PLAYLIST message reaches deleteHandler, which is subscribed from onStart until onStop.
 * Deletion is confirmed in DeleteDialog, which finds this adapter again through its target
 * fragment's list.
 */
package com.evmefen.etarab.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evmefen.etarab.Download;
import com.evmefen.etarab.PlayUtils;
import com.evmefen.etarab.R;
import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.Utils;
import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.db.PlaylistDao;
import com.evmefen.etarab.entities.Action;
import com.evmefen.etarab.entities.Playlist;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.fragments.EtarabFragment;
import com.evmefen.etarab.fragments.SinglePlaylistFragment;
import com.evmefen.etarab.views.ActionBar;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PlaylistsAdapter extends PageListAdapter<Playlist> {
    /**
     * Base row actions; DOWNLOAD is removed from a copy in the local variant.
     */
    private static final Set<Action> ACTIONS = EnumSet.of(Action.INFO, Action.PLAY, Action.DOWNLOAD, Action.DELETE);
    /**
     * Argument key under which the playlist to delete is serialized into the dialog's bundle.
     */
    private static final String PLAYLIST = "PLAYLIST";

    /**
     * Source of the "songs" and "artists" words in the stats line.
     */
    private Resources resources;
    /**
     * True only after the DAO constructor; the cloud constructor leaves it false.
     */
    private boolean isLocal;
    private PlaylistDao playlistDao;
    /**
     * Created only by the cloud constructor and null in the local variant.
     */
    private Handler deleteHandler;

    public PlaylistsAdapter(Context context) {
        super(context, RequestType.GET_PLAYLISTS);
        resources = context.getResources();

        // The no-argument Handler binds to the constructing thread's Looper, so delete replies are
        // handled on that thread. msg.obj is expected to hold the deleted playlist's id.
        deleteHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                deletePlaylistFromItems((String) msg.obj);
            }
        };
    }

    public PlaylistsAdapter(Context context, PlaylistDao playlistDao) {
        // Reads the local playlists once here; reloadLocal reads them again after changes.
        super(context, playlistDao.getLocalPlaylists());
        resources = context.getResources();
        isLocal = true;
        this.playlistDao = playlistDao;
    }

    @Override
    public View getView(Playlist item, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.playlist_item, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.stats = (TextView) convertView.findViewById(R.id.stats);
            viewHolder.time = (TextView) convertView.findViewById(R.id.time);

            viewHolder.isDefault = (RadioButton) convertView.findViewById(R.id.is_default);
            viewHolder.isDefault.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioButton button = (RadioButton) v;
                    if (!button.isSelected()) {
                        // The button's tag is reset to the bound playlist on every getView, so a
                        // recycled row changes the playlist it shows now.
                        setDefaultPlaylist((Playlist) button.getTag());
                    }
                }
            });
            viewHolder.actionBar = (ActionBar) convertView.findViewById(R.id.action_bar);

            // The action set depends only on isLocal, which never changes for an adapter, so it is
            // set once per new row rather than on each bind.
            Set<Action> actions = EnumSet.copyOf(ACTIONS);
            if (isLocal) {
                actions.remove(Action.DOWNLOAD);
            }
            viewHolder.actionBar.showOnlyActions(actions);

            viewHolder.actionBar.setListener(new ActionBar.Listener() {
                @Override
                public void onAction(Action action) {
                    if (getActiveItem() != null) {
                        performAction(action);
                    }
                }
            });

            convertView.setTag(viewHolder);

            // A tap on the row itself shows that row's action bar, found through the holder in the
            // tag.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showActionBar(((ViewHolder) v.getTag()).actionBar);
                }
            });
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.name.setText(item.getName());

        // Example: 12 songs by 3 artists gives "12 songs - 3 artists", with both words taken from
        // string resources.
        String stats = String.format("%d %s - %d %s",
                item.getNumberOfSongs(), resources.getString(R.string.songs),
                item.getNumberOfArtists(), resources.getString(R.string.artists));
        viewHolder.stats.setText(stats);

        viewHolder.time.setText(item.getTotalTime());

        viewHolder.isDefault.setChecked(item.isDefault());
        viewHolder.isDefault.setTag(item);

        setupActionBar(viewHolder.actionBar, item);

        return convertView;
    }

    /**
     * Reads from the DAO, so it needs the local variant.
     */
    public void reloadLocal() {
        setItems(playlistDao.getLocalPlaylists());
        notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only the cloud variant listens for delete replies.
        if (!isLocal) {
            Cloud.INSTANCE.subscribe(RequestType.DELETE_PLAYLIST, deleteHandler);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Cloud.INSTANCE.unsubscribe(deleteHandler);
    }

    @Override
    protected void requestPage(int page) {
        Cloud.INSTANCE.getPlaylists(page);
    }

    private void setDefaultPlaylist(Playlist playlist) {
        if (playlist.isDefault()) {
            return;
        }
        if (isLocal) {
            playlistDao.setDefault(playlist);
        } else {
            Cloud.INSTANCE.setDefaultPlaylist(playlist.getId());
        }

        // Every shown item has its flag rewritten by id match, so the previous default loses it
        // and exactly the chosen id keeps it.
        for (Playlist cur : getItems()) {
            cur.setDefault(playlist.getId().equals(cur.getId()));
        }
        notifyDataSetChanged();
    }


    /**
     * Child views of one row, kept as the row's tag so rebinding needs no view lookups.
     */
    private static class ViewHolder {
        public TextView name;
        public TextView stats;
        public TextView time;
        public RadioButton isDefault;
        public ActionBar actionBar;
    }

    /**
     * Deleting the default playlist is refused with an alert; any other delete asks first. INFO
     * opens the single-playlist screen, PLAY runs the DAO's songs locally or plays the cloud
     * playlist, and DOWNLOAD asks whether to download it.
     */
    private void performAction(Action action) {
        if (action == Action.DELETE) {
            if (getActiveItem().isDefault()) {
                Utils.showAlertDialog(R.string.cannot_delete_current_playlist);
            } else {
                // The playlist goes in the arguments and the screen is the target, so a dialog
                // restored with a recreated activity deletes from that screen's list.
                DeleteDialog dialog = new DeleteDialog();
                Bundle args = new Bundle();
                args.putSerializable(PLAYLIST, getActiveItem());
                dialog.setArguments(args);
                dialog.setTargetFragment(UserApplication.getInstance().getFragmentManager().findFragmentById(R.id.fragment_content), 0);
                dialog.show(UserApplication.getInstance().getFragmentManager(), "DELETE_DIALOG");
            }
        } else if (action == Action.INFO) {
            EtarabFragment fragment = SinglePlaylistFragment.create(getActiveItem());
            UserApplication.getInstance().showFragment(fragment, R.string.playlist_info, true);
        } else if (action == Action.PLAY) {
            if (isLocal) {
                // The cast picks which runPlayer overload receives the null.
                PlayUtils.INSTANCE.runPlayer(playlistDao.getSongs(getActiveItem().getId()), (Song) null);
            } else {
                PlayUtils.INSTANCE.playCloudPlaylist(getActiveItem());
            }
        } else if (action == Action.DOWNLOAD) {
            Download.INSTANCE.showAskDownloadDialog(getActiveItem());
        }
    }

    /**
     * Removes the first playlist with the given id; with no match the list stays as it is but is
     * still redrawn. Iterator.remove lets the list change during the loop.
     */
    private void deletePlaylistFromItems(String id) {
        List<Playlist> items = getItems();
        for (Iterator<Playlist> it = items.iterator(); it.hasNext(); ) {
            if (it.next().getId().equals(id)) {
                it.remove();
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Deletes through the DAO, then rereads every local playlist instead of editing the shown list
     * in place.
     */
    private void deleteLocalPlaylist(Playlist playlist) {
        playlistDao.delete(playlist);
        reloadLocal();
    }

    /**
     * Only sends the request; the row stays until deleteHandler receives the DELETE_PLAYLIST
     * reply.
     */
    private void deleteCloudPlaylist(Playlist playlist) {
        Cloud.INSTANCE.deletePlaylist(playlist.getId());
    }


    /**
     * Confirms deletion of the playlist in its arguments when "yes" is pressed.
     */
    public static class DeleteDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.delete_playlist_question)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Playlist playlist = (Playlist) getArguments().getSerializable(PLAYLIST);
                            // The list's adapter is cast straight to PlaylistsAdapter, with no
                            // header wrapper to unwrap.
                            PlaylistsAdapter adapter = (PlaylistsAdapter) ((ListView) getTargetFragment().getView()
                                    .findViewById(android.R.id.list)).getAdapter();
                            if (adapter.isLocal) {
                                adapter.deleteLocalPlaylist(playlist);
                            } else {
                                adapter.deleteCloudPlaylist(playlist);
                            }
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
