/*
 * Ties a MediaPlayer's life to the view's surface. surfaceCreated builds, wires and prepares a new
 * player for the set video, onPrepared starts it, and surfaceDestroyed releases it. A completion,
 * a setup failure and a playback error all end in onVideoFinish, so the finish listener must be
 * set before the surface appears.
 */
package com.evmefen.etarab.views;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.evmefen.etarab.entities.AdMode;

/**
 * Plays an ad video by itself: once the surface exists the video is prepared and started. The
 * listener hears when playing starts and when it finishes or fails, and a tap opens the ad's link.
 * The player is released with the surface.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback, View.OnClickListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = VideoView.class.getName();

    private MediaPlayer player;
    private Uri video;
    private AdMode mode;
    private OnFinishListener onFinishListener;
    /**
     * Handed to each player when the player is made, so it must be set before the surface is
     * created.
     */
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;

    public interface OnFinishListener {
        void onVideoFinish();

        void onVideoStart();
    }

    public interface OnRotateListener {
        void rotate(boolean isVertical);
    }

    public VideoView(Context context) {
        super(context);
        // These callbacks are what start playback; no other path creates the player.
        getHolder().addCallback(this);
        setOnClickListener(this);
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void setOnFinishListener(OnFinishListener listener) {
        onFinishListener = listener;
    }

    public void setMode(AdMode mode) {
        this.mode = mode;
    }

    /**
     * Must be set before the view is shown: playing starts when the surface is created.
     */
    public void setVideo(Uri video) {
        this.video = video;
    }

    public int getCurrentPosition() {
        // 0 before the surface exists and after it is gone.
        return player == null ? 0 : player.getCurrentPosition();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        player = new MediaPlayer();
        player.setDisplay(holder);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(onBufferingUpdateListener);
        try {
            player.setDataSource(getContext(), video);
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Cannot play " + video, e);
            // A source that cannot be set ends the ad at once, since no player events will follow.
            onFinishListener.onVideoFinish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player is dropped so that getCurrentPosition falls back to 0.
        player.release();
        player = null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        onFinishListener.onVideoStart();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onFinishListener.onVideoFinish();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The ad is over either way, so the flow goes on.
        Log.e(TAG, "Video error " + what + ", " + extra);
        onFinishListener.onVideoFinish();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and the listener hears only one finish.
        return true;
    }

    @Override
    public void onClick(View v) {
        // Needs setMode first; an empty link makes the tap do nothing.
        if (!TextUtils.isEmpty(mode.getLinkUrl())) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mode.getLinkUrl())));
        }
    }
}
