/*
 * Pre-loads, on a second MediaPlayer, the song that follows the current one in a PlayerService's
 * play order, so the service can switch to it without waiting. cacheNextSong picks the next
 * position, resets the player, points it at the saved file or at the stream proxy URL, and
 * prepares it asynchronously. When preparation finishes, the player registers itself with the
 * parent under that song's id. The state field tracks the MediaPlayer lifecycle through
 * changeState, and a Wi-Fi lock is held while the source is a stream.
 */
package com.evmefen.etarab;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.evmefen.etarab.entities.PlaySong;
import com.evmefen.etarab.services.PlayerService;
import com.evmefen.etarab.services.StreamProxy;

import java.io.File;

public class CacheMediaPlayer<T extends PlaySong> {

    private static final String TAG = "CacheMediaPlayer";

    private MediaPlayer player;
    private PlayerService.State state;
    private WifiManager.WifiLock wifiLock;
    /**
     * The song being cached; cacheNextSong sets it before prepareAsync, and the prepared listener
     * and compare read it.
     */
    private T next;
    private PlayerService<T> parent;
    /**
     * True when the current source is a network stream rather than a saved file.
     */
    public boolean streaming;

    private CacheMediaPlayer(final PlayerService<T> parent) {

        this.parent = parent;
        this.state = PlayerService.State.IDLE;
        final WifiManager wm = (WifiManager) UserApplication.getInstance().getActivity()
                .getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock("CacheMediaPlayer WIFI_LOCK");
        // The lock is not reference counted, so several acquire calls from repeated cacheNextSong
        // runs are all undone by the single release call.
        wifiLock.setReferenceCounted(false);
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                changeState(PlayerService.State.PREPARED);
                // The parent learns about this player only at this point, keyed by the cached
                // song's id.
                parent.putCacheMediaplayer(next.getId(),CacheMediaPlayer.this);

            }
        });
        this.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "Player error: " + what + " " + extra);
                changeState(PlayerService.State.ERROR);
                // Returning false makes MediaPlayer also call its completion listener, as the
                // MediaPlayer contract specifies.
                return false;
            }
        });

    }

    /**
     * With keepPlayer true, only the Wi-Fi lock is given up and the MediaPlayer stays usable
     * through getPlayer. With false, the player is also reset and released. Either way the lock
     * reference is cleared afterwards.
     */
    public void release(boolean keepPlayer)
    {
        if (!keepPlayer){
            player.reset();
            player.release();
            player = null;
        }
        wifiLock.release();
        wifiLock = null;
    }

    public static CacheMediaPlayer cacheMediaplayer(PlayerService<? extends PlaySong> parent) {
        return new CacheMediaPlayer(parent);
    }

    private synchronized void changeState(PlayerService.State newState) {
        Log.d(TAG, "Change state: " + state + " -> " + newState);
        this.state = newState;
    }

    public PlayerService.State getState() {
        return state;
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    public boolean compare(T song){
        return this.next.getId().equals(song.getId());
    }

    /**
     * Does nothing when there is no next song, and the player keeps its earlier state.
     */
    public void cacheNextSong(int currentPlaying, boolean isLoop) {
        this.next = getNextSong(currentPlaying,isLoop);
        if(next != null) {
            Log.i(PlayerService.class.getName(), "cacheing ----> " + next.getName() + " d  : "
                    + next.getId());

            player.reset();
            changeState(PlayerService.State.IDLE);

            try {

                String songId = next.getId();
                File savedSong = FileUtils.INSTANCE.getSong(songId);
                // The lock is taken only when streaming, where Wi-Fi must stay up while the data
                // arrives.
                if (!savedSong.exists()) {
                    wifiLock.acquire();
                }
                String url = savedSong.exists() ? savedSong.getAbsolutePath()
                        : StreamProxy.getInstance().getSongUrl(songId, next.isHighQuality());
                streaming = !savedSong.exists();
                player.setDataSource(url);
                changeState(PlayerService.State.INITIALIZED);

            } catch (Exception e) {
                Log.e("Player error", "Cannot set data source", e);
                player.reset();
                changeState(PlayerService.State.IDLE);
                return;
            }
            player.prepareAsync();
            changeState(PlayerService.State.PREPARING);
        }
    }

    /**
     * Steps forward one position and wraps. With 3 songs in the order, position 0 gives 1.
     * Position 2 gives 3, which becomes 0 when looping and -1 (so null) otherwise. A position
     * already at or past the size is not advanced and goes through the same wrap.
     */
    private T getNextSong(int currentlyPlaying, boolean isLoop)
    {
        int nextPosition = currentlyPlaying;
        if (nextPosition < parent.getOrderSize() ) {
            nextPosition++;
        }
        if (nextPosition >= parent.getOrderSize() ) {
            if (isLoop) {
                nextPosition = 0;
            } else {
                nextPosition = -1;
            }
        }

        return nextPosition >= 0 ? parent.getSong(nextPosition) : null;

    }
}
