/*
 * Shows cached songs in a cursor-backed list that can be sorted, searched, grouped by artist,
 * album and file, played and deleted. Every query here is narrowed by the shared searchQuery
 * clause. Each re-query closes the old songCursor, installs the new one through setSongCursor and
 * passes it to the adapter with changeCursor. The groupMode field holds the drill-down level that
 * group, the click handlers and doDelete read to decide which rows a tap covers. initDB must run
 * before any sort, group, edit or list click, because those all dereference the adapter and cursor
 * it creates.
 */
package com.evmefen.etarab.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.adapter.SongCursorAdapter;
import com.evmefen.etarab.core.CachingEngine;
import com.evmefen.etarab.core.Listener;
import com.evmefen.etarab.core.Navigatable;
import com.evmefen.etarab.db.DBManger;
import com.evmefen.etarab.db.MusicDB;
import com.evmefen.etarab.db.dao.SongDAO;
import com.evmefen.etarab.model.CacheStatus;
import com.evmefen.etarab.model.MusicEntity;
import com.evmefen.etarab.model.Playlist;
import com.evmefen.etarab.service.AudioService;
import com.evmefen.etarab.util.CallBack;
import com.evmefen.etarab.util.DialogUtils;
import com.evmefen.etarab.util.Logger;
import com.evmefen.etarab.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract activity that allow playback/search/delete of cached audio records grouped by
 * different criterias
 * 
 */
public abstract class SongListActivity extends ListActivity implements Navigatable {
	/**
	 * Edit button whose label toggleEdit switches between edit and done.
	 */
	private Button bEdit;
	private boolean isEditMode;
	private SongCursorAdapter songAdapter;
	private Cursor songCursor;
	private SongDAO songDao;
	/**
	 * A single listener instance is shared by the sort buttons, the adapter and the delete
	 * checkboxes in edit mode.
	 */
	private SortedListOnclickListener onClickListener = new SortedListOnclickListener();
	/**
	 * The activity's own drill-down level. It is kept apart from the adapter's group mode, which
	 * getGroupMode and setGroupMode reach, so the two are only in step where the code sets both.
	 */
	private SongCursorAdapter.GroupMode groupMode = SongCursorAdapter.GroupMode.NONE;
	/**
	 * Starts false, so the first sorts are DESC and the order arrow points down.
	 */
	private boolean isAscending = false;
	/**
	 * Stays null until the first sort or grouping. After a grouping it holds the group column, for
	 * example FILE_NAME in SONG mode.
	 */
	private String lastSortedColumn = null;
	protected EditText etSearch;
	/**
	 * WHERE clause that every list query here starts with. It begins as STATUS equal to the CACHED
	 * status, and doSearch replaces it with MusicDB's search clause.
	 */
	protected String searchQuery = String.format("%s='%s'", "STATUS", CacheStatus.CACHED);

	@Override
	protected void onStart() {
		super.onStart();
		// A new DAO is created on every start, using the current content resolver.
		songDao = new SongDAO(getContentResolver());
		// Listeners are rebound on every start, so a restarted activity does not keep handlers
		// tied to stale views.
		initGUI();
	}

