/*
 * Plays a playlist through an Android MediaPlayer in a bound service, using a saved file for a
 * song when one exists and a StreamProxy URL otherwise, and keeps a foreground notification while
 * music plays. Clients bind through PlayerBinder, load a list with playSongs, then drive playback
 * with next, previous, seek, pause and resume. MediaPlayer callbacks installed by initMediaPlayer
 * feed changeState, which tells listeners and starts or stops foreground mode. songs keeps the
 * given order, songsOrder is the play order, and currentlyPlaying indexes songsOrder. After each
 * song starts, a CacheMediaPlayer prefetches the next one, and a matching prepared cache is
 * swapped in instead of preparing anew.
 */
package com.evmefen.etarab.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.RemoteViews;

import com.evmefen.etarab.CacheMediaPlayer;
import com.evmefen.etarab.FileUtils;
import com.evmefen.etarab.MainActivity;
import com.evmefen.etarab.Preferences;
import com.evmefen.etarab.R;
import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.db.PlaySongInfo;
import com.evmefen.etarab.db.SongDao;
import com.evmefen.etarab.entities.ItemType;
import com.evmefen.etarab.entities.PlaySong;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Songs are matched by equal getId() values, not by object identity, in shuffle, unshuffle,
 * selectSong and checkCurrentSong.
 */
public class PlayerService<T extends PlaySong> extends Service {
    /**
     * Prefetched player for the next song, or null; playSong replaces it on every successful call
     * and putCacheMediaplayer can set it from outside.
     */
    private CacheMediaPlayer playerCache = null;


    /**
     * States used by the MediaPlayer
     */
    public static enum State {
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK, ERROR, SEEKING, RELEASED
    }

    public static interface OnStateChangedListener {
        public void onStateChanged(State previous, State state);
    }

    private static final String TAG = PlayerService.class.getName();
    /**
     * Only in these states does getPositionInfo query the player; in any other state it returns
     * null.
     */
    private static final Set<State> POSITIONS_STATE = EnumSet.of(State.STARTED, State.PAUSED, State.SEEKING);

    private State state;
    private List<OnStateChangedListener> onStateChangedListeners;
    private MediaPlayer player;
    /**
     * True when the current song comes from the proxy URL rather than a saved file; set by both
     * branches of playSong.
     */
    private boolean streaming;
    private SongDao songDao;

    /**
     * currentlyPlaying may step one past either end (songs.size() or -1), where getCurrentSong
     * returns null; both lists always hold the same songs, so songs.size() bounds songsOrder too.
     */
    private List<T> songs, songsOrder;
    private boolean shuffle;
    private boolean looping;
    private int currentlyPlaying;
    /**
     * Last percent reported by the buffering callback; changeState resets it to 0 whenever the
     * state becomes IDLE.
     */
    private int lastBufferProgress;
    /**
     * Icon bitmaps keyed by URL, at most 20 entries because sizeOf is not overridden.
     */
    private LruCache<String, Bitmap> icons;
    private Handler onImageDownload;

    /* Notifications */
    private PreFroyoNotificationStyleDiscover styleDiscover;
    private NotificationManager notificationManager;

    /**
     * A single external listener; setting a new one replaces the old, and null turns forwarding
     * off.
     */
    private OnBufferingUpdateListener clientOnBufferUpdateListener;

    private WifiLock wifiLock;

