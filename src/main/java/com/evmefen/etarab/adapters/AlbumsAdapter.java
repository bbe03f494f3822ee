/*
 * Fills rows of a paged album list and asks the Cloud singleton for each page. Each of the first
 * three constructors fixes the request type and stores one source: a filter, search parameters or
 * the my-downloads flag. requestPage sends the page number to the Cloud call for whichever source
 * is set, while the list constructor fills the adapter from a copy of the given albums. getView
 * inflates album_item only for a new row, keeps its child views in a ViewHolder stored as the
 * row's tag, and rebinds every field on each call. setListener must run before rows are inflated,
 * because a row takes its action-bar listener only when it is created.
 */
package com.evmefen.etarab.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmefen.etarab.PlayUtils;
import com.evmefen.etarab.R;
import com.evmefen.etarab.SearchParams;
import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.Utils;
import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.entities.Action;
import com.evmefen.etarab.entities.Album;
import com.evmefen.etarab.entities.ItemType;
import com.evmefen.etarab.net.FilterType;
import com.evmefen.etarab.views.ActionBar;
import com.evmefen.etarab.views.SmallStarsRatingBar;

import java.util.ArrayList;
import java.util.List;

public class AlbumsAdapter extends PageListAdapter<Album> {

    private static class ViewHolder {
        public TextView name;
        public TextView artist;
        public TextView totalTime;
        public ImageView icon;
        public TextView releasedDate;
        public SmallStarsRatingBar ratingBar;
        public TextView downloadedFrom;
        public ImageButton previewButton;
        public ActionBar actionBar;
    }

    private FilterType type;
    private SearchParams search;
    private boolean isMyDownloads;

    /**
     * Read only while a row is being inflated, so rows made before setListener keep the default
     * listener.
     */
    private ActionBar.Listener listener;

    public AlbumsAdapter(Context context, FilterType type) {
        super(context, RequestType.GET_ALBUMS);
        this.type = type;
    }

    public AlbumsAdapter(Context context, SearchParams search) {
        super(context, RequestType.SEARCH_ALBUMS);
        this.search = search;
    }

    public AlbumsAdapter(Context context, boolean isMyDownloads) {
        super(context, RequestType.GET_MY_DOWNLOADS_ALBUMS);
        this.isMyDownloads = isMyDownloads;
    }

    /**
     * The albums are copied into a new ArrayList, so later changes to the caller's list do not
     * reach the adapter.
     */
    public AlbumsAdapter(Context context, List<Album> items) {
        super(context, new ArrayList<Album>(items));
    }

    public View getView(Album album, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            convertView = getInflater().inflate(R.layout.album_item, parent, false);

            holder = new ViewHolder();
            holder.name = (TextView)convertView.findViewById(R.id.name);
            holder.artist = (TextView)convertView.findViewById(R.id.artist);
            holder.totalTime = (TextView)convertView.findViewById(R.id.total_time);
            holder.icon = (ImageView)convertView.findViewById(R.id.icon);
            holder.ratingBar = (SmallStarsRatingBar)convertView.findViewById(R.id.rating_bar);
            holder.releasedDate = (TextView)convertView.findViewById(R.id.released_date);
            holder.downloadedFrom = (TextView)convertView.findViewById(R.id.downloaded_from);
            holder.previewButton = (ImageButton)convertView.findViewById(R.id.preview);
            holder.previewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlayUtils.INSTANCE.startPreview((Album) v.getTag());
                }
            });
            holder.actionBar = (ActionBar) convertView.findViewById(R.id.action_bar);
            // A listener given through setListener replaces the default. Otherwise an action runs
            // only while the base class reports an active item, and performAction hands that item
            // to Utils.performDefaultAction.
            if(listener != null) {
                holder.actionBar.setListener(listener);
            } else {
                holder.actionBar.setListener(new ActionBar.Listener() {
                    @Override
                    public void onAction(Action action) {
                        if(getActiveItem() != null) {
                            performAction(action);
                        }
                    }
                });
            }

            convertView.setTag(holder);

            convertView.findViewById(R.id.list_view_item).setOnClickListener(getItemClickListener());
            // Stores this row's action bar on the icon under a keyed tag, so the listener from
            // getIconClickListener can reach it from the clicked view.
            holder.icon.setTag(R.id.action_bar, holder.actionBar);
            holder.icon.setOnClickListener(getIconClickListener());
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.name.setText(album.getName());
        holder.artist.setText(album.getArtist().getName());
        holder.totalTime.setText(album.getTotalTime());
        holder.releasedDate.setText(album.getReleasedDate());
        // A missing rating hides the stars with INVISIBLE, which keeps their space in the layout.
        if(album.getRating() != null) {
            holder.ratingBar.setRating(album.getRating());
            holder.ratingBar.setVisibility(View.VISIBLE);
        } else {
            holder.ratingBar.setVisibility(View.INVISIBLE);
        }
        // The source line uses GONE instead, so a row without a download source gives up that
        // space.
        if(album.getDownloadedFrom() != null) {
            holder.downloadedFrom.setText(Utils.formatStringWithColon(R.string.from, album.getDownloadedFrom()));
            holder.downloadedFrom.setVisibility(View.VISIBLE);
        } else {
            holder.downloadedFrom.setVisibility(View.GONE);
        }

        // The row and the preview button are tagged on every bind, so a recycled row acts on the
        // album it now shows.
        convertView.findViewById(R.id.list_view_item).setTag(album);
        holder.previewButton.setTag(album);

        // The visible actions are set from this album on every bind, before the base class's
        // setupActionBar receives the bar and the album.
        holder.actionBar.showOnlyActions(album.getActions());
        setupActionBar(holder.actionBar, album);

        // Clearing the old drawable first means a recycled row shows no image, rather than the
        // previous album's, until downloadImage sets one. Tablets load the medium icon and other
        // devices the small one.
        holder.icon.setImageDrawable(null);
        downloadImage(UserApplication.getInstance().isTablet()
                ? album.getMediumIcon() : album.getSmallIcon(), holder.icon);

        return convertView;
    }

    public void setListener(ActionBar.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void requestPage(int page) {
        // The sources are checked in this order. An adapter built from a list, or with the flag
        // false, matches none of them and requests nothing.
        if(type != null) {
            Cloud.INSTANCE.getFilteredAlbums(type, page);
        } else if(search != null) {
            Cloud.INSTANCE.search(ItemType.ALBUM, search, page);
        } else if (isMyDownloads) {
            Cloud.INSTANCE.getMyDownloadsAlbums(page);
        }
    }

    @Override
    public void clearCache() {
        // Clearing is keyed by GET_ALBUMS plus the filter, so search, my-downloads and list
        // adapters throw IllegalArgumentException instead.
        if(type == null) {
            throw new IllegalArgumentException("Can clear cache only for adapters with FilterType.");
        }
        Cloud.INSTANCE.clearCache(RequestType.GET_ALBUMS, type);
    }

    private void performAction(Action action) {
        Utils.performDefaultAction(action, getActiveItem());
    }
}
