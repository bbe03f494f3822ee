package com.evmefen.etarab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.db.PlaylistDao;
import com.evmefen.etarab.db.SongDao;
import com.evmefen.etarab.db.SongDownloadDao;
import com.evmefen.etarab.entities.Album;
import com.evmefen.etarab.entities.FeaturedItem;
import com.evmefen.etarab.entities.ItemType;
import com.evmefen.etarab.entities.Playlist;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.entities.SongDownload;
import com.evmefen.etarab.fragments.EtarabFragment;
import com.evmefen.etarab.fragments.SubscriptionFragment;
import com.evmefen.etarab.services.DownloadService;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public enum Download
{
    INSTANCE;

    private static final String ITEM = "ITEM";
    private static final String ASK_DOWNLOAD = "ASK_DOWNLOAD";

    /**
     * Keys of items whose songs should also go into the default local playlist; download fills it
     * and filterNotifyAndStart reads it when the song list arrives.
     */
    private Set<String> toAddToPlaylist = new HashSet<String>();

    /**
     * Keys whose song list was requested through loadItem; filterNotifyAndStart ignores replies
     * for any other key.
     */
    private Set<String> toDownload = new HashSet<String>();
    /**
     * Keys whose download must not be reported with notifyDownload; only
     * continueDownloadAfterPurchasing adds to it.
     */
    private Set<String> skipDoIncrement = new HashSet<String>();

    /**
     * Playlists by id, kept because the songs reply carries only the songs and the id, yet the new
     * local playlist needs the cloud playlist's name.
     */
    private Map<String, Playlist> cloudPlaylistsToDownload = new HashMap<String, Playlist>();

    /**
     * Field initializers run before this body, so the Handlers already exist when they are
     * subscribed. Each no-argument Handler binds to the Looper of the thread that first touches
     * INSTANCE, and all replies are handled on that thread.
     */
    private Download()
    {
        Cloud.INSTANCE.subscribe(RequestType.OK_TO_DOWNLOAD, onOkToDownload);
        Cloud.INSTANCE.subscribe(RequestType.GET_ALBUM_INFO, onGetAlbum);
        Cloud.INSTANCE.subscribe(RequestType.GET_SONG_INFO, onGetSong);
        Cloud.INSTANCE.subscribe(RequestType.GET_ALL_PLAYLIST_SONGS, onGetPlaylistSongs);
    }

    /**
     * Logged-out users get the registration alert instead of the question.
     */
    public void showAskDownloadDialog(Serializable item)
    {
        if (!Cloud.INSTANCE.isLoggedIn()) {
            Utils.showAlertDialog(R.string.require_registration);
        } else {
            Bundle args = new Bundle();
            args.putSerializable(ITEM, item);

            AskDownloadDialog dialog = new AskDownloadDialog();
            dialog.setArguments(args);

            dialog.show(UserApplication.getInstance().getFragmentManager(), ASK_DOWNLOAD);
        }
    }

    /**
     * Starting a service that is already running only delivers another start command to it, so
     * this can be called after every change to the download queue.
     */
    public void notifyDownloadsChanged()
    {
        Intent startService = new Intent(UserApplication.getInstance(), DownloadService.class);
        UserApplication.getInstance().startService(startService);
    }

    /**
     * The playlist is stored before the request so that its name is available when the songs
     * arrive. The true flag sends the songs into the local playlist that filterNotifyAndStart
     * creates for playlists.
     */
    public void downloadCloudPlaylist(Playlist playlist)
    {
        cloudPlaylistsToDownload.put(playlist.getId(), playlist);
        download(ItemType.PLAYLIST, playlist.getId(), true);
    }

    /**
     * Only records whether the songs go into the local playlist and asks Cloud for permission; the
     * work continues in handleOkToDownload when the reply comes.
     */
    public void download(ItemType type, String id, boolean addToLocalPlaylist)
    {
        if (addToLocalPlaylist) {
            toAddToPlaylist.add(getKey(type, id));
        }

        Cloud.INSTANCE.okToDownload(type, id);
    }

    /**
     * Skips the permission request and loads the item directly. For types other than playlist and
     * song, the key goes into skipDoIncrement so that notifyServerAboutDownload stays silent for
     * this item.
     */
    public void continueDownloadAfterPurchasing(ItemType type, String id)
    {
        if (type != ItemType.PLAYLIST && type != ItemType.SONG) {
            skipDoIncrement.add(getKey(type, id));
        }

        loadItem(type, id);
    }

    private Handler onOkToDownload = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            // Cloud puts the type and id in the message data and the permission result in obj.
            handleOkToDownload((ItemType) msg.getData().getSerializable("type"),
                msg.getData().getString("id"), (Boolean) msg.obj);
        }
    };

    private void handleOkToDownload(ItemType type, String id, boolean ok)
    {
        if (ok) {
            loadItem(type, id);
        } else {
            showPaymentScreen(type, id);
        }
    }

    /**
     * Joins the type's string form and the id, so ALBUM with id 42 gives ALBUM_42, and a song and
     * an album sharing an id get separate keys.
     */
    private String getKey(ItemType type, String id)
    {
        return type + "_" + id;
    }

    private Handler onGetAlbum = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            Album album = (Album) msg.obj;

            // Album info may also answer requests made elsewhere, so the downloaded-album report
            // is made only for albums this class is fetching.
            if (toDownload.contains(getKey(ItemType.ALBUM, album.getId()))) {
                SpamUtils.INSTANCE.albumDownloaded(album);
            }

            filterNotifyAndStart(ItemType.ALBUM, album.getId(), album.getSongs());
        }
    };

    private Handler onGetSong = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            Song song = (Song) msg.obj;

            if (toDownload.contains(getKey(ItemType.SONG, song.getId()))) {
                SpamUtils.INSTANCE.songDownloaded(song);
            }

            filterNotifyAndStart(ItemType.SONG, song.getId(), Arrays.asList(song));
        }
    };

    private Handler onGetPlaylistSongs = new Handler() {
        @Override
        public void handleMessage(Message message)
        {
            List<Song> songs = (List<Song>) message.obj;

            String playlistId = message.getData().getString("id");

            // Only playlists started through downloadCloudPlaylist are in the map, so only those
            // are reported.
            if (cloudPlaylistsToDownload.containsKey(playlistId)) {
                SpamUtils.INSTANCE.playlistDownloaded(cloudPlaylistsToDownload.get(playlistId));
            }

            filterNotifyAndStart(ItemType.PLAYLIST, message.getData().getString("id"), songs);
        }
    };

    /**
     * The key is marked before the request so that the reply handler recognises it. Types other
     * than song, album and playlist throw IllegalArgumentException after the key is added.
     */
    private void loadItem(ItemType type, String id)
    {
        toDownload.add(getKey(type, id));
        switch (type) {
            case SONG:
                Cloud.INSTANCE.getSongInfo(id);
                break;

            case ALBUM:
                Cloud.INSTANCE.getAlbumInfo(id);
                break;

            case PLAYLIST:
                Cloud.INSTANCE.getAllPlaylistSongs(id);
                break;

            default:
                throw new IllegalArgumentException("Type " + type + " is not supported");
        }
    }

    /**
     * Opens the payment fragment that matches the item type when Cloud refuses the download;
     * unsupported types throw before anything is shown.
     */
    private void showPaymentScreen(ItemType type, String id)
    {
        EtarabFragment fragment;
        switch (type) {
            case SONG:
                fragment = SubscriptionFragment.createSongPayment(id);
                break;

            case ALBUM:
                fragment = SubscriptionFragment.createAlbumPayment(id);
                break;

            case PLAYLIST:
                fragment = SubscriptionFragment.createPlaylistPayment(id);
                break;

            default:
                throw new IllegalArgumentException("Type " + type + " is not supported");
        }

        UserApplication.getInstance().showFragment(fragment, R.string.subscription, true);
    }

    private void filterNotifyAndStart(ItemType type, String id, List<Song> songs)
    {
        if (toDownload.contains(getKey(type, id))) {
            final DatabaseHelper helper = OpenHelperManager.getHelper(UserApplication.getInstance(),
                    DatabaseHelper.class);

            // This must come before the playlist steps below. The new local playlist becomes the
            // default, so both addDownloadedSongsToPlaylistIfNecessary and startDownload put the
            // songs into it.
            if (type == ItemType.PLAYLIST) {
                createLocalPlaylist(cloudPlaylistsToDownload.get(id), helper.getPlaylistDao());
            }

            // Songs that still need downloading. For example, a 10-song album with 3 songs already
            // saved in the wanted quality leaves 7 here and 3 in downloaded below.
            List<Song> nonDownloaded = removeDownloadedSongs(songs, helper.getSongDao());

            // Songs already on disk skip the download queue, so they are added to the playlist
            // right here. The rest get the playlist id on their SongDownload rows in
            // startDownload.
            if (toAddToPlaylist.contains(getKey(type, id))) {
                // ok to add to playlist
                List<Song> downloaded = new ArrayList<Song>(songs);
                downloaded.removeAll(nonDownloaded);

                addDownloadedSongsToPlaylistIfNecessary(downloaded, helper.getPlaylistDao());
            } else if (nonDownloaded.isEmpty()) {
                showAlreadyDownloadedDialog(songs.size());
            }

            if (!nonDownloaded.isEmpty()) {
                // Albums are reported with the full song count; other types are reported with only
                // the songs being fetched.
                notifyServerAboutDownload(type, id, type == ItemType.ALBUM ? songs : nonDownloaded);
                startDownload(nonDownloaded, helper, toAddToPlaylist.contains(getKey(type, id)));
            }

            OpenHelperManager.releaseHelper();

            // Pending state for the key is cleared once the reply has been handled.
            toDownload.remove(getKey(type, id));
            toAddToPlaylist.remove(getKey(type, id));

            if (type == ItemType.PLAYLIST) {
                cloudPlaylistsToDownload.remove(id);
            }

            skipDoIncrement.remove(getKey(type, id));
        }
    }

    /**
     * Uses the same filter as AddToPlaylistUtils.addDownloadedSongsToLocalPlaylist, but works
     * through the caller's helper, so no second helper is obtained or released here.
     */
    private void addDownloadedSongsToPlaylistIfNecessary(List<Song> downloadedSongs,
            PlaylistDao playlistDao)
    {
        List<Song> toAdd = new ArrayList<Song>();
        String playlistId = playlistDao.getDefaultLocalPlaylist().getId();
        Log.d("Download", playlistDao.getDefaultLocalPlaylist().getName());
        for (Song song: downloadedSongs) {
            if (!playlistDao.hasSong(playlistId, song.getId())) {
                toAdd.add(song);
            }
        }
        Log.d("Download", "To add " + toAdd.size() + ", has " + playlistDao.getSongs(playlistId).size());
        playlistDao.addSongs(playlistId, toAdd);
    }

    /**
     * For example, a 10-song album sends one notifyDownload(albumId, 10), and a playlist with 3
     * songs to fetch sends three calls with a count of 0. Purchased albums are not reported at
     * all.
     */
    private void notifyServerAboutDownload(ItemType type, String id, List<Song> songs)
    {
        if (skipDoIncrement.contains(getKey(type, id))) {
            return;
        }

        if (type == ItemType.ALBUM) {
            Cloud.INSTANCE.notifyDownload(id, songs.size());
        } else {
            for (Song song: songs) {
                Cloud.INSTANCE.notifyDownload(song.getId(), 0);
            }
        }
    }

    /**
     * The caller supplies the helper and remains the one to release it. playlistId stays null
     * unless the songs belong in the default local playlist.
     */
    public void startDownload(List<Song> songs, DatabaseHelper helper, boolean addToPlaylist)
    {
        SongDownloadDao downloadDao = helper.getSongDownloadDao();
        SongDao songDao = helper.getSongDao();

        String playlistId = null;
        if (addToPlaylist) {
            PlaylistDao playlistDao = helper.getPlaylistDao();
            playlistId = playlistDao.getDefaultLocalPlaylist().getId();
        }

        // The quality preference is read once, so every song in one batch gets the same quality.
        boolean isHighQuality = Preferences.isHighQualityMusic();
        for (Song song: songs) {
            song.setHighQuality(isHighQuality);
            SongDownload songDownload = SongDownload.fromSong(song);
            songDownload.setPlaylistId(playlistId);
            // createIfNotExists leaves an existing queue entry for the song as it is instead of
            // adding a second one.
            downloadDao.createIfNotExists(songDownload);

            // Marking the song as not downloaded makes removeDownloadedSongs treat it as pending.
            // Deleting the temp file drops any partial data from an earlier attempt.
            song.setDownloaded(false);
            songDao.createOrUpdate(song);

            FileUtils.INSTANCE.getSongTemp(song.getId()).delete();
        }

        Cloud.INSTANCE.loadAndSaveSongsForOppositeLanguage(songs);

        notifyDownloadsChanged();
    }

    /**
     * Demotes the current default playlist, which keeps its songs, and creates an empty default
     * playlist named after the cloud playlist.
     */
    private void createLocalPlaylist(Playlist cloudPlaylist, PlaylistDao playlistDao)
    {
        Playlist currentDefault = playlistDao.getDefaultLocalPlaylist();
        currentDefault.setDefault(false);
        playlistDao.update(currentDefault);

        Playlist newPlaylist = Playlist.createEmptyDefault(cloudPlaylist.getName());
        playlistDao.create(newPlaylist);
    }

    private void showAlreadyDownloadedDialog(int numberOfSongs)
    {
        // One song gets the song wording; any other count, including a playlist with several
        // songs, gets the album wording.
        Utils.showAlertDialog(getDialogTitle(numberOfSongs == 1 ? ItemType.SONG : ItemType.ALBUM));
    }

    /**
     * A song stays in the result if it has no row, its row says not downloaded, its file is
     * missing, or it was saved in normal quality while high quality is now wanted. A high-quality
     * file counts as downloaded even when the preference is normal quality.
     */
    private List<Song> removeDownloadedSongs(List<Song> songs, SongDao songDao)
    {
        List<Song> result = new ArrayList<Song>();

        boolean needHighQuality = Preferences.isHighQualityMusic();
        for (Song song: songs) {
            Song savedSong = songDao.queryForId(song.getId());
            if (savedSong == null || !savedSong.isDownloaded()
                    || !FileUtils.INSTANCE.getSong(song.getId()).exists()
                    || (!savedSong.isHighQuality() && needHighQuality)) {

                result.add(song);
            }
        }

        return result;
    }

    /**
     * Only SONG and ALBUM have wording here; any other type throws.
     */
    private int getDialogTitle(ItemType type)
    {
        switch (type) {
            case SONG:
                return R.string.song_already_downloaded;
            case ALBUM:
                return R.string.album_already_downloaded;
            default:
                throw new IllegalArgumentException("Not supported item: " + type);
        }
    }

    /**
     * Static so the framework can re-create it; the chosen item travels in its arguments under
     * ITEM.
     */
    public static class AskDownloadDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final Serializable item = getArguments().getSerializable(ITEM);

            return new AlertDialog.Builder(getActivity())
                    .setTitle(getDialogTitle(item))
                    .setMessage(getDialogMessage(item))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Only playlists are added to a local playlist from this dialog. A
                            // FeaturedItem is downloaded as the song or the album its type names.
                            if (item instanceof Playlist) {
                                INSTANCE.downloadCloudPlaylist((Playlist) item);
                            } else if (item instanceof Song) {
                                INSTANCE.download(ItemType.SONG, ((Song) item).getId(), false);
                            } else if (item instanceof FeaturedItem && ((FeaturedItem) item).getType() == ItemType.SONG) {
                                INSTANCE.download(ItemType.SONG,
                                        ((FeaturedItem) item).getSongId(), false);
                            } else if (item instanceof FeaturedItem) {
                                INSTANCE.download(ItemType.ALBUM, ((FeaturedItem) item).getAlbumId(), false);
                            } else if (item instanceof Album) {
                                INSTANCE.download(ItemType.ALBUM, ((Album) item).getId(), false);
                            } else {
                                throw new IllegalArgumentException("Item " + item.getClass() +
                                        " is not supported");
                            }
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    })
                    .create();
        }

        /**
         * The checks follow the click handler: a FeaturedItem counts as a song only when its type
         * is SONG, and otherwise as an album.
         */
        private int getDialogTitle(Serializable item)
        {
            if (item instanceof Song || (item instanceof FeaturedItem && ((FeaturedItem) item).getType() == ItemType.SONG)) {
                return R.string.download_selected_song_question;
            } else if (item instanceof Album || item instanceof FeaturedItem) {
                return R.string.download_selected_album_question;
            } else if (item instanceof Playlist) {
                return R.string.download_playlist_question;
            } else {
                throw new IllegalArgumentException("Not supported item: " + item);
            }
        }

        private String getDialogMessage(Serializable item)
        {
            if (item instanceof Song) {
                Song song = (Song) item;
                // A song reads as name - album name, and falls back to the artist name when the
                // song has no album.
                return String.format("%s - %s", song.getName(), song.getAlbum() != null? song.getAlbum().getName():song.getArtist().getName());
            } else if (item instanceof Album) {
                Album album = (Album) item;
                return String.format("%s - %s", album.getName(), album.getArtist().getName());
            } else if (item instanceof FeaturedItem) {
                return ((FeaturedItem) item).getName();
            } else if (item instanceof Playlist) {
                return ((Playlist) item).getName();
            }else {
                throw new IllegalArgumentException("Not supported item: " + item);
            }
        }
    }
}
