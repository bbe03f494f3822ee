/*
 * Builds the rows of the navigation menu from every MenuItem value, in declaration order. Each row
 * is either a header, which is a plain TextView, or an item with an icon, a title and a count
 * badge. getItemViewType and getViewTypeCount keep the two kinds in separate recycle pools, so a
 * recycled view always matches its kind. Before any row is built, the resources' configuration is
 * switched to the application's locale. Headers are disabled, so only items respond to clicks.
 */
package com.evmefen.etarab.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmefen.etarab.FacebookUtils;
import com.evmefen.etarab.MenuItem;
import com.evmefen.etarab.R;
import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.data.Cloud;

/**
 * Adapter for showing the navigation menu.
 */
public class MenuAdapter extends ArrayAdapter<MenuItem> {


    /**
     * View type ids returned by getItemViewType; they must stay between 0 and getViewTypeCount()
     * minus one.
     */
    private final static int HEADER = 0;
    private final static int ITEM = 1;

    public MenuAdapter(Context context) {
        // The layout resource of -1 goes unused because getView is overridden and inflates its own
        // layouts.
        super(context, -1, MenuItem.values());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Runs for every row, so a locale change made elsewhere takes effect the next time the
        // menu redraws.
        forceLocale();
        MenuItem item = getItem(position);
        if (item.isHeader()) {
            return getHeaderView(item, convertView, parent.getContext());
        } else {
            return getItemView(item, convertView, parent.getContext());
        }
    }

    @Override
    public int getItemViewType(int position) {
        MenuItem item = getItem(position);
        return item.isHeader() ? HEADER : ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Indexes the same values() array the adapter was built from, so it matches
        // getItem(position).
        MenuItem item = MenuItem.values()[position];
        return !item.isHeader();
    }

    /**
     * Gets menu item view.
     *
     * @param item        Menu item to get view for.
     * @param convertView Reusable view.
     * @param context     Context to inflate views with.
     * @return View for the menu item.
     */
    public View getItemView(MenuItem item, View convertView, Context context) {
        ViewHolder holder;
        // A fresh row is inflated once and its child views are cached in a ViewHolder tag.
        // Recycled rows reuse that tag, which holds because only ITEM rows are recycled into this
        // method.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.menu_item, null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.count = (TextView) convertView.findViewById(R.id.count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        changeViewTextColor(holder.text, item, context);
        // The else branch in changeViewText hides the badge, so a recycled row never shows a count
        // left over from the Follow row.
        changeViewText(holder.count, item);

        holder.text.setText(item.getTitle());
        holder.icon.setImageDrawable(item.getIconDrawable(context.getResources()));

        return convertView;
    }


    private void changeViewTextColor(TextView view, MenuItem item, Context context) {
        if (item.isDisplayYellow()) {
            view.setTextColor(context.getResources().getColorStateList(R.drawable.text_yellow_selector));
        } else {
            view.setTextColor(context.getResources().getColorStateList(R.drawable.text_selector));
        }
    }

    private void changeViewText(TextView view, MenuItem item) {
        // The badge appears only for Follow, and only when the user is logged in through Cloud or
        // Facebook. The number is the application's follow count.
        if (item == MenuItem.Follow && (Cloud.INSTANCE.isLoggedIn() || FacebookUtils.INSTANCE.isLoggedIn())) {
            view.setText(Integer.toString(UserApplication.getInstance().getArtistFollowCount()));
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }


    /**
     * Gets menu item header view
     *
     * @param item        Menu item to get view for.
     * @param convertView Reusable view.
     * @param context     Context to inflate views with.
     * @return View for the header.
     */
    public View getHeaderView(MenuItem item, View convertView, Context context) {
        TextView view;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (TextView) inflater.inflate(R.layout.menu_header, null);
        } else {
            // The cast holds because header rows recycle only into header slots, given their
            // separate view type.
            view = (TextView) convertView;
        }

        changeViewTextColor(view, item, context);

        view.setText(item.getTitle());
        return view;
    }

    private void forceLocale() {
        if (!getContext().getResources().getConfiguration().locale.equals(UserApplication.getInstance().getLocale())) {
            Configuration config = getContext().getResources().getConfiguration();
            // Changes the shared configuration in place and pushes it back, so later resource
            // lookups through this context use the application's locale. The equality check skips
            // the update when the locales already match.
            config.locale = UserApplication.getInstance().getLocale();
            getContext().getResources().updateConfiguration(config, getContext().getResources().getDisplayMetrics());
        }
    }

    private static class ViewHolder {
        public ImageView icon;
        public TextView count;
        public TextView text;
    }
}
