/*
 * Fills a playlist row when SimpleCursorAdapter asks for the view with id list_item_playlist. It
 * sets the title and description and puts the row id on the delete checkbox's tag, which
 * TabPlaylistActivity.doDelete(View) reads back as a Long.
 */
package com.evmefen.etarab.adapter;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.evmefen.etarab.R;

public class PlaylistViewBinder implements SimpleCursorAdapter.ViewBinder {

	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		boolean handled = false;

		if (R.id.list_item_playlist == view.getId()) {
			Long id = cursor.getLong(cursor.getColumnIndex("_id"));
			String title = cursor.getString(cursor.getColumnIndex("TITLE"));
			String desc = cursor.getString(cursor.getColumnIndex("DESCRIPTION"));

			((TextView) view.findViewById(R.id.li_playlist_title)).setText(title);
			((TextView) view.findViewById(R.id.li_playlist_description)).setText(desc);
			view.findViewById(R.id.li_playlist_cb_delete).setTag(id);

			handled = true;
		}
		// Returning false for any other view leaves SimpleCursorAdapter's default binding in
		// place.
		return handled;

	}

}
