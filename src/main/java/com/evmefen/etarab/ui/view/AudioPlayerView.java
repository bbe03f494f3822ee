/*
 * Shows a full audio player panel that mirrors the playback state broadcast under
 * AudioStateEvent.NAME and sends the user's actions back through static AudioService calls. On
 * attach it registers its receiver and binds its controls, and on detach it unregisters the
 * receiver. Each broadcast is wrapped in an AudioStateEvent and redraws the buttons, seek bar,
 * times, title and artwork. Shuffle, loop and volume are read from and written to ETarabConfig,
 * and the share id from the latest broadcast is kept for the share button.
 */
package com.evmefen.etarab.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.activity.ShareActivity;
import com.evmefen.etarab.config.ETarabConfig;
import com.evmefen.etarab.event.AudioStateEvent;
import com.evmefen.etarab.service.AudioService;

public class AudioPlayerView extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	// do not forget to REMOVE this receiver in onDetachedFromWindow();
	private BroadcastReceiver updateReceiver = new AudioStateReceiver();

	class AudioStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast sets the controls again from scratch, so the view holds no playback
			// state of its own apart from shareId.
			AudioStateEvent audioState = new AudioStateEvent(intent);
			// In preview mode only play and stop are disabled; next, previous, the seek bar,
			// title, artwork and shareId keep whatever the last non-preview broadcast set.
			if (audioState.isPreview()) {
				stopImageButton.setEnabled(false);
				stopImageButton.setImageResource(R.drawable.mp_stop_off);

				playImageButton.setEnabled(false);
				playImageButton.setImageResource(R.drawable.mp_play_off);

			} else {
				// Play and pause share one button, so the listener is swapped here to match the
				// icon. If isCanPlay and isCanPause were both true, this play branch wins.
				if (audioState.isCanPlay()) {
					stopImageButton.setEnabled(false);
					stopImageButton.setImageResource(R.drawable.mp_stop_off);

					playImageButton.setEnabled(true);
					playImageButton.setImageResource(R.drawable.mp_play_on);
					playImageButton.setOnClickListener(playOnClickListener);

				} else if (audioState.isCanPause()) {

					stopImageButton.setEnabled(true);
					stopImageButton.setImageResource(R.drawable.mp_stop_on);

					playImageButton.setEnabled(true);
					playImageButton.setImageResource(R.drawable.mp_pause);
					playImageButton.setOnClickListener(pauseOnClickListener);
				} else {
					stopImageButton.setEnabled(false);
					stopImageButton.setImageResource(R.drawable.mp_stop_off);
					playImageButton.setEnabled(false);
					playImageButton.setImageResource(R.drawable.mp_play_off);
					tCurrentTime.setText("00:00");
				}
				if (audioState.isCanNext()) {
					bNext.setEnabled(true);
					bNext.setImageResource(R.drawable.mp_fwd_on);
				} else {
					bNext.setEnabled(false);
					bNext.setImageResource(R.drawable.mp_fwd_off);
				}
				if (audioState.isCanPrev()) {
					bPrev.setEnabled(true);
					bPrev.setImageResource(R.drawable.mp_rew_on);
				} else {
					bPrev.setEnabled(false);
					bPrev.setImageResource(R.drawable.mp_rew_off);
				}
				if (audioState.hasMediaProgress()) {
					durationSeekBar.setEnabled(true);
					durationSeekBar.setProgress(audioState.getPosition());
					durationSeekBar.setMax(audioState.getDuration());
					// The position is formatted with the pattern from ETarabConfig, while the
					// total comes ready-made from getDurationStr().
					tCurrentTime.setText(DateFormat.format(ETarabConfig.getTimeFormat(), audioState.getPosition()));
					fullTimeTextView.setText(audioState.getDurationStr());
				} else {
					durationSeekBar.setEnabled(false);
					// A max of 1 with progress 0 keeps the bar empty and disabled until a
					// broadcast carries media progress.
					durationSeekBar.setMax(1);
					durationSeekBar.setProgress(0);
					tCurrentTime.setText("00:00");
				}
				// shareId may be set to null here, in which case doShare does nothing.
				shareId=audioState.getShareId();
				tTitle.setText(audioState.getTitle());
				// A null artwork URL falls back to the no_icon drawable.
				if (audioState.getArtworkUrl() != null) {
					iArtwork.setImageURI(Uri.parse(audioState.getArtworkUrl()));
				} else {
					iArtwork.setImageResource(R.drawable.no_icon);
				}
			}
		}
	};

	/**
	 * Attached to the play button only by the receiver, when the state reports it can play.
	 */
	private OnClickListener playOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			handleAnimation(v);
			AudioService.playCurrent(getContext());

		}
	};
	/**
	 * Attached to the play button only by the receiver, when the state reports it can pause.
	 */
	private OnClickListener pauseOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			handleAnimation(v);
			AudioService.pause(getContext());

		}
	};

	private ImageButton bShuffle;
	private ImageButton bLooping;
	private ImageButton bNext;
	private ImageButton bPrev;

	private String shareId;

	private TextView tCurrentTime;
	private TextView tTitle;
	private TextView fullTimeTextView;
	private SeekBar durationSeekBar;
	private SeekBar volumeSeekBar;
	private ImageView iArtwork;
	private ImageButton playImageButton;
	private ImageButton stopImageButton;

	public AudioPlayerView(Context context) {
		super(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Both calls run on the main thread, and onReceive for a receiver registered this way also
		// runs there. So initGUI binds the controls before any broadcast is delivered to this
		// view.
		getContext().registerReceiver(updateReceiver, new IntentFilter(AudioStateEvent.NAME));
		initGUI();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		getContext().unregisterReceiver(updateReceiver);
	}

	private void initGUI() {
		// Inflated on the first attach only; a later attach rebinds the same controls.
		if (getChildCount() == 0) {
			inflate(getContext(), R.layout.player_view, this);
		}

		volumeSeekBar = (SeekBar) findViewById(R.id.mp_sbVolume);
		volumeSeekBar.setOnSeekBarChangeListener(this);
		// The volume is stored as a fraction of the bar's range; for example, a max of 100 and a
		// stored 0.35 give a progress of 35.
		volumeSeekBar.setProgress((int) (volumeSeekBar.getMax() * ETarabConfig.getVolume(getContext())));

		durationSeekBar = (SeekBar) findViewById(R.id.mp_sbDuration);
		durationSeekBar.setOnSeekBarChangeListener(this);

		tCurrentTime = (TextView) findViewById(R.id.mp_tCurrentTime);
		fullTimeTextView= (TextView) findViewById(R.id.mp_tFullTime);

		tTitle = (TextView) findViewById(R.id.mp_tTag);

		iArtwork = (ImageView) findViewById(R.id.mp_iArtwork);

		// No click listener is set here; the receiver installs the play or pause listener on the
		// first broadcast.
		playImageButton = (ImageButton) findViewById(R.id.mp_bPlay);

		bShuffle = (ImageButton) findViewById(R.id.mp_bShuffle);
		bShuffle.setOnClickListener(this);
		bShuffle.setImageResource(ETarabConfig.isShuffle(getContext()) ? R.drawable.mp_shuffle_on : R.drawable.mp_shuffle_off);

		bLooping = (ImageButton) findViewById(R.id.mp_bLoop);
		bLooping.setImageResource(ETarabConfig.isLooping(getContext()) ? R.drawable.mp_loop_on : R.drawable.mp_loop_off);
		bLooping.setOnClickListener(this);

		bNext = (ImageButton) findViewById(R.id.mp_bNext);
		bNext.setOnClickListener(this);

		bPrev = (ImageButton) findViewById(R.id.mp_bPrev);
		bPrev.setOnClickListener(this);

		stopImageButton = (ImageButton) findViewById(R.id.mp_bStop);
		stopImageButton.setOnClickListener(this);
		
		findViewById(R.id.mp_share).setOnClickListener(this);

	}

	private void onShuffleChange() {
		boolean isShuffle = ETarabConfig.isShuffle(getContext());
		// Reads the stored flag, inverts it, updates the icon and saves it before notifying the
		// service, so the service sees the new value.
		isShuffle = isShuffle ? false : true;
		bShuffle.setImageResource(isShuffle ? R.drawable.mp_shuffle_on : R.drawable.mp_shuffle_off);
		ETarabConfig.setShuffle(getContext(), isShuffle);
		AudioService.shuffle(getContext());
	}

	/**
	 * Unlike shuffle, a loop change is only saved to the config and AudioService is not called.
	 */
	private void onLoopingChange() {
		boolean isLooping = ETarabConfig.isLooping(getContext());
		isLooping = isLooping ? false : true;
		bLooping.setImageResource(isLooping ? R.drawable.mp_loop_on : R.drawable.mp_loop_off);
		ETarabConfig.setLooping(getContext(), isLooping);
	}

	private void onDurationChange(SeekBar seekBarView, int position, boolean fromUser) {
		// Only seeks made by the user are sent, so progress set by the receiver does not echo back
		// to the service as a seek.
		if (fromUser) {
			AudioService.seekTo(getContext(), position);
		}
	}

	private void onVolumeChange(SeekBar seekBarView, int position, boolean fromUser) {
		if (fromUser) {
			// For example, a progress of 50 on a bar whose max is 100 stores 0.5, then the service
			// is told to reapply the volume.
			float value = ((float) position) / seekBarView.getMax();
			ETarabConfig.setVolume(getContext(), value);
			AudioService.adjustVolume(getContext());
			volumeSeekBar.setProgress(position);
		}
	}

	@Override
	public void onClick(View v) {
		// Every click is animated before it is dispatched, including the share button.
		handleAnimation(v);

		switch (v.getId()) {

		case R.id.mp_bShuffle:
			onShuffleChange();
			break;
		case R.id.mp_bLoop:
			onLoopingChange();
			break;
		case R.id.mp_bNext:
			AudioService.playNext(getContext());
			break;
		case R.id.mp_bPrev:
			AudioService.playPrev(getContext());
			break;
		case R.id.mp_bStop:
			AudioService.stop(getContext());
			break;
		case R.id.mp_share:
			doShare();
			break;
		}
	}

	private void doShare() {
		// Nothing opens until a non-preview broadcast has supplied a share id.
		if(shareId!=null){
			Intent intentShare= new Intent(getContext(), ShareActivity .class);
			intentShare.putExtra(ShareActivity.SONG_ID, shareId);
			getContext().startActivity(intentShare);
		}


	}

	/**
	 * Loads the scale animation again on each call and plays it on the given view.
	 */
	public void handleAnimation(View v) {
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.scale);
		v.startAnimation(anim);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.mp_sbDuration:
			onDurationChange(seekBar, progress, fromUser);
			break;
		case R.id.mp_sbVolume:
			onVolumeChange(seekBar, progress, fromUser);
			break;
		}

	}

	/**
	 * Seeking happens in onProgressChanged on every change during a drag, so the tracking
	 * callbacks have nothing to do.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}
}
