/*
 * Binds song rows from a cursor into the list_item_song layout, switching which fields show by a
 * view mode and a group mode. newView finds the target child views once and stores them in a
 * holder keyed by the row view, and bindView then fills each holder slot from the current cursor
 * row. Artwork, artist, album, title, cached date and the actions panel each get their own
 * handling. In edit or select mode, checkbox toggles add or remove the row's _id in a shared
 * selected-id set, which callers read through getCheckedIds. Changing the group mode re-runs the
 * cursor query so rows rebind.
 */
package com.evmefen.etarab.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.config.ETarabConfig;
import com.evmefen.etarab.core.Listener;
import com.evmefen.etarab.util.DrawableCache;
import com.evmefen.etarab.util.Logger;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

public class SongCursorAdapter extends ResourceCursorAdapter {

	/**
	 * Weak keys let a holder drop out once its row view is garbage collected; bindView looks up
	 * the entry that newView stored for the same view.
	 */
	private final WeakHashMap<View, View[]> mHolders = new WeakHashMap<View, View[]>();
	/**
	 * Looked up by View.OnClickListener.class when binding actions; the stored value is cast to
	 * that interface at bind time.
	 */
	private HashMap<Class, Listener> listeners = new HashMap<Class, Listener>();
	/**
	 * Holds _id values of checked rows; it outlives view recycling so each rebind can restore
	 * checkbox state.
	 */
	private final Set<Long> selectedIds = new HashSet<Long>();
	private final SelectionListener selectionListener = new SelectionListener();
	private ViewMode viewMode = ViewMode.NORMAL;
	private GroupMode groupMode = GroupMode.NONE;

	/**
	 * Constant with a number of the allowed view display mode
	 */
	public static enum ViewMode {
		EDIT_MODE, NORMAL, CACHED_VIEW_MODE, SELECT_MODE, DETAIL
	}

	/**
	 * Constant with a number of the allowed grouping of the element
	 */
	public static enum GroupMode {
		NONE, ARTIST, ALBUMN, SONG, DETAIL
	}

	protected int[] mFrom;
	protected int[] mTo;

	/**
	 * Column names matched by position with mTo; the sixth target, the actions panel, has no
	 * column and is bound by bindActionView instead.
	 */
	private String[] mOriginalFrom = { "TITLE", "ARTWORK_PATH",
			"ARTIST", "ALBUM", "DATE" };

