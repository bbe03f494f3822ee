/*
 * Drives the playback screen around a PlayerService that the application supplies asynchronously.
 * When the service arrives, it queues any songs given to a constructor, registers state and
 * buffering listeners, wires the buttons and seek bar, and starts a handler that polls the
 * position every half second. State changes from the service drive the loading spinner, the cover
 * icon, progress resets and the title. Cover and background images come back through Cloud
 * subscriptions. onStop removes the subscriptions and listeners and sets player to null, which
 * ends the polling loop, because each poll reschedules itself only while player is set.
 */
package com.evmefen.etarab.fragments;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evmefen.etarab.EmptyClickListener;
import com.evmefen.etarab.R;
import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.Utils;
import com.evmefen.etarab.cache.ImageCache;
import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.entities.Action;
import com.evmefen.etarab.entities.PlaySong;
import com.evmefen.etarab.services.OnGetPlayer;
import com.evmefen.etarab.services.PlayerService;
import com.evmefen.etarab.services.PlayerService.OnStateChangedListener;
import com.evmefen.etarab.services.PlayerService.State;
import com.evmefen.etarab.views.ActionBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * T is the song type shared with the PlayerService and with the PlaylistFragment opened from this
 * screen.
 */
public class PlayerFragment<T extends PlaySong> extends EtarabFragment {

    private static final String TAG = PlayerFragment.class.getName();

    /**
     * Compared against ActivityManager.getMemoryClass(), which reports megabytes, so devices below
     * 24 MB per app never load background images.
     */
    private static final int MIN_MEM_CLASS_TO_SHOW_BACKGROUND = 24;

    /**
     * Milliseconds between position polls made by ProgressUpdater.
     */
    private static final int PROGRESS_UPDATE_FREQUENCY = 500;

    /**
     * Only these actions are shown, and each one is applied to the player's current song, never to
     * a list.
     */
    private static final Set<Action> ACTIONS = EnumSet.of(
            Action.INFO, Action.DOWNLOAD, Action.ADD_TO_PLAYLIST, Action.SHOW_ARTIST, Action.SHOW_ALBUM, Action.SHARE_TO_SOCIAL
    );

    /**
     * Numbers that name cached background files; reloadBackgroundImage turns 3 into "3p.jpg" in
     * portrait or "3.jpg" in landscape, and shuffles this static list in place, so every instance
     * shares the changed order.
     */
    private static final List<Integer> BACKGROUND_IMAGES =
            new ArrayList<Integer>(Arrays.asList(1, 2, 3, 4, 5, 6));

    /**
     * Set in onGetPlayer and cleared in onStop; callbacks check it for null because they can fire
     * outside that window.
     */
    private PlayerService<T> player;
    /**
     * Handed to the player once in onGetPlayer and then cleared, so a later onStart does not
     * restart the queue; null means the fragment shows whatever the player already has.
     */
    private List<T> songsToPlay;
    /**
     * Song to begin with inside songsToPlay; null is passed through to playSongs as is.
     */
    private T initSong;

    /**
     * True while the user drags the thumb, so polled updates do not move it; the state listener
     * clears it when the player leaves SEEKING.
     */
    private boolean isThumbMoving;
    /**
     * Seeking inside a stream is allowed only from API level 10 (GINGERBREAD_MR1) on; local files
     * can always be seeked.
     */
    private boolean userCanChangePosition;
    /**
     * Decided by memory class and rechecked on every configuration change.
     */
    private boolean showBackgroundImages;

    private Handler onImageDownload;
    private Handler onBackgroundImageDownload;
    private ProgressUpdater progressUpdater;

    private SeekBar progress;

    private TextView currentTime;
    private TextView totalTime;

    private ToggleButton loopingButton;
    private ToggleButton playButton;
    private ToggleButton shuffleButton;
    private ImageView icon;
    private View loadingBar;
    private ImageView backgroundImage;

    private ActionBar actionBar;
    private ImageView playList;

    private StateChangedListener stateChangedListener;

    /**
     * With no songs given, the screen attaches to whatever the player is already doing.
     */
    public PlayerFragment() {
        songsToPlay = null;
        showBackgroundImages = isShowBackgroundImages();
    }

    public PlayerFragment(List<T> songsToPlay) {
        this.songsToPlay = songsToPlay;
        this.showBackgroundImages = isShowBackgroundImages();
    }

    public PlayerFragment(T song) {
        // Wraps the single song as a fixed-size one-element list, so it goes through the same
        // playSongs path as a full list.
        this.songsToPlay = Arrays.asList(song);
        this.showBackgroundImages = isShowBackgroundImages();
    }

