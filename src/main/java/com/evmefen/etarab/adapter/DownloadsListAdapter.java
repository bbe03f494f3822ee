/*
 * Shows the downloads held by CachingEngine, one cached row per position, and wires each row to
 * its item's task through a DownloadHandler. When a task reports completion, the handler calls
 * notifyDataSetChanged. That call reloads the list from the engine, drops all cached rows so they
 * are rebuilt and rebound, and sorts them by id.
 */
package com.evmefen.etarab.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evmefen.etarab.R;
import com.evmefen.etarab.core.CachingEngine;
import com.evmefen.etarab.model.DownloadableItem;
import com.evmefen.etarab.util.Logger;

import java.util.Comparator;

public class DownloadsListAdapter extends GenericListAdapter<DownloadableItem> {

	public DownloadsListAdapter(Context context) {
		super(context, null, CachingEngine.getInstance().getDownloads());
		viewBinder = new DownloadViewBinder();

	}

	@Override
	public void notifyDataSetChanged() {
		getItems().clear();
		getItems().addAll(CachingEngine.getInstance().getDownloads());
		cachedViews.clear(); // remove all views, we need to rebind them.
		// sort calls BaseAdapter's notifyDataSetChanged, not this override, so there is no
		// recursion; observers are then notified once more by the next line.
		sort(new Comparator<DownloadableItem>() {
			public int compare(DownloadableItem object1, DownloadableItem object2) {
				// Ascending by id; for example, ids 7, 3, 5 become 3, 5, 7, so row order does not
				// depend on the engine's order.
				return object1.getId().compareTo(object2.getId());
			}
		});
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Logger.d(DownloadsListAdapter.this.getClass(), "getView position" + position);
		View itemView = cachedViews.get(position);
		if (itemView == null) {
			Logger.d(DownloadsListAdapter.this.getClass(), "create view  position" + position);
			itemView = inflater.inflate(viewBinder.getViewLayoutId(), null);
			cachedViews.put(position, itemView);
		}
		viewBinder.bindView(itemView, getItem(position));
		return itemView;
	}

	private class DownloadViewBinder implements ViewBinder<DownloadableItem> {

		public int getViewLayoutId() {

			return R.layout.list_item_download;
		}

		public void bindView(View view, DownloadableItem item) {
			// A new handler is made on every bind and set on the task, so the latest bind decides
			// which view the task updates.
			DownloadHandler handler = new DownloadHandler(item.getId(), view) {
				@Override
				protected void onComplete() {

					notifyDataSetChanged();
				}
			};
			// The row view is tagged with the download id.
			view.setTag(item.getId());
			item.getTask().setHandler(handler);
		}

	}

}
