/*
 * Music tab that shows either cached songs, using the song adapter inherited from
 * SongListActivity, or active downloads through a lazily created DownloadsListAdapter. Two radio
 * buttons switch between them through toggleListView, which swaps the list adapter and shows or
 * hides the navigation controls. The mode field is the shared state: onStart reapplies it,
 * onResume refreshes downloads only in DOWNLOADING, and toggleEdit ignores requests outside
 * CACHED. Rows either cancel a download through CachingEngine or open song details inside
 * TabMusicGroupActivity, and onFinish plays every cursor row as a playlist, then switches to the
 * player tab.
 */
package com.evmefen.etarab.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evmefen.etarab.R;
import com.evmefen.etarab.adapter.DownloadsListAdapter;
import com.evmefen.etarab.adapter.SongCursorAdapter;
import com.evmefen.etarab.core.CachingEngine;
import com.evmefen.etarab.core.Listener;
import com.evmefen.etarab.core.Modifiable;
import com.evmefen.etarab.core.Navigatable;
import com.evmefen.etarab.db.MusicDB;
import com.evmefen.etarab.model.CacheStatus;
import com.evmefen.etarab.model.MusicEntity;
import com.evmefen.etarab.model.Playlist;
import com.evmefen.etarab.service.AudioService;
import com.evmefen.etarab.util.DialogUtils;
import com.evmefen.etarab.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Music tab, active when Music tab is selected
 * 
 */