	public SongCursorAdapter(Context context, Cursor c, ViewMode viewMode) {

		super(context, R.layout.list_item_song, c);
		this.viewMode = viewMode;

		// Index i here lines up with index i of mOriginalFrom and of each holder array.
		mTo = new int[] { R.id.li_song_title, R.id.li_song_artwork,
				R.id.li_song_artist, R.id.li_song_album, R.id.li_song_cached_date, R.id.li_song_actions };

		// Throws IllegalArgumentException if the cursor lacks any of these columns.
		findColumns(mOriginalFrom);

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Requires a view created by newView, since only newView puts holder entries into
		// mHolders.
		View[] holder = mHolders.get(view);
		final int count = mTo.length;
		final int[] from = mFrom;

		for (int i = 0; i < count; i++) {
			final View v = holder[i];
			if (v != null) {

				// set artwork
				if (v.getId() == R.id.li_song_artwork) {
					String artwork = cursor.getString(cursor
							.getColumnIndex("ARTWORK_PATH"));
					// A path that is empty or names a file that does not exist falls back to the
					// placeholder and logs the row's id and local path.
					if (TextUtils.isEmpty(artwork) || !(new File(artwork).exists())) {
						String id = cursor.getString(cursor
								.getColumnIndex("_id"));
						String localPath = cursor.getString(cursor
								.getColumnIndex("LOCAL_PATH"));
						Logger.w(
								getClass(),
								String.format("Artwork %s is not exists for id=%s and path=%s", artwork,
										id, localPath));
						((ImageView) v).setImageResource(R.drawable.no_icon);
					} else {
						// cache artwork
						Drawable artworkDrawable = DrawableCache.getInstance().getDrawable(artwork);
						// A null from the cache also falls back to the placeholder.
						if (artworkDrawable == null) {
							((ImageView) v).setImageResource(R.drawable.no_icon);
						} else {
							((ImageView) v).setImageDrawable(artworkDrawable);
						}
					}
					continue;
				}

				// show artist name
				if (v.getId() == R.id.li_song_artist) {
					// Hidden in ALBUMN, ARTIST and SONG groupings; shown only for NONE and DETAIL.
					if (groupMode.equals(GroupMode.ALBUMN)
							|| groupMode.equals(GroupMode.ARTIST)
							|| groupMode.equals(GroupMode.SONG)) {
						v.setVisibility(View.GONE);
					} else {
						v.setVisibility(View.VISIBLE);
						((TextView) v).setText(cursor.getString(cursor
								.getColumnIndex("ARTIST")));
					}
					continue;
				}

				// show album name
				if (v.getId() == R.id.li_song_album) {
					if (groupMode.equals(GroupMode.ALBUMN)
							|| groupMode.equals(GroupMode.ARTIST)
							|| groupMode.equals(GroupMode.SONG)) {
						v.setVisibility(View.GONE);
					} else {
						v.setVisibility(View.VISIBLE);
						((TextView) v).setText(cursor.getString(cursor
								.getColumnIndex("ALBUM")));
					}
					continue;
				}

				// set title name
				if (v.getId() == R.id.li_song_title) {
					String title = "";
					// Title follows the grouping: ARTIST rows show the artist, ALBUMN rows the
					// album, and SONG, NONE and DETAIL rows the song title.
					switch (groupMode) {
					case ARTIST:
						title = cursor.getString(cursor
								.getColumnIndex("ARTIST"));
						break;
					case ALBUMN:
						title = cursor.getString(cursor
								.getColumnIndex("ALBUM"));
						break;

					default:
						title = cursor.getString(cursor
								.getColumnIndex("TITLE"));
						break;
					}
					((TextView) v).setText(title);
					continue;
				}
				
				// show date where song in cache
				if(v.getId() == R.id.li_song_cached_date){
					TextView tv = (TextView)v;
					if(viewMode.equals(ViewMode.CACHED_VIEW_MODE)){
						// DATE is read as epoch milliseconds; the text becomes the cached label,
						// then the date in MM/dd/yy and the time in h:mmaa, each on its own line.
						Date date = new Date(cursor.getLong(cursor
								.getColumnIndex("DATE")));
						
						String time = DateFormat.format(ETarabConfig.getDateTimeFormat(), date).toString();
						String dateText = DateFormat.format(ETarabConfig.getDateFormat(), date).toString();
						tv.setText(String.format("%s:\n%s\n%s", 
								v.getResources().getText(R.string.cached),
								dateText,
								time));
						tv.setVisibility(View.VISIBLE);
					}else{
						tv.setVisibility(View.GONE);
					}
					continue;
				}

				if (v.getId() == R.id.li_song_actions) {
					bindActionView(v, cursor);
				} else {
					// Fallback for other targets; with the default arrays every slot is caught by
					// a branch above, and null text leaves the previous value in place.
					String text = cursor.getString(from[i]);
					if (text != null) {
						if (v instanceof TextView) {
							((TextView) v).setText(text);
						}
					}
				}
			}
		}
	}

