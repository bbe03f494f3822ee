/*
 * Fills rows of the paged featured list, where each item is an album or a song, and requests its
 * pages from the Cloud singleton. getView inflates song_item only for a new row, fixes the row's
 * action bar to one set of five actions and attaches its listeners once, keeps the child views in
 * a ViewHolder stored as the row's tag, and rebinds the fields on every call. An action chosen on
 * any row goes through performAction, which works on the base class's active item and branches on
 * its type to reach either the album or the song.
 */
package com.evmefen.etarab.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmefen.etarab.AddToPlaylistUtils;
import com.evmefen.etarab.Download;
import com.evmefen.etarab.PlayUtils;
import com.evmefen.etarab.R;
import com.evmefen.etarab.ShareUtils;
import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.entities.Action;
import com.evmefen.etarab.entities.FeaturedItem;
import com.evmefen.etarab.entities.ItemType;
import com.evmefen.etarab.entities.ShareableItem;
import com.evmefen.etarab.fragments.AlbumFragment;
import com.evmefen.etarab.fragments.ArtistFragment;
import com.evmefen.etarab.fragments.EtarabFragment;
import com.evmefen.etarab.fragments.SongFragment;
import com.evmefen.etarab.views.ActionBar;
import com.evmefen.etarab.views.SmallStarsRatingBar;

import java.util.EnumSet;
import java.util.Set;

public class FeaturedItemsAdapter extends PageListAdapter<FeaturedItem> {

    /**
     * The actions every row offers. They are set once per row at inflation, so they stay the same
     * for every item the row later shows.
     */
    private static final Set<Action> ACTIONS = EnumSet.of(
            Action.DOWNLOAD,
            Action.INFO,
            Action.ADD_TO_PLAYLIST,
            Action.SHOW_ARTIST,
            Action.SHARE_TO_SOCIAL
    );

    private static class ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView artist;
        public TextView releasedDate;
        public TextView time;
        public SmallStarsRatingBar rating;
        public ImageButton previewButton;

        public ActionBar actionBar;
    }

    public FeaturedItemsAdapter(Context context) {
        super(context, RequestType.GET_FEATURED_ITEMS);

    }

    @Override
    public View getView(FeaturedItem item, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null) {
            convertView = getInflater().inflate(R.layout.song_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView)convertView.findViewById(R.id.icon);
            holder.name = (TextView)convertView.findViewById(R.id.name);
            holder.artist = (TextView)convertView.findViewById(R.id.artist_album);
            holder.time = (TextView)convertView.findViewById(R.id.time);
            holder.rating = (SmallStarsRatingBar)convertView.findViewById(R.id.rating_bar);
            holder.releasedDate = (TextView)convertView.findViewById(R.id.released_date);
            holder.actionBar = (ActionBar)convertView.findViewById(R.id.action_bar);
            holder.actionBar.showOnlyActions(ACTIONS);
            holder.actionBar.setListener(new ActionBar.Listener() {
                @Override
                public void onAction(Action action) {
                    // performAction reads getActiveItem() in every branch, so this check keeps it
                    // from running while no item is active.
                    if(getActiveItem() != null) {
                        performAction(action);
                    }
                }
            });
            holder.previewButton = (ImageButton)convertView.findViewById(R.id.preview);
            holder.previewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is read from the button's tag at click time, because this listener
                    // outlives any single binding of the row. getView sets that tag on each bind.
                    PlayUtils.INSTANCE.startPreview((FeaturedItem) v.getTag());
                }
            });
            holder.icon.setOnClickListener(getIconClickListener());
            // The keyed tag lets the listener from getIconClickListener reach this row's action
            // bar from the clicked icon.
            holder.icon.setTag(R.id.action_bar, holder.actionBar);
            convertView.findViewById(R.id.list_view_item).setOnClickListener(getItemClickListener());

            convertView.setTag(holder);
        } else  {
            holder = (ViewHolder)convertView.getTag();
        }


        holder.name.setText(item.getName());
        holder.artist.setText(item.getArtist().getName());
        holder.rating.setRating(item.getRating());
        holder.time.setText(item.getTime());
        holder.releasedDate.setText(item.getReleasedDate());
        // Clearing the drawable before downloadImage keeps a recycled row from showing the
        // previous item's image. Tablets get the medium icon and other devices the small one.
        holder.icon.setImageDrawable(null);
        holder.previewButton.setTag(item);
        downloadImage(UserApplication.getInstance().isTablet()
                ? item.getMediumIcon() : item.getSmallIcon(), holder.icon);

        setupActionBar(holder.actionBar, item);

        return convertView;
    }

    @Override
    protected void requestPage(int page) {
        Cloud.INSTANCE.getFeaturedItems(page);
    }

    @Override
    public void clearCache() {
        // The featured cache is cleared by request type alone, with no filter.
        Cloud.INSTANCE.clearCache(RequestType.GET_FEATURED_ITEMS);
    }

    private void performAction(Action action) {
        // Actions other than these five do nothing. With INFO, an album item opens AlbumFragment
        // for its album id under the album title, and a song item opens SongFragment for its song
        // id under the song title.
        if(action == Action.SHOW_ARTIST) {
            ArtistFragment fragment = ArtistFragment.create(getActiveItem().getArtist().getId());
            UserApplication.getInstance().showFragment(fragment, R.string.artist, true);
        } else if(action == Action.INFO) {
            EtarabFragment fragment;
            if(getActiveItem().getType() == ItemType.ALBUM) {
                fragment = AlbumFragment.create(getActiveItem().getAlbumId());
            } else {
                fragment = SongFragment.create(getActiveItem().getSongId());
            }
            int title = getActiveItem().getType() == ItemType.ALBUM ? R.string.album : R.string.song;
            UserApplication.getInstance().showFragment(fragment, title, true);
        } else if(action == Action.DOWNLOAD) {
            Download.INSTANCE.showAskDownloadDialog(getActiveItem());
        } else if(action == Action.ADD_TO_PLAYLIST) {
            // An album item adds its album, as INFO opens it; any other item adds its song.
            if(getActiveItem().getType() == ItemType.ALBUM) {
                AddToPlaylistUtils.INSTANCE.addItemToLocalOrCloud(ItemType.ALBUM, getActiveItem().getAlbumId());
            } else {
                AddToPlaylistUtils.INSTANCE.addItemToLocalOrCloud(
                        ItemType.SONG, getActiveItem().getSongId());
            }
        } else if(action == Action.SHARE_TO_SOCIAL) {
            ShareUtils.INSTANCE.share(new ShareableItem(getActiveItem()));
        }
    }
}
