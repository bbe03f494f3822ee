/*
 * Shows the stored playlists in a list tab, backed by a managed cursor over
 * PlayListDB.CONTENT_URI, and lets the user open, add and delete them. A tap on a row opens the
 * playlist's items through PlaylistGroupActivity, or, in edit mode, asks to delete it. toggleEdit
 * flips isEditMode and shows or hides the add panel and the per-row delete checkboxes together.
 * Add and delete both run through dialogs built on the tab host's context, and after a successful
 * change they requery mCursor so the list redraws. onCreate sets up the cursor and adapter in
 * initDB before any click handler can use mCursor or mAdapter.
 */
package com.evmefen.etarab.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.adapter.PlaylistCursorAdapter;
import com.evmefen.etarab.core.AppException;
import com.evmefen.etarab.core.Modifiable;
import com.evmefen.etarab.core.Navigatable;
import com.evmefen.etarab.db.DBManger;
import com.evmefen.etarab.db.PlayListDB;
import com.evmefen.etarab.model.Playlist;
import com.evmefen.etarab.util.DialogUtils;
import com.evmefen.etarab.util.Logger;

public class TabPlaylistActivity extends ListActivity implements Navigatable, Modifiable, View.OnClickListener {
	public static final String TAG = "PlayList";

	private Cursor mCursor;
	/**
	 * Decides both how onListItemClick routes a tap and what toggleEdit shows; only toggleEdit
	 * assigns it.
	 */
	private boolean isEditMode = false;
	private PlaylistCursorAdapter mAdapter;
	private Button btnEdit;
	/**
	 * Kept as a field so the add button's listener can dismiss the dialog; the field is assigned
	 * after the listener is attached, but the listener only runs after show.
	 */
	private Dialog dAddPlaylist = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.i(this.getClass(),"initializing tab");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_playlists);
		initDB();
		initGUI();
	}

	private void initDB() {

		// Queries every playlist row with PlayListDB.COLUMNS; startManagingCursor ties the
		// cursor's deactivation, requery and closing to this activity's lifecycle.
		mCursor = getContentResolver().query(PlayListDB.CONTENT_URI, PlayListDB.COLUMNS, null, null, null);
		startManagingCursor(mCursor);
		mAdapter = new PlaylistCursorAdapter(this, mCursor);
		setListAdapter(mAdapter);
	}

	private void initGUI() {
		// Hides the navigation bar's back and sort buttons; onSortOrder below does nothing.
		findViewById(R.id.nav_btn_back).setVisibility(View.INVISIBLE);
		findViewById(R.id.nav_btn_sort_order).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.nav_title)).setText(getText(R.string.tabPlaylist));
		btnEdit = (Button) findViewById(R.id.nav_btn_edit);

		((TextView) findViewById(R.id.panel_actions_btn_add_text)).setText(R.string.add_playlist);
		// Lets focusable children inside rows, such as the delete checkbox, take focus and clicks.
		getListView().setItemsCanFocus(true);
	}

	/**
	 * Dialogs in this class are built on the tab host's context from the MainApplicationActivity
	 * singleton, not on this activity.
	 */
	private Context getTabContext() {
		return MainApplicationActivity.getInstance().getTabHost().getContext();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Logger.i(this.getClass(),"onListItemClick with id " + id + "and position " + position);
		// Moves the shared cursor to the tapped row so that readFromCursor reads that playlist;
		// the position matches the cursor row because the adapter is backed by mCursor.
		mCursor.moveToPosition(position);
		Playlist pl = PlayListDB.readFromCursor(mCursor);
		if(isEditMode) {
			// In edit mode, a row tap acts like tapping its delete checkbox, whose tag holds the
			// row id that doDelete(View) reads.
			doDelete(v.findViewById(R.id.li_playlist_cb_delete));
		} else {
			doShowPlaylistItems(pl);
		}

	}

	public void doShowPlaylistItems(Playlist pl) {
		Logger.i(this.getClass(),"doShowPlaylistItems");
		// Leaves edit mode first, so the checkboxes and the add panel are hidden again.
		if(isEditMode) {
			toggleEdit(false);
		}
		Intent i = new Intent(this, PlaylistItemActivity.class);
		// The items screen receives the playlist id and title under the keys _id and TITLE.
		i.putExtra("_id", pl.id);
		i.putExtra("TITLE", pl.title);
		// Launched through the PlaylistGroupActivity singleton under PlaylistItemActivity.TAG,
		// rather than by this activity's startActivity.
		PlaylistGroupActivity.getInstance().startActivity(PlaylistItemActivity.TAG, i, null);
	}

	public void doAdd(View target) {
		AlertDialog.Builder ab = new AlertDialog.Builder(getTabContext());

		ab.setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.msg_enter_playlist_name);
		final LayoutInflater factory = LayoutInflater.from(this);
		final View content = factory.inflate(R.layout.playlist_add_new_dialog, null);
		ab.setView(content);
		// The dialog has no builder buttons; this OK button from the inflated layout validates
		// input, so the dialog stays open while the message view shows an error.
		Button btnAdd = (Button) content.findViewById(R.id.pl_add_btn_ok);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = ((EditText) content.findViewById(R.id.pl_add_name)).getText().toString();
				String descr = ((EditText) content.findViewById(R.id.pl_add_desc)).getText().toString();
				TextView tvMessage = (TextView) content.findViewById(R.id.pl_add_error_msg);
				// The title is checked before the description, so with both empty only the
				// title-required message appears.
				if (TextUtils.isEmpty(name)) {
					tvMessage.setText(R.string.msg_playlist_title_required);
					tvMessage.setVisibility(View.VISIBLE);
				} else if (TextUtils.isEmpty(descr)) {
					tvMessage.setText(R.string.msg_playlist_desc_required);
					tvMessage.setVisibility(View.VISIBLE);
				} else {
					ContentValues cv = new ContentValues();
					cv.put("TITLE", name);
					cv.put("DESCRIPTION", descr);
					try {
						// Any exception from the insert is shown as the already-exists message,
						// and the dialog stays open for another try.
						getContentResolver().insert(PlayListDB.CONTENT_URI, cv);
						// Requery pulls in the new row, then edit mode is cleared and the dialog
						// closed; all of these are skipped if the insert throws.
						mCursor.requery();
						mAdapter.changeCursor(mCursor);
						toggleEdit(false);
						dAddPlaylist.dismiss();
					}catch (Exception e){
						Logger.w(this.getClass(),"Playlist with same title alredy exists");
						tvMessage.setText(R.string.msg_playlistAlreadyExists);
						tvMessage.setVisibility(View.VISIBLE);
					}
				}

			}
		});
		dAddPlaylist = ab.create();
		dAddPlaylist.show();
	}

	public void doEdit(View target) {
		toggleEdit(!isEditMode);
	}

	private void toggleEdit(boolean isEditMode) {
		Logger.d(this.getClass(),"doEdit");
		this.isEditMode = isEditMode;
		int visibility = View.GONE;
		if (isEditMode) {
			visibility = View.VISIBLE;
			btnEdit.setText(R.string.done);
			// Sets this activity's onClick on the delete checkbox of each row attached to the
			// ListView at this moment.
			for (int i = 0; i < getListView().getChildCount(); i++) {
				View v = getListView().getChildAt(i).findViewById(R.id.li_playlist_cb_delete);
				v.setOnClickListener(this);
			}

		} else {
			btnEdit.setText(R.string.edit);
		}
		// The add panel and each attached row's checkbox share one visibility: VISIBLE in edit
		// mode, GONE otherwise.
		findViewById(R.id.panel_actions).setVisibility(visibility);
		for (int i = 0; i < getListView().getChildCount(); i++) {
			View cv = getListView().getChildAt(i);
			cv.findViewById(R.id.li_playlist_cb_delete).setVisibility(visibility);
		}

	}

	public void doDelete(final Long id) {
		AlertDialog.Builder ab = new AlertDialog.Builder(getTabContext());
		ab.setIcon(R.drawable.alert_dialog_icon).setTitle(getResources().getText(R.string.confirmationDelete));
		ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					int result = DBManger.getInstance().deletePlaylistById(id);
					// Exactly one deleted row counts as success; 0 or more raises AppException,
					// which the catch below turns into an error dialog.
					if(result != 1){
						throw new AppException(R.string.unknownError, getString(R.string.unknownError));
					}
					// Requery makes the managed cursor, and so the list, drop the deleted row.
					mCursor.requery();
				}catch (Exception e) {
					Logger.e(this.getClass(),e);
					DialogUtils.showErrorMessage(TabPlaylistActivity.this, "Can't to delete record");
				}
				// Closes the confirmation whether the delete worked or failed.
				dialog.dismiss();
			}
		});
		ab.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		ab.show();

	}

	public void doDelete(View view) {
		Logger.i(this.getClass(),"doDelete");
		// The tag is the playlist row id set by the view binder; a tag that is not a Long throws
		// ClassCastException here.
		Long id = (Long) view.getTag();
		doDelete(id);
	}

	/**
	 * Left empty; the sort button is hidden in initGUI.
	 */
	public void onSortOrder(View target) {
	}

	public void onFinish(View target) {
	}

	/**
	 * Called when a view has been clicked.
	 *
	 * @param v The view that was clicked.
	 */
	public void onClick(View v) {
		// Only the delete checkbox id is handled; clicks from any other view do nothing.
		switch (v.getId()) {
			case R.id.li_playlist_cb_delete:
				doDelete(v);
				break;
		}
	}
}