    public PlayerFragment(List<T> songsToPlay, T initSong) {
        this.songsToPlay = songsToPlay;
        this.initSong = initSong;
        this.showBackgroundImages = isShowBackgroundImages();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation changes which orientation-specific background applies, so one is requested
        // again.
        showBackgroundImages = isShowBackgroundImages();
        reloadBackgroundImage();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        View layout = inflater.inflate(R.layout.player, container, false);
        this.progress = (SeekBar) layout.findViewById(R.id.progress);
        this.currentTime = (TextView) layout.findViewById(R.id.current_time);
        this.totalTime = (TextView) layout.findViewById(R.id.total_time);
        this.loopingButton = (ToggleButton) layout.findViewById(R.id.repeat);
        playButton = (ToggleButton) layout.findViewById(R.id.play);
        icon = (ImageView) layout.findViewById(R.id.icon);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the cover shows or hides the song action bar.
                actionBar.toggle();
            }
        });

        loadingBar = layout.findViewById(R.id.loading_progress);
        shuffleButton = (ToggleButton) layout.findViewById(R.id.shuffle);
        backgroundImage = (ImageView) layout.findViewById(R.id.background_image);
        actionBar = (ActionBar) layout.findViewById(R.id.action_bar);
        actionBar.showOnlyActions(ACTIONS);
        actionBar.setListener(new ActionBar.Listener() {
            @Override
            public void onAction(Action action) {
                // The bar can be used before the player arrives or after onStop, and may also be
                // used when nothing is loaded; both cases do nothing.
                if (player != null) {
                    if (player.getCurrentSong() != null) {
                        Utils.performDefaultAction(action, player.getCurrentSong().getSong());
                    }
                }
            }
        });

        playList = (ImageView) layout.findViewById(R.id.playList);
        playList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserApplication.getInstance().showFragment(
                        new PlaylistFragment<T>(), R.string.song_list, true
                );
            }
        });
        layout.setOnClickListener(new EmptyClickListener());
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        UserApplication.getInstance().getAdView().setBackgroundResource(R.drawable.menu_item);

        // New instances on each start, so onStop removes exactly the listener that onGetPlayer
        // registered.
        progressUpdater = new ProgressUpdater();
        stateChangedListener = new StateChangedListener();
        isThumbMoving = false;
        // Example: on API level 9, a drag inside a stream snaps back to the real position and does
        // not seek.
        userCanChangePosition = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;

        // Cloud delivers every image download to this handler, so the URL is compared with the
        // current song's icon, and stale covers from earlier songs are ignored. The cover replaces
        // the spinner only in STARTED or PAUSED; in other states, the PREPARING to PREPARED
        // transition reveals it.
        onImageDownload = new Handler() {
            @Override
            public void handleMessage(Message message) {
                String iconUrl = message.getData().getString("url");
                T current;
                if (player == null) {
                    current = null;
                } else {
                    current = player.getCurrentSong();
                }
                if (current != null && iconUrl.equals(current.getIcon())) {
                    icon.setImageBitmap((Bitmap) message.obj);
                    if (player.getState() == State.STARTED || player.getState() == State.PAUSED) {
                        loadingBar.setVisibility(View.GONE);
                        icon.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        // Each downloaded background is shown as it arrives, with no check against orientation.
        onBackgroundImageDownload = new Handler() {
            @Override
            public void handleMessage(Message message) {
                backgroundImage.setImageBitmap((Bitmap) message.obj);
            }
        };

        // Setup waits for this callback, because the rest of the wiring in onGetPlayer needs the
        // service.
        UserApplication.getInstance().getPlayer(new OnGetPlayer() {
            @Override
            public void onGetPlayer(PlayerService player) {
                PlayerFragment.this.onGetPlayer(player);
            }
        });
    }

    @Override
    public void onStop() {
        Log.d(TAG, "Stopping");
        super.onStop();

        // Unsubscribing stops late downloads from touching views of a stopped fragment.
        Cloud.INSTANCE.unsubscribe(onImageDownload);
        Cloud.INSTANCE.unsubscribe(onBackgroundImageDownload);
        if (player != null) {
            player.removeOnStateChangeListener(stateChangedListener);
            player.setOnBufferingUpdateListener(null);
        }
        // With player null, ProgressUpdater stops rescheduling, and the button and seek callbacks
        // that check player become no-ops.
        player = null;
    }

    @Override
    public void onLanguageChange() {
        updateTitle();
    }

    private boolean isShowBackgroundImages() {
        final ActivityManager activityManager =
                (ActivityManager) UserApplication.getInstance().getSystemService(
                        Context.ACTIVITY_SERVICE
                );
        return activityManager.getMemoryClass() >= MIN_MEM_CLASS_TO_SHOW_BACKGROUND;
    }

    @SuppressWarnings("unchecked")
    private void onGetPlayer(PlayerService player) {
        // The service is handed over as a raw type and is cast to this fragment's song type.
        this.player = (PlayerService<T>) player;

        // Subscriptions are made before the downloads requested below, so their responses reach
        // these handlers.
        Cloud.INSTANCE.subscribe(RequestType.DOWNLOAD_IMAGE, onImageDownload);
        Cloud.INSTANCE.subscribe(
                RequestType.DOWNLOAD_PLAYER_BACKGROUND_IMAGE, onBackgroundImageDownload
        );

        // The queue is started only on the first attach after construction and is then dropped.
        if (songsToPlay != null) {
            player.playSongs(songsToPlay, initSong);
            songsToPlay = null;
            initSong = null;
        }
        player.addOnStateChangeListener(stateChangedListener);
        setupProgressBar();
        setupButtons();

        // start synchronizing progress
        progressUpdater.sendEmptyMessage(0);

        // A song that is already playing or paused sends no PREPARING event here, so its cover is
        // requested directly. A local file is fully available, so the buffer bar is shown full.
        if (player.getState() == State.STARTED || player.getState() == State.PAUSED) {
            Cloud.INSTANCE.downloadImage(player.getCurrentSong().getIcon());

            if (!player.isStreaming()) {
                progress.setSecondaryProgress(100);
            }
        }

        // With nothing loaded, no state change will come to hide the spinner.
        if (player.getCurrentSong() == null) {
            loadingBar.setVisibility(View.GONE);
        }
        updateTitle();
        reloadBackgroundImage();
    }

    /**
     * Offline, it tries the cached backgrounds in random order and shows the first one found; if
     * none is cached, the current image stays. Online, it requests a download whose bitmap arrives
     * through onBackgroundImageDownload.
     */
    private void reloadBackgroundImage() {
        if (!showBackgroundImages) {
            return;
        }

        boolean isPortraitOrientation =
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if (!UserApplication.getInstance().isOnline()) {
            Collections.shuffle(BACKGROUND_IMAGES);
            for (int imageId : BACKGROUND_IMAGES) {
                String path = imageId + (isPortraitOrientation ? "p.jpg" : ".jpg");
                Bitmap bitmap = ImageCache.INSTANCE.getImageIfExists(path);
                if (bitmap != null) {
                    backgroundImage.setImageBitmap(bitmap);
                    return;
                }
            }
        } else {
            Cloud.INSTANCE.downloadPlayerBackgroundImage(isPortraitOrientation);
        }
    }

    private void setupButtons() {
        // Returns early when the view is already gone, since the play button and the next and
        // previous buttons belong to it.
        View view = getView();
        if (view == null) {
            return;
        }

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle has already flipped when onClick runs, so checked means the user
                // asked to play.
                if (playButton.isChecked()) {
                    player.resume();
                } else {
                    player.pause();
                }
            }
        });
        // The button is enabled only in states where resume and pause make sense.
        updatePlayButton(player.getState());

        // отобразить состояние кнопки "повторять сначала"
        loopingButton.setChecked(player.isLooping());

        // The checked state is set before this listener is attached, so the first sync does not
        // call setLooping back on the player.
        loopingButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (player != null) {
                    player.setLooping(checked);
                }
            }
        });

        view.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player != null) {
                    player.playNextSong();
                }
            }
        });

        view.findViewById(R.id.previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player != null) {
                    player.playPreviousSong();
                }
            }
        });

        // отобразить состояние кнопки "перемешивание"
        shuffleButton.setChecked(player.isShuffleEnabled());

        shuffleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (player != null) {
                    if (checked) {
                        player.shuffle();
                    } else if (player.isShuffleEnabled()) {
                        player.unshuffle();
                    }
                }
            }
        });
    }

    private void setupProgressBar() {
        // индикатор текущей позиции воспроизведения
        updatePosition(player.getPositionInfo());

        // индикатор загрузки
        progress.setSecondaryProgress(player.getBufferProgress());
        // The buffer bar follows the player. Any value above 98 is shown as 100, so 99 fills the
        // bar while 98 stays at 98.
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                int secondaryProgress = percent > 98 ? 100 : percent;
                progress.setSecondaryProgress(secondaryProgress);
            }
        });

        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int newProgress, boolean fromUser) {
                if (player != null) {
                    // In a stream without seek support, a user drag is undone by redrawing the
                    // real position. Otherwise, a streaming bar is clamped to the buffered part:
                    // progress 70 with buffer 40 is pushed back to 40.
                    if (player.isStreaming() && fromUser && !userCanChangePosition) {
                        updatePosition(player.getPositionInfo());
                    } else {
                        int secondaryProgress = seekBar.getSecondaryProgress();
                        if (player.isStreaming() && newProgress > secondaryProgress) {
                            seekBar.setProgress(secondaryProgress);
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Polling keeps moving the thumb when the drag will not be honoured.
                isThumbMoving = userCanChangePosition;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Passes the bar's own progress value to seekTo; streams without seek support are
                // left where they are.
                if (!player.isStreaming() || userCanChangePosition) {
                    player.seekTo(seekBar.getProgress());
                }
            }
        });
    }

    /**
     * positionInfo holds the elapsed and total milliseconds. For example, 45000 of 180000 gives
     * 45000*100/180000 = 25. Null resets only the bar and leaves the time labels as they were.
     */
    private void updatePosition(int[] positionInfo) {
        if (positionInfo == null) {
            progress.setProgress(0);
        } else {
            int percent = positionInfo[0] * 100 / positionInfo[1];
            if (!isThumbMoving) {
                progress.setProgress(percent);
            }
            currentTime.setText(millisToTime(positionInfo[0]));
            totalTime.setText(millisToTime(positionInfo[1]));
        }
    }

    /**
     * Example: 125400 ms becomes 125 s and then "2:05"; minutes are not wrapped into hours.
     */
    private String millisToTime(int millis) {
        int sec = millis / 1000;
        return String.format("%d:%02d", sec / 60, sec % 60);
    }

    /**
     * SEEKING keeps the button checked, because playback resumes after a seek, but it is disabled
     * until the player is back in STARTED or PAUSED.
     */
    private void updatePlayButton(State state) {
        playButton.setEnabled(state == State.STARTED || state == State.PAUSED);
        playButton.setChecked(state == State.STARTED || state == State.SEEKING);
    }

    private void updateTitle() {
        // State callbacks and language changes can arrive while the fragment is not attached, and
        // getResources needs an attached fragment.
        if (!isAdded() || isDetached()) {
            return;
        }

        this.setTitle(-1);
        String title;
        if (player == null) {
            title = getResources().getString(R.string.etarab);
        } else {
            T song = player.getCurrentSong();
            if (song == null) {
                title = getResources().getString(R.string.etarab);
            } else {
                // The song name and the artist name are shown on two lines.
                title = String.format("%s\n%s", song.getName(), song.getArtist().getName());
            }
        }
        UserApplication.getInstance().setCurrentScreenTitle(title);
    }

    /**
     * Runs on each player transition and updates only the parts of the screen that the new state
     * affects. The title and play button are refreshed every time.
     */
    private class StateChangedListener implements OnStateChangedListener {
        @Override
        public void onStateChanged(State oldState, State newState) {
            // Any exit from SEEKING ends the drag, so polling may move the thumb again.
            if (oldState == State.SEEKING) {
                isThumbMoving = false;
            }
            // A new song is loading, so its cover is requested, and the spinner stands in until
            // the cover arrives or preparation ends.
            if (newState == State.PREPARING) {
                T song;
                if (player != null) {
                    song = player.getCurrentSong();
                } else {
                    song = null;
                }
                if (song != null) {
                    Cloud.INSTANCE.downloadImage(song.getIcon());
                    icon.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.VISIBLE);
                }
            }

            // IDLE means nothing is loaded, so both bars and both time labels are reset by hand.
            if (newState == State.IDLE) {
                progress.setSecondaryProgress(0);
                progress.setProgress(0);
                totalTime.setText("0:00");
                currentTime.setText("0:00");
                icon.setVisibility(View.GONE);
            }
            if (oldState == State.PREPARING && newState == State.PREPARED) {
                loadingBar.setVisibility(View.GONE);
                icon.setVisibility(View.VISIBLE);
            }

            // A local file never reports buffering, so its buffer bar is filled here.
            if (newState == State.STARTED && !player.isStreaming()) {
                progress.setSecondaryProgress(100);
            }

            if (newState == State.INITIALIZED) {
                // A new background is picked for each initialized song.
                reloadBackgroundImage();
            }

            updateTitle();
            updatePlayButton(newState);
        }
    }

    /**
     * The loop is started from onGetPlayer and re-posts itself every 500 ms until player is null.
     * Each onStart creates a fresh updater.
     */
    private class ProgressUpdater extends Handler {
        @Override
        public void handleMessage(Message message) {
            if (player != null) {
                updatePosition(player.getPositionInfo());
                sendEmptyMessageDelayed(0, PROGRESS_UPDATE_FREQUENCY);
            }
        }
    }

}
