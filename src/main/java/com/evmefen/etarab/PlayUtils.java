/*
 * Starts playback of songs, albums, featured items, playlists and artist catalogues, and can ask
 * the user to confirm a preview first through a dialog. Items that already hold their songs go
 * straight to runPlayer, which opens a PlayerFragment. Other items subscribe a Handler to a Cloud
 * request type, issue the request, and play the list the reply carries. The albumId, artistId and
 * songId fields hold the id of the latest request, and the matching handler compares that id
 * against the reply before starting the player. After playing, each handler unsubscribes itself,
 * so later replies of the same type are ignored.
 */
package com.evmefen.etarab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;

import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.entities.Album;
import com.evmefen.etarab.entities.FeaturedItem;
import com.evmefen.etarab.entities.ItemType;
import com.evmefen.etarab.entities.Playlist;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.fragments.PlayerFragment;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public enum PlayUtils {
    INSTANCE;

    private static final String ITEM = "ITEM";
    private static final String PLAY_DIALOG = "PLAY_DIALOG";

    /**
     * Ids of the most recent album, artist and song request. A newer request overwrites them, so a
     * reply for an earlier request no longer matches and is skipped.
     */
    private String albumId;
    private String artistId;
    private String songId;

    /**
     * Plays an album once its info arrives, passing null as the item, and reports the album as
     * played to Cloud. Replies for other album ids leave the handler subscribed.
     */
    private Handler onGetAlbum = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Album album = (Album)message.obj;
            if (album.getId().equals(albumId)) {
                runPlayer(album.getSongs(), null);
                Cloud.INSTANCE.unsubscribe(onGetAlbum);
                Cloud.INSTANCE.notifyItemPlayed(ItemType.ALBUM, albumId);
            }
        }
    };
    /**
     * Plays the single song fetched for a featured song item, matched by songId.
     */
    private Handler onGetSong = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Song song = (Song)message.obj;
            if (song.getId().equals(songId)) {
                runPlayer(song);
                Cloud.INSTANCE.unsubscribe(onGetSong);
            }
        }
    };

    /**
     * Unlike the other handlers, this one checks no id, so the first playlist-songs reply it
     * receives is played. Every song is flagged high quality before playback.
     */
    private Handler onGetPlaylistContent = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            List<Song> songs = (List<Song>)msg.obj;

            for(Song song : songs) {
                song.setHighQuality(true);
            }

            runPlayer(songs, null);
            Cloud.INSTANCE.unsubscribe(onGetPlaylistContent);
        }
    };

    private Handler onGetArtistSongs = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The artist id travels in the message data under "id", not with the song list, so the
            // match reads it from there.
            String gotArtistId = msg.getData().getString("id");
            if (gotArtistId.equals(artistId)) {
                List<Song> songs = (List<Song>)msg.obj;

                for(Song song : songs) {
                    song.setHighQuality(true);
                }

                runPlayer(songs, null);
                Cloud.INSTANCE.unsubscribe(onGetArtistSongs);
            }
        }
    };

    /**
     * Subscribes before requesting so that a listener is in place when the reply is delivered. The
     * play is reported through SpamUtils at once, before any songs arrive.
     */
    public void playCloudPlaylist(Playlist playlist) {
        Cloud.INSTANCE.subscribe(RequestType.GET_ALL_PLAYLIST_SONGS, onGetPlaylistContent);
        Cloud.INSTANCE.getAllPlaylistSongs(playlist.getId());
        SpamUtils.INSTANCE.playlistPlayed(playlist);
    }

    public void playArtistSongs(String artistId) {
        this.artistId = artistId;
        Cloud.INSTANCE.subscribe(RequestType.GET_ALL_ARTIST_SONGS, onGetArtistSongs);
        Cloud.INSTANCE.getAllArtistSongs(artistId);
    }

    /**
     * The item travels in the fragment's argument bundle under ITEM, so PreviewDialog can read it
     * again if the dialog is recreated.
     */
    public void showPreviewDialog(Serializable item) {
        Bundle args = new Bundle();
        args.putSerializable(ITEM, item);
        PreviewDialog dialog = new PreviewDialog();
        dialog.setArguments(args);
        dialog.show(UserApplication.getInstance().getFragmentManager(), PLAY_DIALOG);
    }

    /**
     * Opens a PlayerFragment over the list only when the list is non-empty; item is passed along
     * as given and may be null.
     */
    public void runPlayer(List<FeaturedItem> featuredItems, FeaturedItem item) {
        if (!featuredItems.isEmpty()) {
            PlayerFragment<FeaturedItem> playerFragment = new PlayerFragment<FeaturedItem>(featuredItems, item);
            UserApplication.getInstance().showFragment(playerFragment, R.string.etarab, true);
        }
    }

    public void runPlayer(List<Song> songs, Song song) {
        if (!songs.isEmpty()) {
            PlayerFragment<Song> playerFragment = new PlayerFragment<Song>(songs, song);
            UserApplication.getInstance().showFragment(playerFragment, R.string.etarab, true);
        }
    }

    public void startPreview(List<FeaturedItem> featuredItems, FeaturedItem item) {
        runPlayer(featuredItems, item);
    }

    /**
     * Dispatches on the runtime type. A Song plays at once, while an Album or a FeaturedItem is
     * fetched through Cloud first. A FeaturedItem of any type other than SONG is treated as an
     * album and looked up by its album id. Any other type, including null, does nothing.
     */
    public void startPreview(Serializable item) {
        if (item instanceof Song) {
            runPlayer((Song) item);
            SpamUtils.INSTANCE.songPreviewed((Song) item);
        } else if (item instanceof Album) {
            albumId = ((Album) item).getId();
            Cloud.INSTANCE.subscribe(RequestType.GET_ALBUM_INFO, onGetAlbum);
            Cloud.INSTANCE.getAlbumInfo(albumId);
        } else if (item instanceof FeaturedItem) {
            FeaturedItem featuredItem = (FeaturedItem) item;
            if (featuredItem.getType() == ItemType.SONG) {
                songId = featuredItem.getSongId();
                Cloud.INSTANCE.subscribe(RequestType.GET_SONG_INFO, onGetSong);
                Cloud.INSTANCE.getSongInfo(songId);
                SpamUtils.INSTANCE.songPreviewed(featuredItem);
            } else {
                albumId = featuredItem.getAlbumId();
                Cloud.INSTANCE.subscribe(RequestType.GET_ALBUM_INFO, onGetAlbum);
                Cloud.INSTANCE.getAlbumInfo(albumId);
            }
        }
    }

    /**
     * Wraps one song in a one-element list and passes the same song as the item.
     */
    private void runPlayer(Song song) {
        runPlayer(Arrays.asList(song), song);
    }

    /**
     * Songs and featured songs get the song question, while albums and featured items of every
     * other type get the album question. Anything else, null included, throws.
     */
    private int getDialogTitle(Serializable item) {
        if (item instanceof Song || (item instanceof FeaturedItem && ((FeaturedItem) item).getType() == ItemType.SONG)) {
            return R.string.play_song_question;
        } else if (item instanceof Album || (item instanceof FeaturedItem && ((FeaturedItem) item).getType() != ItemType.SONG)) {
            return R.string.play_album_question;
        } else {
            throw new IllegalArgumentException("Not supported item: " + item);
        }
    }

    private String getDialogMessage(Serializable item) {
        String message;

        if (item instanceof Song) {
            Song song = (Song) item;
            // Uses the album name when the song has an album and the artist name otherwise; for a
            // song "X" on album "Y" this gives "X - Y".
            message = String.format("%s - %s", song.getName(), song.getAlbum() != null ? song.getAlbum().getName() : song.getArtist().getName());
        } else if (item instanceof Album) {
            Album album = (Album) item;
            message = String.format("%s - %s", album.getName(), album.getArtist().getName());
        } else if (item instanceof FeaturedItem) {
            FeaturedItem featuredItem = (FeaturedItem) item;
            // For featured items, only the item's name is shown.
            message = featuredItem.getName();
        } else {
            throw new IllegalArgumentException("Not supported item: " + item);
        }

        return message;
    }

    public static class PreviewDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The item comes back from the argument bundle, so the dialog rebuilds the same
            // question after recreation.
            final Serializable item = getArguments().getSerializable(ITEM);
            return new AlertDialog.Builder(getActivity())
                    .setTitle(INSTANCE.getDialogTitle(item))
                    .setMessage(INSTANCE.getDialogMessage(item))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming starts the preview through the singleton; the negative
                            // button needs no action because the dialog closes by itself.
                            INSTANCE.startPreview(item);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
        }
    }
}
