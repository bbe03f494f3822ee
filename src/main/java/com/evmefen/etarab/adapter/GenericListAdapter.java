/*
 * Backs a list with a List and a ViewBinder, which supplies the row layout and fills a row from an
 * item. Rows are kept in cachedViews by position and reused instead of convertView, so each
 * position keeps its own view until a subclass clears the map. The binder runs on every getView.
 */
package com.evmefen.etarab.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evmefen.etarab.util.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericListAdapter<T> extends BaseAdapter {
	protected Map<Integer, View> cachedViews = new HashMap<Integer, View>();
	protected ViewBinder<T> viewBinder;
	protected LayoutInflater inflater;
	private List<T> items;

	public GenericListAdapter(Context context, ViewBinder<T> viewBinder, List<T> items) {

		inflater = LayoutInflater.from(context);
		this.viewBinder = viewBinder;
		this.items = items;
	}

	/**
	 * Sorts the backing list in place and notifies observers; cached views stay keyed by position,
	 * so each is rebound with the item now at that position.
	 */
	public void sort(Comparator<? super T> comparator) {
		Collections.sort(items, comparator);
		super.notifyDataSetChanged();
	}

	public final List<T> getItems() {
		return items;
	}

	public int getCount() {
		return items.size();
	}

	public T getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// Ids are positions, so they change when the list is sorted or reloaded.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Logger.d(this.getClass(), "getView position" + position);
		View itemView = cachedViews.get(position);
		if (itemView == null) {
			Logger.d(this.getClass(), "create view  position" + position);
			// Inflated without a parent, so layout params from the parent are not applied to the
			// row's root.
			itemView = inflater.inflate(viewBinder.getViewLayoutId(), null);
			cachedViews.put(position, itemView);
		}
		viewBinder.bindView(itemView, getItem(position));
		return itemView;
	}

}