	/**
	 * The details button and delete checkbox are tagged with the row _id so the shared click and
	 * check listeners can tell rows apart.
	 */
	private void bindActionView(View v, Cursor c) {
		Long id = c
				.getLong(c.getColumnIndex("_id"));

		CheckBox cb_delete = (CheckBox) v.findViewById(R.id.li_song_cb_delete);
		// Reset first because views are recycled; only the EDIT_MODE and SELECT_MODE path shows it
		// again.
		cb_delete.setVisibility(View.GONE);
		View detail = v.findViewById(R.id.li_song_details);
		detail.setTag(id);

		switch (viewMode) {
		// EDIT_MODE swaps in the delete checkbox image, then falls through to the SELECT_MODE
		// steps.
		case EDIT_MODE:
			cb_delete.setButtonDrawable(R.drawable.checkbox_delete);
		case SELECT_MODE:
			v.setVisibility(View.VISIBLE);
			v.findViewById(R.id.li_song_details).setVisibility(View.INVISIBLE);
			// The tag must change before setChecked: a recycled checkbox already carries the
			// listener, so setChecked reports to it and would otherwise add or remove the previous
			// row's id.
			cb_delete.setTag(id);
			cb_delete.setVisibility(View.VISIBLE);
			cb_delete.setOnCheckedChangeListener(selectionListener);
			// Restores the state from selectedIds; the callback this triggers only repeats that
			// state for the same id.
			cb_delete.setChecked(selectedIds.contains(id));
			break;
		case NORMAL:
			v.setVisibility(View.GONE);
			break;
		case CACHED_VIEW_MODE:
			v.findViewById(R.id.li_song_details).setVisibility(View.VISIBLE);
			break;
		case DETAIL:
			v.setVisibility(View.VISIBLE);
			cb_delete.setVisibility(View.GONE);
			v.findViewById(R.id.li_song_details).setVisibility(View.VISIBLE);
			break;

		default:
			break;

		}
		// Both controls share one click listener; with none registered, null is passed and clicks
		// go unhandled.
		v.findViewById(R.id.li_song_details).setOnClickListener(
				(View.OnClickListener) listeners.get(View.OnClickListener.class));
		cb_delete.setOnClickListener((View.OnClickListener) listeners
				.get(View.OnClickListener.class));
	}

	/**
	 * Takes effect on the next bind; unlike setGroupMode it does not refresh the cursor.
	 */
	public void setViewMode(ViewMode mode) {
		this.viewMode = mode;
	}

	public GroupMode getGroupMode() {
		return groupMode;
	}

	public void setGroupMode(GroupMode mode) {
		this.groupMode = mode;
		// requery re-runs the query, and the adapter's cursor observer makes the list rebind with
		// the new grouping.
		getCursor().requery();
	}

	/**
	 * Reads the column at the cursor's current position; throws IllegalArgumentException for an
	 * unknown name.
	 */
	public String getColumnByName(String columnName) {
		return getCursor().getString(
				getCursor().getColumnIndexOrThrow(columnName));
	}

	/**
	 * Resolves each name to its column index, reusing mFrom when the length matches; with no
	 * cursor mFrom becomes null.
	 */
	private void findColumns(String[] from) {
		if (getCursor() != null) {
			int count = from.length;
			if (mFrom == null || mFrom.length != count) {
				mFrom = new int[count];
			}
			for (int i = 0; i < count; i++) {
				mFrom[i] = getCursor().getColumnIndexOrThrow(from[i]);
			}
		} else {
			mFrom = null;
		}
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		// Column indexes may differ in the new cursor, so they are resolved again.
		findColumns(mOriginalFrom);
	}

	public void changeCursorAndColumns(Cursor c, String[] from, int[] to) {

		// from must match to index for index; mTo is read by newView, so holders built afterwards
		// use the new targets.
		mOriginalFrom = from;
		mTo = to;
		super.changeCursor(c);

		findColumns(mOriginalFrom);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = super.newView(context, cursor, parent);

		return generateViewHolder(view);
	}

	private View generateViewHolder(View v) {

		int[] to = mTo;

		final int count = to.length;
		final View[] holder = new View[count];
		for (int i = 0; i < count; i++) {
			holder[i] = v.findViewById(to[i]);
		}

		mHolders.put(v, holder);

		return v;
	}

	public void addListener(Class clazz, Listener listener) {
		listeners.put(clazz, listener);
	}

	/**
	 * Returns the live set, so later checkbox toggles show up in it and a caller clearing it also
	 * clears the selection.
	 */
	public Set<Long> getCheckedIds() {
		return selectedIds;
	}

	private class SelectionListener implements CompoundButton.OnCheckedChangeListener,
			Listener {

		@Override
		public void onCheckedChanged(CompoundButton v, boolean isChecked) {
			if (v instanceof CheckBox) {
				// Tags that are not a Long are ignored.
				if (v.getTag() instanceof Long) {
					Long id = (Long) v.getTag();
					if (isChecked) {
						selectedIds.add(id);
					} else {
						selectedIds.remove(id);
					}
				}
			}

		}

	}

}
