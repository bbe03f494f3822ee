/*
 * Shows one song's details, the shared rating and the user's own rating, drawing first on the
 * local database and then on `Cloud`. `create` puts the song id in the arguments, and `onCreate`
 * reads it and builds three handlers. `onStart` opens the DAO and subscribes the handlers. It then
 * shows any stored copy at once and asks `Cloud` for fresh info, which `getSongHandler` later uses
 * to redraw. `onStop` unsubscribes the handlers and releases the database helper, so every
 * `onStart` must be matched by an `onStop`.
 */
package com.evmefen.etarab.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evmefen.etarab.EmptyClickListener;
import com.evmefen.etarab.R;
import com.evmefen.etarab.Utils;
import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.db.PlaySongInfo;
import com.evmefen.etarab.db.SongDao;
import com.evmefen.etarab.entities.Action;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.views.ActionBar;
import com.evmefen.etarab.views.SmallStarsRatingBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.EnumSet;

public class SongFragment extends EtarabFragment {
	private static final String ID = "ID";
	/**
	 * One shared formatter serves both the downloaded-on and the last-played captions.
	 */
	private final static DateFormat DATE_FORMAT = new SimpleDateFormat(
			"dd/MM/yyyy");

	private Handler getSongHandler;
	private Handler ratingUpdatedHandler;
	private RatingBar myRatingBar;
	private ActionBar actionBar;
	private Song song;
	private SongDao songDao;
	private String songId;
	private SmallStarsRatingBar allRatingBar;
	private Handler getIconHandler;

