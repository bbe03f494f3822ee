/*
 * Lists Activity classes as rows with a label and icon from list_item_more. getView reuses the
 * recycled row, then picks a string and drawable for FeedActivity, SettingsActivity or
 * AboutActivity. Any other class falls back to its simple name with no icon.
 */
package com.evmefen.etarab.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.activity.AboutActivity;
import com.evmefen.etarab.activity.FeedActivity;
import com.evmefen.etarab.activity.SettingsActivity;

import java.util.List;

public class ActivityListAdapter extends ArrayAdapter<Class<? extends Activity>> {

	private LayoutInflater inflater;

	public ActivityListAdapter(Context context, List<Class<? extends Activity>> list) {
		super(context, android.R.layout.test_list_item, list);
		inflater= LayoutInflater.from(getContext());
		// With notify-on-change on, add, remove and similar ArrayAdapter calls redraw the list
		// without an explicit notify.
		setNotifyOnChange(true);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_more, parent, false);
		}
		Class<? extends Activity> activityClass = getItem(position);
		if(activityClass != null) {
			String label = null;
			// -1 marks no icon; resource ids are positive, which the image > 0 test below relies
			// on.
			int image = -1;
			if(FeedActivity.class.equals(activityClass)) {
				label = convertView.getResources().getText(R.string.rss).toString();
				image = R.drawable.icon_coffee;
			}
			if(SettingsActivity.class.equals(activityClass)) {
				label = convertView.getResources().getText(R.string.preferences).toString();
				image = R.drawable.icon_gear;
			}

			if(AboutActivity.class.equals(activityClass)) {
				label = convertView.getResources().getText(R.string.about).toString();
				image = R.drawable.icon_tshirt;
			}

			// An unmapped class shows getSimpleName; for example, a class Foo shows Foo.
			if(TextUtils.isEmpty(label)) {
				((TextView) convertView.findViewById(R.id.li_more_label)).setText(activityClass.getSimpleName());
			} else {
				((TextView) convertView.findViewById(R.id.li_more_label)).setText(label);
			}

			// The icon is set or cleared on every call because convertView may still hold the
			// previous row's image.
			if(image > 0) {
				((ImageView)convertView.findViewById(R.id.li_more_icon)).setImageResource(image);
			} else {
				((ImageView)convertView.findViewById(R.id.li_more_icon)).setImageDrawable(null);
			}
		}
		return convertView;
	}
}
