/*
 * Shows a compact play/pause button and progress bar that follow the audio state broadcasts only
 * while they are marked as preview. On each attach it inflates media_control into itself, binds
 * the two controls and registers its receiver. On detach it unregisters the receiver and stops
 * AudioService, so removing the view ends playback. Dragging the bar seeks the service.
 */
package com.evmefen.etarab.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.evmefen.etarab.R;
import com.evmefen.etarab.event.AudioStateEvent;
import com.evmefen.etarab.service.AudioService;

public class SimpleAudioControlView extends FrameLayout implements SeekBar.OnSeekBarChangeListener {

	// do not forget to REMOVE this receiver in onDetachedFromWindow();
	private BroadcastReceiver updateReceiver = new AudioStateReceiver();

	class AudioStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AudioStateEvent audioState = new AudioStateEvent(intent);
			// Non-preview broadcasts only disable the play button and leave the progress bar as it
			// was.
			if (audioState.isPreview()) {
				if (audioState.hasMediaProgress()) {
					progressBar.setEnabled(true);
					progressBar.setProgress(audioState.getPosition());
					progressBar.setMax(audioState.getDuration());
				} else {
					// The button is disabled when there is no progress, but the branch below can
					// enable it again when the state can play or pause.
					playImageButton.setEnabled(false);
					progressBar.setEnabled(false);
					progressBar.setMax(1);
					progressBar.setProgress(0);
				}
				if (audioState.isCanPlay()) {

					playImageButton.setImageResource(android.R.drawable.ic_media_play);
					playImageButton.setOnClickListener(playOnClickListener);
					playImageButton.setEnabled(true);
				} else if (audioState.isCanPause()) {
					playImageButton.setImageResource(android.R.drawable.ic_media_pause);
					playImageButton.setOnClickListener(pauseOnClickListener);
					playImageButton.setEnabled(true);
				} else {
					// Neither play nor pause is possible: the button shows the play icon but stays
					// disabled, and its last listener is left in place.
					playImageButton.setImageResource(android.R.drawable.ic_media_play);
					playImageButton.setEnabled(false);
				}
			} else {
				playImageButton.setEnabled(false);
			}
		}
	};

	private OnClickListener playOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			AudioService.playCurrent(getContext());

		}
	};

	private OnClickListener pauseOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			AudioService.pause(getContext());
		}
	};

	private ImageButton playImageButton;

	private SeekBar progressBar;

	public SimpleAudioControlView(Context context) {
		super(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		inflate(getContext(), R.layout.media_control, this);
		playImageButton = (ImageButton) findViewById(R.id.media_control_btn_play);
		progressBar = (SeekBar) findViewById(R.id.media_control_progress_bar);
		progressBar.setOnSeekBarChangeListener(this);
		getContext().registerReceiver(updateReceiver, new IntentFilter(AudioStateEvent.NAME));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		getContext().unregisterReceiver(updateReceiver);
		// Stopping the service here ties the preview's lifetime to this view being attached.
		AudioService.stop(getContext());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only drags by the user seek, so progress set by the receiver is not sent back as a seek.
		if (fromUser) {
			AudioService.seekTo(getContext(), progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

}
