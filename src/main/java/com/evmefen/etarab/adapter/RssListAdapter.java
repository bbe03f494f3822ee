/*
 * Shows RSS messages as rows of list_item_rss, each showing the message title in black.
 */
package com.evmefen.etarab.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.util.arabic.ArabicUtilities;
import com.evmefen.etarab.xml.Message;

import java.util.List;

public class RssListAdapter extends ArrayAdapter<Message> {

	private LayoutInflater inflater;

	public RssListAdapter(Context context, List<Message> messages) {
		super(context, R.layout.list_item_rss, messages);

		inflater = LayoutInflater.from(getContext());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message message = getItem(position);
		View view;
		if (convertView == null) {
			// Inflates only when no recycled row is given; otherwise the recycled row is reused.
			view = inflater.inflate(R.layout.list_item_rss, null, false);
		} else {
			view = convertView;
		}
		String title = message.getTitle();
		// Titles containing Arabic letters are reshaped with ArabicUtilities before display; other
		// titles are shown unchanged.
		if (ArabicUtilities.hasArabicLetters(title)) {
			title = ArabicUtilities.reshape(title);
		}
		((TextView) view.findViewById(R.id.li_rss_title)).setText(title);
		((TextView) view.findViewById(R.id.li_rss_title)).setTextColor(Color.BLACK);

		return view;

	}
}
