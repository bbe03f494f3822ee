/*
 * Fills rows of a paged artist list, built from a filter, from search parameters or from a copy of
 * a given list, and requests pages from the Cloud singleton. getView inflates artist_item only for
 * a new row, keeps its child views in a ViewHolder stored as the row's tag, and rebinds name,
 * stats, actions and icon from the artist on every call. String resources are kept from the
 * context for the stats labels. Action-bar listeners are attached only at inflation, so
 * setListener affects only rows created after it.
 */
package com.evmefen.etarab.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.SearchParams;
import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.Utils;
import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.entities.Action;
import com.evmefen.etarab.entities.Artist;
import com.evmefen.etarab.entities.ItemType;
import com.evmefen.etarab.net.FilterType;
import com.evmefen.etarab.views.ActionBar;

import java.util.ArrayList;
import java.util.List;

public class ArtistsAdapter extends PageListAdapter<Artist> {

    private static class ViewHolder {
        public TextView name;
        public TextView stats;
        public ImageView icon;
        public ActionBar actionBar;
    }

    private FilterType filter;
    private SearchParams search;
    private ActionBar.Listener listener;

    /**
     * Taken from the context in every constructor; getView reads the albums and songs labels from
     * it.
     */
    private Resources resources;

    public ArtistsAdapter(Context context, FilterType filter) {
        super(context, RequestType.GET_ARTISTS);
        this.filter = filter;
        resources = context.getResources();
    }

    public ArtistsAdapter(Context context, SearchParams search) {
        super(context, RequestType.SEARCH_ARTISTS);
        this.search = search;
        resources = context.getResources();
    }

    public ArtistsAdapter(Context context, List<Artist> items) {
        super(context, new ArrayList<Artist>(items));
        resources = context.getResources();
    }

    public View getView(Artist artist, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            convertView = getInflater().inflate(R.layout.artist_item, parent, false);

            holder = new ViewHolder();
            holder.name = (TextView)convertView.findViewById(R.id.name);
            holder.stats = (TextView)convertView.findViewById(R.id.stats);
            holder.icon = (ImageView)convertView.findViewById(R.id.icon);

            holder.actionBar = (ActionBar)convertView.findViewById(R.id.action_bar);
            // A listener given through setListener wins. The default runs
            // Utils.performDefaultAction on the active item and does nothing while there is none.
            if(listener != null) {
                holder.actionBar.setListener(listener);
            } else {
                holder.actionBar.setListener(new ActionBar.Listener() {
                    @Override
                    public void onAction(Action action) {
                        if(getActiveItem() != null) {
                            Utils.performDefaultAction(action, getActiveItem());
                        }
                    }
                });
            }

            convertView.setTag(holder);

            convertView.findViewById(R.id.list_view_item).setOnClickListener(getItemClickListener());
            // The keyed tag lets the listener from getIconClickListener find this row's action bar
            // from the clicked icon.
            holder.icon.setTag(R.id.action_bar, holder.actionBar);
            holder.icon.setOnClickListener(getIconClickListener());
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Tagged on every bind, so a recycled row opens the artist it now shows.
        convertView.findViewById(R.id.list_view_item).setTag(artist);
        holder.name.setText(artist.getName());
        // Stats are written only when both counts are present, else cleared. For example, 3 albums
        // and 27 songs give "<albums label>: 3, <songs label>: 27".
        if(artist.getNumberOfAlbums() != null && artist.getNumberOfSongs() != null) {
            String stats = String.format("%s: %d, %s: %d",
                    resources.getString(R.string.albums), artist.getNumberOfAlbums(),
                    resources.getString(R.string.songs), artist.getNumberOfSongs());
            holder.stats.setText(stats);
        } else {
            holder.stats.setText("");
        }

        holder.actionBar.showOnlyActions(artist.getActions());
        setupActionBar(holder.actionBar, artist);

        // The icon is cleared before downloadImage, so a recycled row does not keep the previous
        // artist's picture; tablets get the medium icon.
        holder.icon.setImageDrawable(null);
        downloadImage(UserApplication.getInstance().isTablet()
                ? artist.getMediumIcon() : artist.getSmallIcon(), holder.icon);

        return convertView;
    }

    public void setListener(ActionBar.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void requestPage(int page) {
        // Any adapter without a filter requests artist search pages with the stored search
        // parameters.
        if(filter != null) {
            Cloud.INSTANCE.getFilteredArtists(filter, page);
        } else {
            Cloud.INSTANCE.search(ItemType.ARTIST, search, page);
        }
    }

    @Override
    public void clearCache() {
        // Only filter-backed adapters have a cache key here, GET_ARTISTS plus the filter; the
        // others throw IllegalArgumentException.
        if(filter == null) {
            throw new IllegalArgumentException("Can clear cache only for adapters with FilterType.");
        }
        Cloud.INSTANCE.clearCache(RequestType.GET_ARTISTS, filter);
    }
}