    @Override
    public void onCreate() {
        super.onCreate();
        // The proxy must run before playSong asks it for stream URLs; onDestroy stops it.
        StreamProxy.getInstance().start();

        // The helper taken here is given back by OpenHelperManager.releaseHelper in onDestroy.
        songDao = OpenHelperManager.getHelper(this, DatabaseHelper.class).getSongDao();

        onStateChangedListeners = new ArrayList<PlayerService.OnStateChangedListener>();

        state = State.IDLE;
        // Restored from preferences; setLooping, shuffle and unshuffle write them back.
        looping = Preferences.isPlayerRepeat();
        shuffle = Preferences.isPlayerShuffle();

        songs = new ArrayList<T>();
        songsOrder = new ArrayList<T>();

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        initMediaPlayer(player);

        // Messages carry the image URL under Cloud.URL and the bitmap in obj; a download is cached
        // only if it is the current song's album icon, or artist icon when there is no album, so
        // late results for skipped songs are dropped.
        onImageDownload = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String url = msg.getData().getString(Cloud.URL);
                final T item = getCurrentSong();
                if (item == null)
                    return;
                final String iconUrl = (item.getAlbum() != null ? item.getAlbum().getIcon() : item.getArtist().getIcon());
                if (!url.equals(iconUrl))
                    return;
                icons.put(url, (Bitmap) msg.obj);
                // The notification only exists while in foreground, so it is refreshed in place
                // just while STARTED.
                if (state == State.STARTED)
                    updateNotification();
            }
        };

        icons = new LruCache<String, Bitmap>(20);
        Cloud.INSTANCE.subscribe(RequestType.DOWNLOAD_IMAGE, onImageDownload);

        styleDiscover = new PreFroyoNotificationStyleDiscover(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(TAG + " WIFI_LOCK");
        // Not reference counted, so one release undoes any number of acquires made across songs.
        wifiLock.setReferenceCounted(false);
    }

    /**
     * Must run on every player swapped in from the cache, as playSong does, or that player's
     * events would never reach the service.
     */
    private void initMediaPlayer(MediaPlayer player) {
        player.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Preparation starts playback immediately, so listeners see PREPARED and then
                // STARTED.
                changeState(State.PREPARED);
                mp.start();
                changeState(State.STARTED);
            }
        });
        player.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "Player error: " + what + " " + extra);
                changeState(State.ERROR);
                // Returning false makes MediaPlayer call the completion listener next, which moves
                // on to the following song.
                return false;
            }
        });
        player.setOnSeekCompleteListener(new OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // Playback restarts after any seek, even one made while paused.
                mp.start();
                changeState(State.STARTED);
            }
        });
        player.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                lastBufferProgress = percent;
                if (clientOnBufferUpdateListener != null)
                    clientOnBufferUpdateListener.onBufferingUpdate(mp, percent);
            }
        });
        player.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (getCurrentSong() != null) {
                    // The lock is dropped at each song's end; playSong takes it again if the next
                    // song is streamed.
                    wifiLock.release();
                    songFinished(getCurrentSong());
                    playNextSong();
                }
            }
        });
    }

    /**
     * Lets a bound client reach this service object directly through getPlayer.
     */
    public static class PlayerBinder<T extends PlaySong> extends Binder {
        private final PlayerService<T> player;

        PlayerBinder(PlayerService<T> player) {
            this.player = player;
        }

        public PlayerService<T> getPlayer() {
            return player;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new PlayerBinder<T>(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Cloud.INSTANCE.unsubscribe(onImageDownload);
        // RELEASED goes out first so listeners hear it and stopForeground runs before the player
        // is freed.
        changeState(State.RELEASED);
        player.release();
        StreamProxy.getInstance().stop();
        OpenHelperManager.releaseHelper();
        Log.d(TAG, "Destroying service");
        wifiLock.release();
    }

    /**
     * The index stops at songs.size(); with 3 songs at index 2 it becomes 3, so with looping the
     * order is reshuffled (shuffle finds no current song and does no swap) and play restarts at 0,
     * otherwise the player resets and getCurrentSong stays null.
     */
    public void playNextSong() {
        if (currentlyPlaying < songs.size())
            ++currentlyPlaying;
        if (currentlyPlaying < songs.size()) {
            playSong(getCurrentSong());
        } else if (looping) {
            // The end of playlist reached, start from the beginning
            if (shuffle) // Shuffle if enabled
                shuffle();
            currentlyPlaying = 0;
            playSong(getCurrentSong());
        } else {
            player.reset();
            changeState(State.IDLE);
        }
    }

    /**
     * Mirror of playNextSong: from index 0 the index becomes -1, then looping wraps to the last
     * song, otherwise playback stops.
     */
    public void playPreviousSong() {
        if (currentlyPlaying >= 0)
            --currentlyPlaying;
        if (currentlyPlaying >= 0) {
            playSong(getCurrentSong());
        } else if (looping) {
            if (shuffle)
                shuffle();
            currentlyPlaying = songs.size() - 1;
            playSong(getCurrentSong());
        } else {
            player.reset();
            changeState(State.IDLE);
        }
    }

    /**
     * Copies the list so later changes by the caller don't affect playback; an empty list returns
     * before playSong, so the player is neither reset nor restarted.
     */
    public void playSongs(List<T> songs) {
        this.songs = new ArrayList<T>(songs);
        songsOrder = new ArrayList<T>(songs);
        if (shuffle)
            Collections.shuffle(songsOrder);
        currentlyPlaying = 0;
        if (songs.isEmpty())
            return;
        playSong(getCurrentSong());
    }

    public void pause() {
        // Pausing when nothing plays changes no state.
        if (!player.isPlaying())
            return;
        player.pause();
        changeState(State.PAUSED);
    }

    public void resume() {
        // Calls from any other state are ignored.
        if (state == State.PREPARED || state == State.PAUSED) {
            player.start();
            changeState(State.STARTED);
        }
    }

    /**
     * seekTo is a percent of the duration: with a 200000 ms song, 25 gives 50000 ms; the state
     * stays SEEKING until onSeekComplete restarts playback.
     */
    public void seekTo(int seekTo) {
        if (state == State.STARTED || state == State.PLAYBACK || state == State.PREPARED || state == State.PAUSED) {
            final int position = player.getDuration() * seekTo / 100;
            Log.d(TAG, String.format("Duration: %d, seekTo: %d, actual: %d", player.getDuration(), seekTo, position));
            player.seekTo(position);
            changeState(State.SEEKING);
        }
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public boolean isLooping() {
        return looping;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        Preferences.setPlayerRepeat(looping);
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
        clientOnBufferUpdateListener = l;
    }

    /**
     * Returns {position, duration} in milliseconds, or null outside STARTED, PAUSED and SEEKING,
     * so callers must check for null.
     */
    public int[] getPositionInfo() {
        return POSITIONS_STATE.contains(state) ? new int[] {player.getCurrentPosition(), player.getDuration()} : null;
    }

    public int getBufferProgress() {
        return lastBufferProgress;
    }

    public T getCurrentSong() {
        return (songsOrder == null || currentlyPlaying >= songsOrder.size() || currentlyPlaying < 0) ? null : songsOrder.get(currentlyPlaying);
    }

    public synchronized void addOnStateChangeListener(OnStateChangedListener listener) {
        onStateChangedListeners.add(listener);
    }

    public synchronized void removeOnStateChangeListener(OnStateChangedListener listener) {
        onStateChangedListeners.remove(listener);
    }

    /**
     * Keeps the current song playing by moving it to the front: order [A,B,C] playing B may
     * shuffle to [C,A,B], then the swap gives [B,A,C] with index 0; nothing is restarted.
     */
    public void shuffle() {
        shuffle = true;
        Preferences.setPlayerShuffle(true);
        final T currentSong = getCurrentSong();
        Collections.shuffle(songsOrder);
        if (currentSong == null)
            return;
        for (int i = 0; i < songsOrder.size(); ++i)
            if (songsOrder.get(i).getId().equals(currentSong.getId())) {
                Collections.swap(songsOrder, 0, i);
                currentlyPlaying = 0;
                break;
            }
    }

    /**
     * Restores the given order and points the index at the current song's place in it; with no
     * current song the index keeps its old value.
     */
    public void unshuffle() {
        shuffle = false;
        Preferences.setPlayerShuffle(false);
        final T currentSong = getCurrentSong();
        songsOrder = new ArrayList<T>(songs);
        if (currentSong == null)
            return;
        for (int i = 0; i < songsOrder.size(); ++i)
            if (songsOrder.get(i).getId().equals(currentSong.getId())) {
                currentlyPlaying = i;
                break;
            }
    }

    public boolean isShuffleEnabled() {
        return shuffle;
    }

    public State getState() {
        return state;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Counts a finished play in the database, stamps the time, then reports the play to Cloud.
     */
    private void songFinished(T song) {
        final PlaySongInfo playSongInfo = songDao.getPlayInfo(song.getId());
        playSongInfo.setLastPlayed(new Date());
        playSongInfo.setPlayCount(playSongInfo.getPlayCount() + 1);
        songDao.updatePlayInfo(playSongInfo);
        Cloud.INSTANCE.notifyItemPlayed(ItemType.SONG, song.getId());
    }

    /**
     * Listeners hear only real changes, but the foreground checks run on every call; foreground
     * starts on entering STARTED and ends on any state but STARTED or SEEKING, so a seek keeps the
     * notification. Listeners run while this service's lock is held.
     */
    private synchronized void changeState(State newState) {
        final State oldState = this.state;
        Log.d(TAG, "Change state: " + state + " -> " + newState);
        this.state = newState;
        if (state != oldState)
            for (OnStateChangedListener l : onStateChangedListeners)
                l.onStateChanged(oldState, newState);
        if (newState == State.IDLE)
            lastBufferProgress = 0;

        if (oldState != State.STARTED && newState == State.STARTED)
            startForeground(R.id.player_notification, createNotification());
        if (newState != State.STARTED && newState != State.SEEKING)
            stopForeground(true);
    }

    @SuppressWarnings("deprecation")
    private RemoteViews getNotificationsView(T song) {
        final RemoteViews rView = new RemoteViews(getPackageName(), R.layout.player_notification);

        if (song != null) {
            // On these old platform versions, text colors and sizes are copied from styleDiscover.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                rView.setTextColor(R.id.song_name, styleDiscover.getTitleColor());
                rView.setFloat(R.id.song_name, "setTextSize", styleDiscover.getTitleSize());
                rView.setTextColor(R.id.album_artist, styleDiscover.getTextColor());
                rView.setFloat(R.id.album_artist, "setTextSize", styleDiscover.getTextSize());
            }
            rView.setTextViewText(R.id.song_name, song.getName());
            // Shows "Album - Artist" unless the song is a single, then the artist alone.
            final String albumArtist = !song.isSingle() ? String.format("%s - %s", song.getAlbum().getName(), song.getArtist().getName()) : song
                    .getArtist().getName();
            rView.setTextViewText(R.id.album_artist, albumArtist);
            rView.setImageViewResource(R.id.play_pause, isPlaying() ? R.drawable.ic_stat_play : R.drawable.ic_stat_pause);

            // Only an icon already in the cache is shown; a later download refreshes the
            // notification through onImageDownload.
            if (icons.get(song.getIcon()) != null)
                rView.setImageViewBitmap(R.id.icon, icons.get(song.getIcon()));
        }
        return rView;
    }

    public T getSong(int index) {
        return (songsOrder == null || index >= songsOrder.size() || index < 0) ? null : songsOrder.get(index);
    }

    /**
     * Check current song whiter it is the given song
     *
     * @param song
     *            - song to compare current song with
     * @return true if current song is given song
     */
    public boolean checkCurrentSong(T song) {
        return getCurrentSong() == null ? false : getCurrentSong().getId().equals(song.getId());
    }

    /**
     * Returns the live play-order list, not a copy; shuffle reorders it in place, while unshuffle
     * and playSongs replace it.
     */
    public List<T> getSongs() {
        return songsOrder;
    }

    public int getOrderSize() {
        return songsOrder == null ? 0 : songsOrder.size();
    }

    /**
     * If no id matches, currentlyPlaying keeps its value and the song it points to is played from
     * the start.
     */
    public void selectSong(T song) {
        for (int i = 0; i < songsOrder.size(); ++i)
            if (songsOrder.get(i).getId().equals(song.getId())) {
                currentlyPlaying = i;
                break;
            }
        playSong(getCurrentSong());
    }

    /**
     * Like playSongs(List) but starts at the selected song's position in the play order, which
     * after a shuffle may be anywhere in the list.
     */
    public void playSongs(List<T> songList, T currentlySelected) {
        if (currentlySelected == null)
            playSongs(songList);
        else {
            this.songs = new ArrayList<T>(songList);
            songsOrder = new ArrayList<T>(songList);
            if (shuffle)
                Collections.shuffle(songsOrder);
            currentlyPlaying = 0;
            if (songList.isEmpty())
                return;
            selectSong(currentlySelected);
        }
    }

    /**
     * Every caller passes getCurrentSong(), so song is the current song here; the player is reset
     * and the state set to IDLE before either branch.
     */
    private void playSong(T song) {
        if (song == null) {
            return;
        }

        player.reset();
        Log.i(TAG, song.getName() + " playing......");
        changeState(State.IDLE);
        // A prefetch is used only when it finished preparing and holds this very song; listeners
        // then see IDLE, PREPARING, PREPARED and STARTED in one pass.
        if (playerCache != null && playerCache.getState() == PlayerService.State.PREPARED && playerCache.compare(song)) {
            Log.i(TAG, "use cache---->" + song.getName() + " d : " + song.getId());
            // The old player is freed before the cached one takes its place.
            player.release();
            player = null;
            changeState(State.PREPARING);
            player = playerCache.getPlayer();
            // The prefetched song may be streamed: the flag follows it, and the wifi lock, let go
            // when the previous song completed, is taken again.
            streaming = playerCache.streaming;
            if (streaming)
                wifiLock.acquire();
            playerCache.release(true);
            playerCache = null;
            initMediaPlayer(player);
            changeState(State.PREPARED);
            player.start();
            changeState(State.STARTED);
        } else {
            try {
                final String songId = song.getId();
                // A saved file wins; only a missing file means streaming, and the wifi lock is
                // held for it.
                final File savedSong = FileUtils.INSTANCE.getSong(songId);
                if (!savedSong.exists())
                    wifiLock.acquire();
                final String dataSource = savedSong.exists() ? savedSong.getAbsolutePath() : StreamProxy.getInstance().getSongUrl(songId,
                        song.isHighQuality());
                streaming = savedSong.exists() ? false : true;
                player.setDataSource(dataSource);
                changeState(State.INITIALIZED);
            } catch (Exception e) {
                Log.e("Player error", "Cannot set data source", e);
                player.reset();
                changeState(State.IDLE);
                return;
            }
            player.prepareAsync(); // Prepare async to not block main thread
            // The onPrepared callback later moves the state to PREPARED and STARTED.
            changeState(State.PREPARING);
            // A prefetch that didn't match this song is discarded.
            if (playerCache != null) {
                playerCache.release(false);
                playerCache = null;
            }
        }
        // The result comes back through onImageDownload.
        Cloud.INSTANCE.downloadImage(getCurrentSong().getIcon());
        // A new prefetch starts for each song, given the current index and looping flag.
        playerCache = CacheMediaPlayer.cacheMediaplayer(this);
        playerCache.cacheNextSong(currentlyPlaying, looping);
    }

    public void putCacheMediaplayer(String key, CacheMediaPlayer player) {
        playerCache = player;
        Log.i(TAG, "cached " + key);
    }

    private void updateNotification() {
        notificationManager.notify(R.id.player_notification, createNotification());
    }

    public int getCurrentPlayIndex() {
        return currentlyPlaying;
    }

    /**
     * Reads the current song without a null check, so it relies on one being set; changeState and
     * the image handler call it only around STARTED.
     */
    private Notification createNotification() {
        final Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("OPEN_PLAYER", true);
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 134217728, notificationIntent, 0);

        final T song = getCurrentSong();
        final String songArtist = String.format("%s - %s", song.getName(), song.getArtist().getName());
        final Notification notification = new NotificationCompat.Builder(this).
                setOngoing(true).
                setSmallIcon(R.drawable.ic_stat_play).
                setContentIntent(pendingIntent).
                setContentText(songArtist).getNotification();
        // The custom layout replaces the builder's default content view.
        notification.contentView = getNotificationsView(song);
        return notification;
    }

}