public class TabMusicActivity extends SongListActivity implements Navigatable,
		Modifiable {

	public static final String TAG = "TabMusic";

	/**
	 * Reach this through getDownloadAdapter, which creates it on first use; the field itself stays
	 * null until then.
	 */
	private DownloadsListAdapter mDownloadAdapter;

	enum TabViewMode {
		CACHED, DOWNLOADING
	};

	/**
	 * Starts as CACHED and is kept between onStart calls, so the tab reopens in the last selected
	 * view.
	 */
	private TabViewMode mode = TabViewMode.CACHED;

	private RadioButton rbCached;

	private RadioButton rbDownloading;

	/**
	 * One instance serves both radio buttons; its onClick switches on the view id, so one listener
	 * class handles radio and row clicks.
	 */
	private TabMusicOnclickListener onClickListener = new TabMusicOnclickListener();

	private View btnEdit;

	/**
	 * Method for initializing of GUI Component. Create proper
	 * navigation button
	 */

	private void initGUI() {

		((Button) findViewById(R.id.nav_btn_back))
				.setText(getText(R.string.playAll));

		((TextView) findViewById(R.id.nav_title))
				.setText(getText(R.string.tabMusic));

		// toggleListView reads btnEdit, rbCached and rbDownloading, so initGUI must run before it.
		btnEdit = (Button) findViewById(R.id.nav_btn_edit);

		getListView().setItemsCanFocus(true);
		// A separate listener instance is given to the song adapter, so row views with ids
		// li_song_details and li_song_cb_delete can reach the same onClick switch.
		getSongAdapter().addListener(View.OnClickListener.class,
				new TabMusicOnclickListener());

		rbCached = (RadioButton) findViewById(R.id.tab_music_rb_cached);
		rbCached.setOnClickListener(onClickListener);

		rbDownloading = (RadioButton) findViewById(R.id.tab_music_rb_downloading);
		rbDownloading.setOnClickListener(onClickListener);

	}

	@Override
	protected void initDB() {
		super.initDB();
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evmefen.etarab.activity.SongListActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mode == TabViewMode.DOWNLOADING) {
			// Invalidating and then signalling a change makes the download list drop and re-read
			// its data when the tab comes back.
			getDownloadAdapter().notifyDataSetInvalidated();
			getDownloadAdapter().notifyDataSetChanged();
		}
	}

	private Context getTabContext() {
		// Dialogs in this tab are built with the context of the main activity's TabHost, not with
		// this activity.
		return MainApplicationActivity.getInstance().getTabHost().getContext();
	}

	/**
	 * Called when the activity is first created.
	 * 
	 * @param icicle
	 *            structure
	 */

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Logger.i(getClass(), "Create");
		setContentView(R.layout.tab_music);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evmefen.etarab.activity.SongListActivity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// initDB and initGUI run before toggleListView(mode), which needs the views that initGUI
		// assigns.
		initDB();
		initGUI();

		toggleListView(mode);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evmefen.etarab.activity.SongListActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The song cursor is closed only after the superclass has finished destroying.
		getSongCursor().close();
	}


	/**
	 * List view click activity
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Logger.i(getClass(), "onListItemClick with id " + id + "and position "
				+ position);

		// Dispatches on the clicked row's view id: a download row passes its item id for
		// cancelling, a song row gets the default handling, and any other id is ignored.
		switch (v.getId()) {
		case R.id.list_item_download:
			doCancelDownload(id);
			break;

		case R.id.list_item_song:
			super.onListItemClick(l, v, position, id);
			break;

		default:
			break;
		}
	}

	/**
	 * From onListItemClick the long id is autoboxed and is never null. A toast appears only when
	 * updateStatus returns true, and exceptions are logged and not rethrown.
	 */
	private void doCancelDownload(Long id) {
		Logger.i(getClass(), "doCancelDownload with id " + id);
		if (id != null) {
			try {
				if (CachingEngine.getInstance().updateStatus(id,
						CacheStatus.CANCEL)) {
					Toast.makeText(this, "Canceled", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Logger.e(getClass(), e);
			}

		}
	}

	/**
	 * On OK the view's tag must be a Long download id, otherwise an error message is shown; both
	 * buttons dismiss the dialog.
	 */
	public void onDownloadItemClick(final View view) {
		Logger.i(getClass(), "onDownloadItemClick");
		AlertDialog.Builder builder = new AlertDialog.Builder(getTabContext());
		builder.setIcon(R.drawable.alert_dialog_icon).setTitle(
				getResources().getText(R.string.confirmation_download_cancel));

		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						if (view.getTag() instanceof Long) {
							Long id = (Long) view.getTag();
							doCancelDownload(id);
						} else {
							DialogUtils.showErrorMessage(TabMusicActivity.this,
									"Can't to cancel downloading");
						}
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(android.R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		builder.show();
	}


	/**
	 * Toggle function for managing state of list view <br>
	 * States: <br>
	 * CACHED <br>
	 * DOWNLOADING
	 * 
	 * @param tabViewMode
	 *            Current Tab Mode
	 */

	private void toggleListView(TabViewMode tabViewMode) {
		Logger.d(getClass(), "toggleListView to " + tabViewMode.name());
		// The mode is stored before the views change, so onResume and toggleEdit see the new mode.
		this.mode = tabViewMode;

		switch (tabViewMode) {
		case CACHED:
			btnEdit.setVisibility(View.VISIBLE);

			findViewById(R.id.nav_btn_back).setVisibility(View.VISIBLE);
			findViewById(R.id.tab_music_rg_sort).setVisibility(View.VISIBLE);
			// The sort order button is made visible only when the group mode is NONE; otherwise
			// this branch leaves its visibility as it was.
			if (getGroupMode().equals(SongCursorAdapter.GroupMode.NONE)) {
				findViewById(R.id.nav_btn_sort_order).setVisibility(
						View.VISIBLE);
			}
			etSearch.setVisibility(View.VISIBLE);

			rbCached.setTextColor(Color.BLACK);
			rbDownloading.setTextColor(Color.GRAY);

			rbCached.setBackgroundResource(R.drawable.radio_button_active);
			rbDownloading.setBackgroundResource(R.drawable.radio_button_normal);

			setListAdapter(getSongAdapter());

			break;

		case DOWNLOADING:
			// The edit and play-all buttons become INVISIBLE and keep their space in the bar,
			// while the sort group and search field become GONE.
			btnEdit.setVisibility(View.INVISIBLE);

			findViewById(R.id.nav_btn_back).setVisibility(View.INVISIBLE);
			findViewById(R.id.tab_music_rg_sort).setVisibility(View.GONE);
			etSearch.setVisibility(View.GONE);

			findViewById(R.id.nav_btn_sort_order).setVisibility(View.INVISIBLE);

			rbCached.setTextColor(Color.GRAY);
			rbDownloading.setTextColor(Color.BLACK);

			// The download adapter is attached before the notifications below, so the refresh
			// applies to the list now on screen.
			setListAdapter(getDownloadAdapter());

			rbDownloading.setBackgroundResource(R.drawable.radio_button_active);
			rbCached.setBackgroundResource(R.drawable.radio_button_normal);

			getDownloadAdapter().notifyDataSetInvalidated();		
			getDownloadAdapter().notifyDataSetChanged();		
			
			break;

		default:
			break;
		}

	}
	
	private DownloadsListAdapter getDownloadAdapter() {
		if (mDownloadAdapter == null) {
			mDownloadAdapter = new DownloadsListAdapter(TabMusicActivity.this);
		}
		return mDownloadAdapter;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.evmefen.etarab.activity.SongListActivity#toggleEdit(boolean)
	 */
	@Override
	protected void toggleEdit(boolean isEditMode) {
		// In DOWNLOADING mode edit requests are dropped, because the edit button is hidden there.
		if (mode.equals(TabViewMode.CACHED)) {
			super.toggleEdit(isEditMode);
		}
	}


	private class TabMusicOnclickListener implements View.OnClickListener, Listener {

		public void onClick(View v) {
			Logger.i(getClass(), "onClick view with id " + v.getId());
			switch (v.getId()) {
			case R.id.li_song_details:
				// In a grouped mode (neither SONG nor NONE), a tap on details moves down to the
				// next group level and regroups; otherwise the row is a song and its details open.
				if ((getGroupMode() != SongCursorAdapter.GroupMode.SONG)
						&& (getGroupMode() != SongCursorAdapter.GroupMode.NONE)) {
					nextGroupMode();
					group(v);
				} else {
					doShowDetails(v);
				}
				break;

			case R.id.li_song_cb_delete:
				doDelete(v);
				break;

			case R.id.tab_music_rb_cached:
				toggleListView(TabViewMode.CACHED);
				break;

			case R.id.tab_music_rb_downloading:
				toggleListView(TabViewMode.DOWNLOADING);
				break;

			default:
				break;
			}

		}

	}

	@Override
	public void doShowDetails(View v) {
		Logger.i(getClass(), "doShowDetails with Tag" + v.getTag());
		// The tag must be the song's Long id. It goes into the _id extra, and the screen starts
		// inside the music group under SongDetailsActivity.TAG, which needs that group's instance.
		if (v.getTag() instanceof Long) {
			Intent i = new Intent(this, SongDetailsActivity.class);
			i.putExtra("_id", (Long) v.getTag());
			i.putExtra("PARENT", TabMusicGroupActivity.class
					.getName());

			TabMusicGroupActivity.getInstance().startActivity(
					SongDetailsActivity.TAG, i, null);
		} else {
			DialogUtils.showErrorMessage(this, "song id not found");
		}

	};

	@Override
	public void onFinish(View target) {
		Playlist playlist = new Playlist();
		List<MusicEntity> musicEntities = new ArrayList<MusicEntity>();

		playlist.setMusicEntities(musicEntities);

		// Walks rows 0 to count-1 and leaves the cursor on the last row. An empty cursor still
		// sends an empty playlist and opens the player tab.
		for (int i = 0; i < getSongCursor().getCount(); i++) {
			getSongCursor().moveToPosition(i);
			MusicEntity me = MusicDB.readFromCursor(getSongCursor());
			musicEntities.add(me);
		}
		AudioService.playPlaylist(this, playlist);
		MainApplicationActivity.getInstance().openTab(TabPlayerActivity.TAG);
	}

	/**
	 * Only logs the call.
	 */
	@Override
	public void doAdd(View target) {
		Logger.i(getClass(), "doAdd");
	}
}