	private void initGUI() {
		findViewById(R.id.btn_sort_artist).setOnClickListener(this.onClickListener);
		findViewById(R.id.btn_sort_albumn).setOnClickListener(this.onClickListener);
		findViewById(R.id.btn_sort_date).setOnClickListener(this.onClickListener);
		findViewById(R.id.btn_sort_group).setOnClickListener(this.onClickListener);
		findViewById(R.id.btn_sort_title).setOnClickListener(this.onClickListener);
		findViewById(R.id.btn_sort_year).setOnClickListener(this.onClickListener);

		// Lets child views inside rows, such as the delete checkbox and the details button, take
		// focus and clicks.
		getListView().setItemsCanFocus(true);
		((ImageView) findViewById(R.id.nav_btn_sort_order)).setImageResource(isAscending ? R.drawable.arrow_up : R.drawable.arrow_down);
		this.bEdit = (Button) findViewById(R.id.nav_btn_edit);
		this.etSearch = (EditText) findViewById(R.id.tab_music_search);
		// Enter or D-pad center runs the search. Returning false lets the EditText still handle
		// the key itself.
		this.etSearch.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Logger.d(getClass(), "key pressed with code " + keyCode);
				// Only key-down triggers the search, so one press does not search a second time on
				// release.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (KeyEvent.KEYCODE_ENTER == keyCode || KeyEvent.KEYCODE_DPAD_CENTER == keyCode) {
						doSearch(v);
					}
				}
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Init Cursor & apply adapter
	 */
	protected void initDB() {
		// Opens a cursor of cached songs and wraps it in an adapter in cached view mode. The
		// shared listener is registered with the adapter so its row buttons reach the same
		// handler.
		setSongCursor(DBManger.getInstance().getMusicCursorByStatus(CacheStatus.CACHED));
		setSongAdapter(new SongCursorAdapter(this, getSongCursor(), SongCursorAdapter.ViewMode.CACHED_VIEW_MODE));
		getSongAdapter().addListener(View.OnClickListener.class, onClickListener);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Logger.i(getClass(), "onListItemClick with id " + id + "and position " + position);
		// Only rows whose view id is list_item_song react. Clicks on other views are ignored.
		switch (v.getId()) {
		case R.id.list_item_song:
			// The list position equals the cursor row because the adapter is backed by songCursor.
			// Moving there lets readFromCursor build that row's entity.
			getSongCursor().moveToPosition(position);
			MusicEntity me = MusicDB.readFromCursor(getSongCursor());
			onMusicItemClick(me);
			break;
		}
	}

	/**
	 * Used for start playlist
	 * 
	 * @param musicEntity
	 */
	private void onMusicItemClick(MusicEntity musicEntity) {
		Logger.i(getClass(), "onMusicItemClick with id " + musicEntity.getId());
		try {
			// Hides the soft keyboard, if one is shown, before switching tabs.
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			if (inputManager != null) {
				if (getCurrentFocus() != null) {
					inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
			// The player tab opens before the query runs, so if the query fails the tab is still
			// shown and the exception is only logged.
			MainApplicationActivity.getInstance().openTab(TabPlayerActivity.TAG);
			String strQuery = null;
			List<MusicEntity> meList;
			// The group level decides how much a tap plays. ARTIST plays every song of that
			// artist, ALBUMN plays that artist's album, and any other level plays only the tapped
			// id. Each condition is ANDed with searchQuery.
			switch (groupMode) {
			case ARTIST:
				strQuery = String.format("%s AND %s", searchQuery, MusicDB.buildSQLParam("ARTIST", musicEntity.getArtist()));
				break;
			case ALBUMN:
				strQuery = String.format("%s AND %s AND %s", searchQuery, MusicDB.buildSQLParam("ARTIST", musicEntity.getArtist()), MusicDB.buildSQLParam("ALBUM", musicEntity.getAlbum()));
				break;
			default:
				strQuery = String.format("%s AND %s", searchQuery, MusicDB.buildSQLParam("_id", musicEntity.getId().toString()));
				break;
			}

			meList = songDao.getListEntityByQuery(strQuery);
			Playlist playlist = new Playlist();
			playlist.setMusicEntities(meList);
			AudioService.playPlaylist(this, playlist);
		} catch (Exception e) {
			Logger.e(getClass(), e);
		}
	}

	/**
	 * Steps ARTIST to ALBUMN to SONG, reading the adapter's mode. NONE and SONG leave the field
	 * unchanged.
	 */
	protected void nextGroupMode() {
		switch (getGroupMode()) {
		case ARTIST:
			groupMode = SongCursorAdapter.GroupMode.ALBUMN;
			break;
		case ALBUMN:
			groupMode = SongCursorAdapter.GroupMode.SONG;
			break;
		}
	}

	/**
	 * Fetch songs from database with group condition NONE,ARTIST,ALBUM,SONG
	 * 
	 * @param view
	 */
	protected void group(View view) {
		// With a Long tag, the filter entity is loaded by that id. Otherwise it is read from the
		// cursor's current row, so that row must be valid. doSearch and group(null) take this
		// path.
		MusicEntity me = view != null && view.getTag() instanceof Long ? DBManger.getInstance().getMusicByID((Long) view.getTag()) : MusicDB.readFromCursor(getSongCursor());
		UIUtil.setText(findViewById(R.id.group_sort_txt), R.string.back);
		String groupColumn;
		String strSQL;
		String sortOrder;
		// Re-runs the list for the current groupMode. Each grouped level hides the sort-order
		// arrow, blanks and disables the deeper buttons, and keeps the shallower ones enabled as
		// ways back.
		switch (groupMode) {
		// Back to the flat list. It re-sorts by DATE, checks the date button, restores all labels,
		// enables the buttons and shows the order arrow again.
		case NONE:
			strSQL = searchQuery;
			// enable all sort buttons, reset to default
			sort("DATE");
			((RadioButton) findViewById(R.id.btn_sort_date)).setChecked(true);
			UIUtil.setText(findViewById(R.id.group_sort_txt), R.string.sort);
			((TextView) findViewById(R.id.btn_sort_group)).setText(R.string.group);
			((TextView) findViewById(R.id.btn_sort_artist)).setText(R.string.artist);
			((TextView) findViewById(R.id.btn_sort_albumn)).setText(R.string.album);
			((TextView) findViewById(R.id.btn_sort_title)).setText(R.string.title);
			((TextView) findViewById(R.id.btn_sort_year)).setText(R.string.year);
			((TextView) findViewById(R.id.btn_sort_date)).setText(R.string.date);
			((TextView) findViewById(R.id.btn_sort_artist)).setEnabled(true);
			((TextView) findViewById(R.id.btn_sort_albumn)).setEnabled(true);
			((TextView) findViewById(R.id.btn_sort_title)).setEnabled(true);
			((TextView) findViewById(R.id.btn_sort_year)).setEnabled(true);
			((TextView) findViewById(R.id.btn_sort_date)).setEnabled(true);
			// Tags the group button with the mode rather than a Long id. When it is clicked, group
			// therefore reads the entity from the cursor row.
			findViewById(R.id.btn_sort_group).setTag(SongCursorAdapter.GroupMode.NONE);
			findViewById(R.id.nav_btn_sort_order).setVisibility(View.VISIBLE);
			break;
		case ARTIST:
			// One row per artist: the raw query groups on ARTIST and orders by it using
			// isAscending.
			getSongAdapter().setGroupMode(SongCursorAdapter.GroupMode.ARTIST);
			groupColumn = "ARTIST";
			lastSortedColumn = groupColumn;
			sortOrder = groupColumn + (isAscending ? " ASC" : " DESC");
			findViewById(R.id.nav_btn_sort_order).setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.btn_sort_artist)).setText(R.string.artist);
			((TextView) findViewById(R.id.btn_sort_albumn)).setText("");
			((TextView) findViewById(R.id.btn_sort_title)).setText("");
			((TextView) findViewById(R.id.btn_sort_year)).setText("");
			((TextView) findViewById(R.id.btn_sort_date)).setText("");
			((TextView) findViewById(R.id.btn_sort_group)).setText(R.string.all);
			((TextView) findViewById(R.id.btn_sort_artist)).setEnabled(false);
			((TextView) findViewById(R.id.btn_sort_albumn)).setEnabled(false);
			((TextView) findViewById(R.id.btn_sort_title)).setEnabled(false);
			((TextView) findViewById(R.id.btn_sort_year)).setEnabled(false);
			((TextView) findViewById(R.id.btn_sort_date)).setEnabled(false);
			// The old cursor is closed before it is replaced. setSongCursor stops managing it and
			// hands the new one to startManagingCursor.
			getSongCursor().close();
			// The grouping column is passed to executeRawQuery together with sortOrder, and the
			// selection is searchQuery alone.
			setSongCursor(DBManger.getInstance().executeRawQuery("CACHED_MUSIC", MusicDB.COLUMNS, searchQuery, null, groupColumn, null, sortOrder, null));
			getSongAdapter().changeCursor(getSongCursor());
			Logger.d(getClass(), "Grouping count " + getSongCursor().getCount());
			break;
		case ALBUMN:
			groupColumn = "ALBUM";
			lastSortedColumn = groupColumn;
			sortOrder = groupColumn + (isAscending ? " ASC" : " DESC");
			findViewById(R.id.nav_btn_sort_order).setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.btn_sort_artist)).setText(R.string.artist);
			((TextView) findViewById(R.id.btn_sort_albumn)).setText(R.string.album);
			((TextView) findViewById(R.id.btn_sort_title)).setText("");
			((TextView) findViewById(R.id.btn_sort_year)).setText("");
			((TextView) findViewById(R.id.btn_sort_date)).setText("");
			((TextView) findViewById(R.id.btn_sort_artist)).setEnabled(true);
			((TextView) findViewById(R.id.btn_sort_albumn)).setEnabled(false);
			((TextView) findViewById(R.id.btn_sort_title)).setEnabled(false);
			((TextView) findViewById(R.id.btn_sort_year)).setEnabled(false);
			((TextView) findViewById(R.id.btn_sort_date)).setEnabled(false);
			getSongAdapter().setGroupMode(SongCursorAdapter.GroupMode.ALBUMN);
			// Album level: songs of the chosen entity's artist, grouped on ALBUM. The artist
			// button stays enabled to step back.
			strSQL = String.format("%s AND %s", searchQuery, MusicDB.buildSQLParam("ARTIST", me.getArtist()));
			Logger.i(getClass(), "grouping by artist[query] " + strSQL);
			getSongCursor().close();
			setSongCursor(DBManger.getInstance().executeRawQuery("CACHED_MUSIC", MusicDB.COLUMNS, strSQL, null, groupColumn, null, sortOrder, null));
			getSongAdapter().changeCursor(getSongCursor());
			Logger.d(getClass(), "Grouping count " + getSongCursor().getCount());
			break;
		case SONG:
			groupColumn = "FILE_NAME";
			lastSortedColumn = groupColumn;
			// Song level is always ordered by FILE_NAME ascending, whatever isAscending holds.
			sortOrder = groupColumn + " ASC";
			findViewById(R.id.nav_btn_sort_order).setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.btn_sort_artist)).setText(R.string.artist);
			((TextView) findViewById(R.id.btn_sort_albumn)).setText(R.string.album);
			((TextView) findViewById(R.id.btn_sort_title)).setText(R.string.title);
			((TextView) findViewById(R.id.btn_sort_year)).setText("");
			((TextView) findViewById(R.id.btn_sort_date)).setText("");
			((TextView) findViewById(R.id.btn_sort_artist)).setEnabled(true);
			((TextView) findViewById(R.id.btn_sort_albumn)).setEnabled(true);
			((TextView) findViewById(R.id.btn_sort_title)).setEnabled(false);
			((TextView) findViewById(R.id.btn_sort_year)).setEnabled(false);
			((TextView) findViewById(R.id.btn_sort_date)).setEnabled(false);
			getSongAdapter().setGroupMode(SongCursorAdapter.GroupMode.SONG);
			// Restricted to both the artist and the album of the chosen entity, so each row is one
			// file of that album.
			strSQL = String.format("%s AND %s AND %s", searchQuery, MusicDB.buildSQLParam("ARTIST", me.getArtist()), MusicDB.buildSQLParam("ALBUM", me.getAlbum()));
			Logger.i(getClass(), "grouping by albumn[query] " + strSQL);
			getSongCursor().close();
			setSongCursor(DBManger.getInstance().executeRawQuery("CACHED_MUSIC", MusicDB.COLUMNS, strSQL, null, groupColumn, null, sortOrder, null));
			getSongAdapter().changeCursor(getSongCursor());
			Logger.d(getClass(), "Grouping count " + getSongCursor().getCount());
			break;
		}
	}

	/**
	 * onClickListener for sorting order ascending/descending
	 * 
	 * @param target
	 */
	public void onSortOrder(View target) {
		Logger.i(getClass(), "onSortOrder");
		// Flips the order, updates the arrow and re-sorts the last column, with DATE as the
		// default. sort runs an ungrouped query, so after a grouping this lists all matching songs
		// ordered by the group column.
		isAscending = !isAscending;
		((ImageButton) target).setImageResource(isAscending ? R.drawable.arrow_up : R.drawable.arrow_down);
		if (lastSortedColumn == null) {
			lastSortedColumn = "DATE";
		}
		sort(lastSortedColumn);
	}

	/**
	 * Search Listener when search field clicked
	 * 
	 * @param v
	 */
	protected void doSearch(View v) {
		// The entered text becomes the new searchQuery through MusicDB. group then re-runs the
		// current level with it. In NONE mode group re-sorts by DATE, so search results come back
		// ordered by date.
		String param = ((EditText) v).getText().toString();
		searchQuery = MusicDB.getSearchQuery(param);
		group(v);
		Logger.d(getClass(), "search result count " + getSongCursor().getCount());
	}

	/**
	 * Sort list by sort column and sort order
	 * 
	 * @param column
	 */
	private void sort(String column) {
		lastSortedColumn = column;
		// Example: column YEAR with isAscending false gives "YEAR DESC".
		String strOrderBy = column + (isAscending ? " ASC" : " DESC");
		getSongCursor().close();
		// Queries the content provider, not the raw table, so the result is never grouped.
		// groupMode is left as it is.
		setSongCursor(getContentResolver().query(MusicDB.CONTENT_URI, MusicDB.COLUMNS, searchQuery, null, strOrderBy));
		getSongAdapter().changeCursor(getSongCursor());
	}

	public void doEdit(View target) {
		Logger.d(getClass(), "doEdit");
		toggleEdit(!isEditMode);
	}

	public void doDelete(final View view) {
		Logger.i(getClass(), "doDelete");
		// The dialog is built on the tab host's context rather than on this activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(MainApplicationActivity.getInstance().getTabHost().getContext());
		builder.setIcon(R.drawable.alert_dialog_icon).setTitle(getResources().getText(R.string.confirmationDelete));

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					// The view must be a CheckBox tagged with the song id. Any other view type
					// throws inside the try, which shows the error message.
					CheckBox cb = (CheckBox) view;
					if (cb.getTag() instanceof Long) {
						Long id = (Long) cb.getTag();
						List<MusicEntity> list;
						MusicEntity me;
						// Clears the checkbox image before the rows are deleted.
						cb.setButtonDrawable(null);
						me = songDao.getSongByID(id);
						// Deletion covers the same span as playback: the whole artist, the whole
						// album, or the one song. These filters use a fixed STATUS clause rather
						// than searchQuery, so songs hidden by the current search are deleted too.
						switch (groupMode) {
						case ARTIST:
							groupMode = SongCursorAdapter.GroupMode.ARTIST;
							list = songDao.findByQuery(String.format("%s='%s' AND %s", "STATUS", CacheStatus.CACHED, MusicDB.buildSQLParam("ARTIST", me.getArtist())));
							break;
						case ALBUMN:
							groupMode = SongCursorAdapter.GroupMode.ALBUMN;
							list = songDao.findByQuery(String.format("%s='%s' AND %s AND %s", "STATUS", CacheStatus.CACHED, MusicDB.buildSQLParam("ARTIST", me.getArtist()), MusicDB.buildSQLParam("ALBUM", me.getAlbum())));
							break;
						default:
							list = new ArrayList<MusicEntity>();
							list.add(me);
							break;
						}
						for (MusicEntity musicEntity : list) {
							CachingEngine.getInstance().deleteFromCache(musicEntity.getId());
							Logger.i(getClass(), "delete song with id and title " + musicEntity.getId() + " & " + musicEntity.getTitle());
						}
						// Rebuilds the current level, with the filter entity taken from the
						// cursor's current row.
						group(null);
					}
				} catch (Exception e) {
					Logger.e(getClass(), e);
					DialogUtils.showErrorMessage(SongListActivity.this, "Can't to delete record(s)");
				}
				// Runs whether the deletion succeeded or failed, so the dialog always closes.
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				/* User clicked Cancel */
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void onFinish(View target) {
	}

	protected class SortedListOnclickListener implements View.OnClickListener, Listener {
		public void onClick(View v) {
			Logger.i(getClass(), "onClick view with id " + v.getId());
			// The artist and album buttons sort in the flat list and act as breadcrumbs back to
			// that level when grouped. Title sorts only in the flat list, while year and date
			// always sort.
			switch (v.getId()) {
			case R.id.btn_sort_artist:
				if (groupMode == SongCursorAdapter.GroupMode.NONE) {
					sort("ARTIST");
				} else {
					groupMode = SongCursorAdapter.GroupMode.ARTIST;
					group(v);
				}
				break;
			case R.id.btn_sort_albumn:
				if (groupMode == SongCursorAdapter.GroupMode.NONE) {
					sort("ALBUM");
				} else {
					groupMode = SongCursorAdapter.GroupMode.ALBUMN;
					group(v);
				}
				break;
			case R.id.btn_sort_title:
				if (groupMode == SongCursorAdapter.GroupMode.NONE) {
					sort("TITLE");
				}
				break;
			case R.id.btn_sort_year:
				sort("YEAR");
				break;
			case R.id.btn_sort_date:
				sort("DATE");
				break;
			case R.id.btn_sort_group:
				// Toggles between the flat list and artist grouping. The new mode is pushed to the
				// adapter as well as the field before the list is rebuilt.
				groupMode = groupMode == SongCursorAdapter.GroupMode.NONE ? SongCursorAdapter.GroupMode.ARTIST : SongCursorAdapter.GroupMode.NONE;
				setGroupMode(groupMode);
				group(v);
				break;
			}
		}
	}

	public void doShowDetails(View v) {
		Logger.i(getClass(), "doShowDetails with Tag" + v.getTag());
		MusicEntity me;
		Long id = null;
		// Only a Long tag counts as a song id. A missing or other tag shows an error instead.
		if (v.getTag() instanceof Long) {
			id = (Long) v.getTag();
		}
		if (id == null) {
			DialogUtils.showErrorMessage(this, "song id not found");
		} else {
			me = DBManger.getInstance().getMusicByID(id);
			Intent intent = new Intent(this, SongDetailsActivity.class);
			intent.putExtra("_id", id);
			intent.putExtra("LOCAL_PATH", me.getLocalPath());
			intent.putExtra("ARTWORK_PATH", me.getArtworkPath());
			intent.putExtra("PARENT", TabMusicGroupActivity.class.getName());
			// The details screen is started through TabMusicGroupActivity's instance under
			// SongDetailsActivity.TAG, with a callback that does nothing.
			TabMusicGroupActivity.getInstance().startActivity(SongDetailsActivity.TAG, intent, new CallBack() {
				@Override
				public void execute() {
				}
			});
		}
	}

	protected void toggleEdit(boolean isEditMode) {
		this.isEditMode = isEditMode;
		View v;
		if (isEditMode) {
			bEdit.setText(R.string.done);
			getSongAdapter().setViewMode(SongCursorAdapter.ViewMode.EDIT_MODE);
			// Only the rows currently attached as list children get the listener here. Rows bound
			// later rely on the adapter.
			for (int i = 0; i < getListView().getChildCount(); i++) {
				v = getListView().getChildAt(i).findViewById(R.id.li_song_cb_delete);
				if (v != null) {
					v.setOnClickListener(this.onClickListener);
				}
			}
		} else {
			bEdit.setText(R.string.edit);
			getSongAdapter().setViewMode(SongCursorAdapter.ViewMode.CACHED_VIEW_MODE);
			getListView().refreshDrawableState();
		}
		// Requerying and reattaching the cursor makes the adapter rebind every row in the new view
		// mode.
		getSongCursor().requery();
		getSongAdapter().changeCursor(getSongCursor());
	}

	/**
	 * @return the cursor
	 */
	public final Cursor getSongCursor() {
		return songCursor;
	}

	/**
	 * @param cursor
	 *            set cursor
	 */
	public final void setSongCursor(Cursor cursor) {
		// The replaced cursor is closed by the callers, so the activity must not requery it later.
		stopManagingCursor(this.songCursor);
		this.songCursor = cursor;
		startManagingCursor(this.songCursor);
	}

	public final SongCursorAdapter getSongAdapter() {
		return songAdapter;
	}

	public final SongCursorAdapter.GroupMode getGroupMode() {
		// Reads the adapter's mode, which can differ from the groupMode field.
		return getSongAdapter().getGroupMode();
	}

	protected final void setGroupMode(SongCursorAdapter.GroupMode groupMode) {
		// Updates only the adapter. The groupMode field is left unchanged.
		getSongAdapter().setGroupMode(groupMode);
	}

	public final void setSongAdapter(SongCursorAdapter adapter) {
		this.songAdapter = adapter;
	}
}