	/**
	 * The id goes into the arguments bundle so that `onCreate` can read it again whenever the
	 * fragment is built from its arguments.
	 */
	public static SongFragment create(String id) {
		Bundle args = new Bundle();
		args.putString(ID, id);
		SongFragment fragment = new SongFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.song_screen, container, false);
		view.setOnClickListener(new EmptyClickListener());
		actionBar = (ActionBar) view.findViewById(R.id.action_bar);
		actionBar.setListener(new ActionBar.Listener() {
			@Override
			public void onAction(Action action) {
				// `song` stays null until a stored copy or a server reply arrives, and the action
				// receives whatever value it holds at that moment.
				Utils.performDefaultAction(action, song);
			}
		});
		view.findViewById(R.id.icon).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						actionBar.toggle();
					}
				});
		allRatingBar = (SmallStarsRatingBar) view.findViewById(R.id.rating_bar);
		myRatingBar = (RatingBar) view.findViewById(R.id.my_rating);
		myRatingBar
				.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar ratingBar,
							float rating, boolean fromUser) {
						// `showInfo` sets the progress in code, which also fires this listener
						// with `fromUser` false. Without this check, every redraw would save the
						// rating again and resend it to the cloud.
						if (fromUser) {
							changeMyRating(ratingBar.getProgress());
						}
					}
				});
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		songId = getArguments().getString(ID);

		// Replaces the song with the copy delivered by `Cloud` and redraws. That copy does not get
		// the action set that `getSavedSongIfExists` gives to stored songs.
		getSongHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				song = (Song) msg.obj;
				showInfo();
			}
		};
		
		getIconHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String url = msg.getData().getString("url");
				// The subscription is by request type, so this handler sees every image download.
				// The URL check drops bitmaps for other icons and any that arrive before a song is
				// known.
				if (song != null && url.equals(song.getIcon())) {
					((ImageView) getView().findViewById(R.id.icon))
							.setImageBitmap((Bitmap) msg.obj);
				}
			}
		};

		ratingUpdatedHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Clears the cached entry before fetching again, so the reply carries the new
				// shared rating and `getSongHandler` redraws with it.
				Cloud.INSTANCE.removeSongFromCache(song.getId());
				Cloud.INSTANCE.getSongInfo(song.getId());
			}
		};
	}

	@Override
	public void onStart() {
		super.onStart();
		songDao = OpenHelperManager.getHelper(getActivity(),
				DatabaseHelper.class).getSongDao();
		Cloud.INSTANCE.subscribe(RequestType.GET_SONG_INFO, getSongHandler);
		Cloud.INSTANCE.subscribe(RequestType.DOWNLOAD_IMAGE, getIconHandler);
		Cloud.INSTANCE.subscribe(RequestType.SONG_RATING_UPDATED,
				ratingUpdatedHandler);
		// A stored copy is drawn at once. If there is none, `showInfo` does nothing and the
		// loading indicator stays until the server reply arrives.
		song = getSavedSongIfExists();
		Cloud.INSTANCE.getSongInfo(songId);
		showInfo();
	}

	@Override
	public void onStop() {
		super.onStop();
		Cloud.INSTANCE.unsubscribe(getIconHandler);
		Cloud.INSTANCE.unsubscribe(getSongHandler);
		Cloud.INSTANCE.unsubscribe(ratingUpdatedHandler);
		OpenHelperManager.releaseHelper();
	}

	@Override
	public void onLanguageChange() {
		// Asks for the song again; the reply comes through `getSongHandler` and redraws the
		// screen.
		Cloud.INSTANCE.getSongInfo(songId);
	}

	private void changeMyRating(int rating) {
		// Updates the local play record first and then sends the rating to `Cloud`. Its
		// SONG_RATING_UPDATED reply reaches `ratingUpdatedHandler`, which refetches the song.
		PlaySongInfo info = songDao.getPlayInfo(song.getId());
		info.setRating(rating);
		songDao.updatePlayInfo(info);
		Cloud.INSTANCE.updateSongRating(song.getId(), rating);
	}

	private Song getSavedSongIfExists() {
		// Only songs stored locally get actions here: the fixed set, plus SHOW_ALBUM when the song
		// is not a single.
		Song song = songDao.queryForId(songId);
		if (song != null) {
			song.setActions(EnumSet.of(Action.PLAY, Action.DOWNLOAD,
					Action.ADD_TO_PLAYLIST, Action.SHOW_ARTIST,
					Action.SHARE_TO_SOCIAL));
			if (!song.isSingle()) {
				song.getActions().add(Action.SHOW_ALBUM);
			}
		}
		return song;
	}

	private void showInfo() {
		// This is called both from `onStart` and from the song handler, and either call can come
		// before a view exists or before any song is known.
		if (getView() == null || song == null) {
			return;
		}
		getView().findViewById(R.id.loading_progress).setVisibility(View.GONE);
		// Each redraw requests the icon again, and the bitmap comes back through `getIconHandler`.
		Cloud.INSTANCE.downloadImage(song.getIcon());
		setupCaptions();
		allRatingBar.setNumberOfRatings(song.getNumberOfRatings());
		allRatingBar.setRating(song.getRating());
		allRatingBar.setVisibility(View.VISIBLE);
		// The user's rating comes from the local play record. Once it is non-zero the bar becomes
		// an indicator, so a song can be rated only while its stored rating is still 0.
		myRatingBar.setProgress(songDao.getPlayInfo(song.getId()).getRating());
		if (myRatingBar.getProgress() != 0) {
			myRatingBar.setIsIndicator(true);
		}
		myRatingBar.setVisibility(View.VISIBLE);
		actionBar.showOnlyActions(song.getActions());
	}

	private void setupCaptions() {
		getTextView(R.id.my_rating_caption).setText(R.string.my_rating);
		getTextView(R.id.release_date_caption).setText(R.string.release_date);
		getTextView(R.id.release_date).setText(song.getReleasedDate());
		getTextView(R.id.name).setText(song.getName());
		// The album name is shown only when the song has an album and its actions allow
		// SHOW_ALBUM.
		if (song.getAlbum() != null
				&& song.getActions().contains(Action.SHOW_ALBUM)) {
			getTextView(R.id.album).setText(song.getAlbum().getName());
		}
		PlaySongInfo info = songDao.getPlayInfo(song.getId());
		getTextView(R.id.artist).setText(song.getArtist().getName());
		// The displayed song may be the copy from `Cloud`, so the download state is read from the
		// stored row instead.
		Song savedSong = songDao.queryForId(song.getId());
		if (savedSong != null && savedSong.isDownloaded()) {
			String downloadedOn = Utils.formatStringWithColon(
					R.string.downloaded_on,
					DATE_FORMAT.format(savedSong.getDownloadedOn()));
			getTextView(R.id.downloaded_on).setText(
					downloadedOn);
		} else {
			// The same views are reused on every redraw, so empty text clears values left by an
			// earlier song state.
			getTextView(R.id.downloaded_on).setText("");
		}
		String playCountStr = Utils.formatStringWithColon(
				R.string.play_count,
				info.getPlayCount());
		getTextView(R.id.play_count).setText(
				playCountStr);
		if (info.getLastPlayed() != null) {
			String lastPlayedStr = Utils.formatStringWithColon(
					R.string.last_played,
					DATE_FORMAT.format(info.getLastPlayed()));
			getTextView(R.id.last_played).setText(
					lastPlayedStr);
		} else {
			getTextView(R.id.last_played).setText("");
		}
	}

	/**
	 * This relies on `getView()` being non-null, which the guard at the top of `showInfo` ensures
	 * for every caller.
	 */
	private TextView getTextView(int id) {
		return (TextView) getView().findViewById(id);
	}
}
