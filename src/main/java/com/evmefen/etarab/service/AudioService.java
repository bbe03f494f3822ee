/*
 * Plays audio as a started background Service that owns one MediaPlayer, an optional Playlist
 * cursor and a telephony listener. Other components call the public static helpers. Each helper
 * sends an Intent with one extra to startService, and handleCommand routes it to the matching
 * private method. Playback is asynchronous: playThis resets and prepares the player, onPrepared
 * sets isPrepared and starts playback, and onCompletion advances with playNext. Every call that
 * needs a prepared player is gated by isPrepared. play() and explicit requests broadcast a
 * snapshot of the player's state as an AudioStateEvent, and an ongoing notification stays up from
 * onCreate to onDestroy.
 */
package com.evmefen.etarab.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evmefen.etarab.R;
import com.evmefen.etarab.activity.MainApplicationActivity;
import com.evmefen.etarab.config.ETarabConfig;
import com.evmefen.etarab.event.AudioStateEvent;
import com.evmefen.etarab.model.ID3Tag;
import com.evmefen.etarab.model.MusicEntity;
import com.evmefen.etarab.model.Playlist;
import com.evmefen.etarab.util.FileUtils;
import com.evmefen.etarab.util.Mp3TagParser;

import java.lang.reflect.Field;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    /**
     * The string resource id doubles as the notification id, so showNotification and
     * hideNotification address the same notification.
     */
    private static final int NOTIFICATION_ID = R.string.audio_service_label;

    /**
     * After a call ends, playback resumes this many milliseconds earlier; a pause at 10000 resumes
     * at 7000.
     */
    private static final int RESUME_REWIND_TIME = 3000; // msec

    /**
     * Created in onCreate and reused for every track through reset in playThis; onDestroy releases
     * it and sets it to null.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Set in onPrepared and cleared by stop() and playThis(). It guards the player calls that
     * MediaPlayer accepts only once prepared.
     */
    private boolean isPrepared = false;

    /**
     * Set only when a call interrupted audio that was playing, so the end of a call resumes
     * playback only in that case.
     */
    private boolean isPausedInCall = false;

    /**
     * One event object is reused for every broadcast, so any field left unset in a given pass
     * keeps its earlier value.
     */
    private AudioStateEvent audioStateAction = new AudioStateEvent();

    /**
     * Kept so that onDestroy can unregister the same listener instance with LISTEN_NONE.
     */
    private PhoneStateListener phoneStateListener;

    /**
     * Null before any playlist arrives and while a preview plays; playNext and playPrev then do
     * nothing.
     */
    private Playlist playlist;

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is not supported; all control arrives through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(getPackageName(), "Playback service create");

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnPreparedListener(this);

        listenCallState();

        showNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(getPackageName(), "Service stoping");
        
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener,
                PhoneStateListener.LISTEN_NONE);
        // Setting the field to null afterwards makes a late onPrepared leave isPrepared unchanged.
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        hideNotification();
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START_STICKY is read by reflection, and the compile-time value already in result is kept
        // if the lookup throws. A sticky service can be restarted with a null intent, which
        // handleCommand ignores.
        int result = Service.START_STICKY;

        try {
            Field f = Service.class.getField("START_STICKY");
            result = f.getInt(this);
        } catch (Exception e) {
        }

        handleCommand(intent);
        return result;
    }

    private static final String EXTRA_HANDLED = "EXTRA_HANDLED";

    /**
     * Only the first matching extra, in this order, is acted on; each static helper puts exactly
     * one extra.
     */
    private void handleCommand(final Intent intent) {
        if (intent != null) {
            if (intent.hasExtra(EXTRA_HANDLED)) {
                Log.d(getPackageName(), "AudioService.handleCommand Already handled!");
            } else {
                // The marker is set before dispatch, so if the same Intent object reaches here
                // again through onStart or onStartCommand, it is skipped.
                intent.putExtra(EXTRA_HANDLED, true);

                if (intent.hasExtra(EXTRA_REQUEST_AUDIO_STATE)) {
                    sendAudioStateEvent();
                } else if (intent.hasExtra(EXTRA_PLAY_PREVIEW)) {
                    playPreview(intent.getStringExtra(EXTRA_PLAY_PREVIEW));
                } else if (intent.hasExtra(EXTRA_PLAYLIST)) {
                    playPlaylist((Playlist) intent.getSerializableExtra(EXTRA_PLAYLIST));
                } else if (intent.hasExtra(EXTRA_SEEK_TO)) {
                    seekTo(intent.getIntExtra(EXTRA_SEEK_TO, 0));
                } else if (intent.hasExtra(EXTRA_PAUSE)) {
                    pause();
                } else if (intent.hasExtra(EXTRA_PLAY_CURRENT)) {
                    playCurrent();
                } else if (intent.hasExtra(EXTRA_VOLUME)) {
                    adjustVolume(); // read current volume from configuration and set for player
                } else if (intent.hasExtra(EXTRA_PLAY_PREV)) {
                    playPrev();
                } else if (intent.hasExtra(EXTRA_PLAY_NEXT)) {
                    playNext();
                } else if (intent.hasExtra(EXTRA_STOP)) {
                    stop();
                } else if (intent.hasExtra(EXTRA_SHUFFLE)) {
                    shuffle();
                }
            }
        }
    }

    private void listenCallState() {
        phoneStateListener = new PhoneStateListener() {
            public void onCallStateChanged(final int state, final String incomingNumber) {
                switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (isPausedInCall) {
                        isPausedInCall = false;
                        // The rewind is clamped at zero, so a pause at 1200 ms resumes from 0.
                        seekTo(Math.max(0, getPosition() - RESUME_REWIND_TIME)); // Rewind playback.
                        play();
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    // Audio that is paused or unprepared is left alone, and the resume flag stays
                    // false.
                    if (isPlaying()) {
                        pause();
                        isPausedInCall = true;
                    }
                    break;
                default:
                    break;
                }
            }
        };

        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        Log.d(getPackageName(), "Prepared");
        
        // The flag is set only while the player still exists, so a callback arriving after
        // onDestroy does not mark a released player as prepared.
        synchronized (this) {
            if (mediaPlayer != null) {
                isPrepared = true;
            }
        }

        play();
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        Log.w(getPackageName(), "onComplete()");

        // Even a track that never prepared advances the playlist.
        if (!isPrepared) {
            Log.w(getPackageName(),
                    "MediaPlayer refused to play current item. Bailing on prepare.");
        }

        playNext();
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        Log.w(getPackageName(), "onError(" + what + ", " + extra + ")");
        // Returning false makes MediaPlayer call onCompletion next, so a failing track moves on
        // through playNext.
        return false;
    }

    @Override
    public boolean onInfo(final MediaPlayer mp, final int what, final int extra) {
        Log.w(getPackageName(), "onInfo(" + what + ", " + extra + ")");

        // Returning true reports the info as handled; it is only logged.
        return true;
    }

    /**
     * A player that has not been prepared reports false without being queried.
     */
    private Boolean isPlaying() {
        return (mediaPlayer != null && isPrepared) ? Boolean.valueOf(mediaPlayer.isPlaying()) : false;
    }

    private int getPosition() {
        return (isPrepared) ? mediaPlayer.getCurrentPosition() : 0;
    }

    private int getDuration() {
        return (isPrepared) ? mediaPlayer.getDuration() : 0;
    }

    private void play() {
        if (!isPrepared) {
            Log.e(getPackageName(), "play - not prepared");
        } else {
            mediaPlayer.start();
            sendAudioStateEvent();
        }
    }

    /**
     * Switches the player to a new source. isPrepared stays false until onPrepared, so commands in
     * between skip player calls.
     */
    private void playThis(final String playUrl) {
        try {
            Log.d(getPackageName(), "reset: " + playUrl);
            // Cleared before reset so that nothing treats the player as ready while it is
            // reloading.
            isPrepared = false;
            mediaPlayer.reset();

            mediaPlayer.setDataSource(playUrl);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            Log.d(getPackageName(), "Preparing: " + playUrl);
            // This returns at once; playback starts later from onPrepared via play().
            mediaPlayer.prepareAsync();
            Log.d(getPackageName(), "Waiting for prepare" + playUrl);

        } catch (Exception e) {
            Log.e(getPackageName(), "AudioService.playThis", e);
            // Failures here are only logged through onError. No completion follows, so the
            // playlist does not advance.
            onError(mediaPlayer, 3, 3);
        }
    }

    /**
     * The ongoing and no-clear flags keep the notification from being dismissed by the user;
     * tapping it opens MainApplicationActivity.
     */
    private void showNotification() {
        CharSequence text = getText(R.string.audio_service_label);

        Notification notification = new Notification(R.drawable.icon, text, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainApplicationActivity.class), 0);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, getText(R.string.app_name), text, contentIntent);

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }

    private void hideNotification() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    private static final String EXTRA_SHUFFLE = "EXTRA_SHUFFLE";

    private static Intent intent(final Context context) {
        return new Intent(context, AudioService.class);
    }

    /**
     * Like every public static helper below, this starts the service if needed and delivers one
     * extra that handleCommand maps to a private method.
     */
    public static void shuffle(final Context context) {
        context.startService(intent(context).putExtra(EXTRA_SHUFFLE, true));
    }

    private void shuffle() {
        Log.d(getPackageName(), "AudioService.shuffle");

        // The list is reordered only when the shuffle setting is on; Playlist.doShuffle keeps the
        // current track first.
        if (playlist != null && (ETarabConfig.isShuffle(this))) {
            playlist.doShuffle();
        }
    }

    private static final String EXTRA_SEEK_TO = "EXTRA_SEEK_TO";

    public static void seekTo(final Context context, final int msec) {
        context.startService(intent(context).putExtra(EXTRA_SEEK_TO, msec));
    }

    private void seekTo(final int msec) {
        Log.d(getPackageName(), "AudioService.seekTo " + msec);

        // Seeks are dropped while unprepared, including while an asynchronous prepare is still
        // pending.
        if (isPrepared) {
            mediaPlayer.seekTo(msec);
        }
    }

    private static final String EXTRA_PLAY_CURRENT ="EXTRA_PLAY_CURRENT";

    public static void playCurrent(final Context context) {
        context.startService(intent(context).putExtra(EXTRA_PLAY_CURRENT, true));
    }

    /**
     * A prepared player is resumed where it stopped. Otherwise the playlist's current track is
     * loaded from its local path, as after stop or a new playlist.
     */
    private void playCurrent() {
        Log.d(getPackageName(), "AudioService.playCurrent");

        if (isPrepared) {
            play();
        } else {
            if (playlist != null) {
                MusicEntity nextMusicEntity = playlist.getCurrentMusicEntity();
                if (nextMusicEntity != null) {
                    fillAudioStateAction(nextMusicEntity);
                    playThis(nextMusicEntity.getLocalPath());
                }
            }
        }
    }

    private static final String EXTRA_PAUSE = "EXTRA_PAUSE";

    public static void pause(final Context context) {
        context.startService(intent(context).putExtra(EXTRA_PAUSE, true));
    }

    private void pause() {
        Log.d(getPackageName(), "AudioService.pause");

        if (isPrepared) {
            mediaPlayer.pause();
        }
    }

    private static final String EXTRA_STOP = "EXTRA_STOP";

    public static void stop(final Context context) {
        context.startService(intent(context).putExtra(EXTRA_STOP, true));
    }

    /**
     * A stopped MediaPlayer must be prepared again, so isPrepared is cleared and the next
     * playCurrent reloads the track from the start.
     */
    private void stop() {
        Log.d(getPackageName(), "AudioService.stop");

        if (isPrepared) {
            mediaPlayer.stop();
            isPrepared = false;
        }
    }

    private static final String EXTRA_PLAY_PREVIEW = "EXTRA_PLAY_PREVIEW";

    public static void playPreview(final Context context, final String previewUrl) {
        context.startService(intent(context).putExtra(EXTRA_PLAY_PREVIEW, previewUrl));
    }

    private void playPreview(final String previewUrl) {
        Log.d(getPackageName(), "AudioService.playPreview " + previewUrl);

        // Clearing the playlist marks the broadcast as a preview and leaves nothing for playNext
        // to advance to when the preview completes.
        this.playlist = null;
        playThis(previewUrl);
    }

    private static final String EXTRA_PLAY_PREV = "EXTRA_PLAY_PREV";

    public static void playPrev(final Context context) {
        context.startService(intent(context).putExtra(EXTRA_PLAY_PREV, true));
    }

    private void playPrev() {
        Log.d(getPackageName(), "AudioService.playPrev");

        // A paused track is not stopped here, but playThis resets it anyway.
        if (isPlaying()) {
            stop();
        }

        if (playlist != null) {
            Playlist hPlayList = playlist;

            if (hPlayList != null) {
                // With looping on, stepping back from the first track wraps to the last.
                MusicEntity nextMusicEntity = hPlayList.getPrevMusicEntity(ETarabConfig.isLooping(this));
                if (nextMusicEntity != null) {
                    fillAudioStateAction(nextMusicEntity);
                    playThis(nextMusicEntity.getLocalPath());
                }
            }
        }
    }

    private static final String EXTRA_PLAY_NEXT = "EXTRA_PLAY_NEXT";

    public static void playNext(final Context context) {
        context.startService(intent(context).putExtra(EXTRA_PLAY_NEXT, true));
    }

    private void playNext() {
        Log.d(getPackageName(), "AudioService.playNext");

        if (isPlaying()) {
            stop();
        }

        if (playlist != null) {
            Playlist hPlayList = playlist;

            if (hPlayList != null) {
                // At the last track without looping this is null, so playback simply ends there.
                MusicEntity nextMusicEntity = hPlayList.getNextMusicEntity(ETarabConfig.isLooping(this));
                if (nextMusicEntity != null) {
                    fillAudioStateAction(nextMusicEntity);
                    playThis(nextMusicEntity.getLocalPath());
                }
            }
        }
    }

    private static final String EXTRA_VOLUME = "EXTRA_VOLUME";

    public static void adjustVolume(final Context context) {
        context.startService(intent(context).putExtra(EXTRA_VOLUME, true));
    }

    private void adjustVolume() {
        Log.d(getPackageName(), "AudioService.ajustVolume");

        // The configured volume is applied equally to both channels; the request is ignored while
        // unprepared.
        if (isPrepared) {
            float volume = ETarabConfig.getVolume(this);
            mediaPlayer.setVolume(volume, volume);
            Log.d(getPackageName(), "ajustVolume to " + volume);
        }
    }

    private static final String EXTRA_PLAYLIST = "EXTRA_PLAYLIST";

    public static void playPlaylist(final Context context, final Playlist playlist) {
        context.startService(intent(context).putExtra(EXTRA_PLAYLIST, playlist));
    }

    /**
     * Order matters here. stop clears isPrepared, shuffle may move the current track to the front,
     * and playCurrent then loads that track because the player is no longer prepared.
     */
    private void playPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        stop();

        shuffle();
        playCurrent();
    }

    private static final String EXTRA_REQUEST_AUDIO_STATE = "EXTRA_REQUEST_AUDIO_STATE";

    public static void requestAudioStateEvent(final Context context) {
        context.startService(intent(context).putExtra(EXTRA_REQUEST_AUDIO_STATE, true));
    }

    /**
     * The title comes from the local file's ID3 tag rather than the entity's title field.
     */
    private void fillAudioStateAction(final MusicEntity musicEntity) {
        audioStateAction.setArtworkUrl(musicEntity.getArtworkPath());
        audioStateAction.setShareId(FileUtils.getSongId(musicEntity.getLocalPath()));
        ID3Tag tag = Mp3TagParser.getId3Tag(musicEntity.getLocalPath());
        audioStateAction.setTitle(tag.getTitle());
    }

    /**
     * Fills the reused event in a fixed order, with later steps overriding earlier ones, and then
     * broadcasts it.
     */
    private void sendAudioStateEvent() {
        if (isPrepared) {
            // While unprepared, the preview flag keeps its value from the last broadcast.
            audioStateAction.setIsPreview(playlist == null);
        }

        audioStateAction.setCanPlay(playlist != null
                && playlist.isCanPlay());
        audioStateAction.setHasMediaProgress(isPrepared);

        if (isPrepared) {
            // This overrides the playlist-based value: a prepared player can play whenever it is
            // not already playing.
            audioStateAction.setCanPlay(!mediaPlayer.isPlaying() ? true : false);
            audioStateAction.setCanPause(mediaPlayer.isPlaying());
            audioStateAction.setPosition(getPosition());
            audioStateAction.setDuration(getDuration());
        } else {
            // Duration is not reset here, so it still holds the last prepared track's value.
            audioStateAction.setCanPause(false);
            audioStateAction.setPosition(0);
        }

        // Without a playlist, canNext and canPrev keep their earlier values.
        if (playlist != null) {
            boolean hIsLooping = ETarabConfig.isLooping(this);
            audioStateAction.setCanNext(playlist.isCanNext(hIsLooping));
            audioStateAction.setCanPrev(playlist.isCanPrev(hIsLooping));
        }

        // The event is sent as a broadcast Intent to any registered receivers.
        sendBroadcast(audioStateAction);
    }
}
