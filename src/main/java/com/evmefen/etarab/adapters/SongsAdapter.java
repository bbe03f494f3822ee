/*
 * Backs a paged song list whose rows are filled from Song objects. Each constructor fixes one
 * mode, and requestPage uses that mode to choose which Cloud request fetches a page; static lists
 * are wrapped once and never request pages. getView inflates a row once, caches its child views in
 * a ViewHolder, and rebinds them for every song while reusing the listeners attached at inflation.
 * Rows read their song from view tags, so the preview, item and icon listeners always see the
 * currently bound song. Action-bar events go to the listener set with setActionListener, or else
 * to the default action for the active item.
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
import com.evmefen.etarab.entities.ItemType;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.net.FilterType;
import com.evmefen.etarab.views.ActionBar;
import com.evmefen.etarab.views.SmallStarsRatingBar;

import java.util.ArrayList;
import java.util.List;

public class SongsAdapter extends PageListAdapter<Song> {

  private FilterType filterType;
  private SearchParams search;
  private String artistId;
  private String sort;
  /**
   * Decides which Cloud call requestPage makes and whether clearCache is allowed.
   */
  private Type type;

  private boolean hideRatingAndDate;

  private ActionBar.Listener actionListener;

  private static enum Type {
    FILTER,
    SEARCH,
    MY_DOWNLOADS,
    ARTIST_SONGS,
    STATIC_ITEMS,
    ARTIST_SONG_BYSORT
  }

  public SongsAdapter(Context context, FilterType filterType) {
    super(context, RequestType.GET_SONGS);
    this.filterType = filterType;
    type = Type.FILTER;
  }

  public SongsAdapter(Context context, SearchParams search) {
    super(context, RequestType.SEARCH_SONGS);
    this.search = search;
    type = Type.SEARCH;
  }

  public SongsAdapter(Context context, boolean isMyDownloads) {
    super(context, RequestType.GET_MY_DOWNLOADS_SONGS);
    if (isMyDownloads) {
      type = Type.MY_DOWNLOADS;
    }
  }

  public SongsAdapter(Context context, String artistId) {
    super(context, RequestType.GET_ARTIST_SONGS);
    this.artistId = artistId;
    type = Type.ARTIST_SONGS;
  }

    public SongsAdapter(Context context,  String artistId, String sort) {
    super(context, RequestType.GET_ALL_ARTIST_SONGS_BYSORT);
    this.artistId = artistId;
    type = Type.ARTIST_SONG_BYSORT;
        this.sort = sort;
  }

  /**
   * The list is copied, so later changes to the caller's list do not reach the adapter;
   * requestPage throws for this mode.
   */
  public SongsAdapter(Context context, List<Song> items) {
    super(context, new ArrayList<Song>(items));
    type = Type.STATIC_ITEMS;
  }

  /**
   * Takes effect only on rows inflated after the call, because visibility is applied at inflation
   * and recycled rows keep it.
   */
  public void setHideRatingAndDate(boolean hideRatingAndDate) {
    this.hideRatingAndDate = hideRatingAndDate;
  }

  @Override
  public View getView(Song item, View view, ViewGroup parent) {
    final ViewHolder viewHolder;
    if (view == null) {
      view = getInflater().inflate(R.layout.song_item, parent, false);
      viewHolder = new ViewHolder();
      viewHolder.name = (TextView) view.findViewById(R.id.name);
      viewHolder.artistAlbum = (TextView) view.findViewById(R.id.artist_album);
      viewHolder.time = (TextView) view.findViewById(R.id.time);
      viewHolder.icon = (ImageView) view.findViewById(R.id.icon);

      viewHolder.ratingBar = (SmallStarsRatingBar) view.findViewById(R.id.rating_bar);
      viewHolder.downloadedFrom = (TextView) view.findViewById(R.id.downloaded_from);
      viewHolder.releasedDate = (TextView) view.findViewById(R.id.released_date);
      if (hideRatingAndDate) {
        // INVISIBLE keeps the space these views take, so rows keep the same layout.
        viewHolder.ratingBar.setVisibility(View.INVISIBLE);
        viewHolder.releasedDate.setVisibility(View.INVISIBLE);
      }

      viewHolder.previewButton = (ImageButton) view.findViewById(R.id.preview);
      viewHolder.previewButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The tag is reset on every bind, so this shared listener previews whichever song the
          // row currently shows.
          PlayUtils.INSTANCE.startPreview((Song) v.getTag());
        }
      });
      viewHolder.actionBar = (ActionBar) view.findViewById(R.id.action_bar);
      // The listener is fixed when the row is inflated, so setActionListener must come before rows
      // are created.
      if (actionListener != null) {
        viewHolder.actionBar.setListener(actionListener);
      } else {
        viewHolder.actionBar.setListener(new ActionBar.Listener() {
          @Override
          public void onAction(Action action) {
            performAction(action);
          }
        });
      }
      view.setTag(viewHolder);
      viewHolder.icon.setOnClickListener(getIconClickListener());
      // The icon click listener can reach this row's action bar through this tag key.
      viewHolder.icon.setTag(R.id.action_bar, viewHolder.actionBar);
      view.findViewById(R.id.list_view_item).setOnClickListener(getItemClickListener());
    } else {
      viewHolder = (ViewHolder) view.getTag();
    }
    viewHolder.name.setText(item.getName());
    String artistAlbum;
    // For a single only the artist is shown; otherwise album "A" by artist "B" gives "A - B".
    if (item.isSingle()) {
      artistAlbum = item.getArtist().getName();
    } else {
      artistAlbum =
          String.format("%s - %s", item.getAlbum().getName(), item.getArtist().getName());
    }

    if (item.getDownloadedFrom() != null) {
      viewHolder.downloadedFrom.setVisibility(View.VISIBLE);
      viewHolder.downloadedFrom
          .setText(Utils.formatStringWithColon(R.string.from, item.getDownloadedFrom()));
    } else {
      // GONE, unlike INVISIBLE above, gives the line's space back when there is no source.
      viewHolder.downloadedFrom.setVisibility(View.GONE);
    }

    viewHolder.artistAlbum.setText(artistAlbum);
    viewHolder.time.setText(item.getTime());
    viewHolder.ratingBar.setRating(item.getRating());
    viewHolder.releasedDate.setText(item.getReleasedDate());

    // The item click listener reads the bound song from this tag.
    view.findViewById(R.id.list_view_item).setTag(item);
    viewHolder.previewButton.setTag(item);
    viewHolder.actionBar.showOnlyActions(item.getActions());
    setupActionBar(viewHolder.actionBar, item);
    // Clears the recycled row's old picture so it does not show the previous song's icon while the
    // new one loads.
    viewHolder.icon.setImageDrawable(null);
    // Tablets get the medium icon, phones the small one.
    downloadImage(UserApplication.getInstance().isTablet() ? item.getMediumIcon() : item.getSmallIcon(),
        viewHolder.icon);
    return view;
  }

  @Override
  protected void requestPage(int pageNum) {
    switch (type) {
      case FILTER:
        Cloud.INSTANCE.getFilteredSongs(filterType, pageNum);
        break;
      case SEARCH:
        Cloud.INSTANCE.search(ItemType.SONG, search, pageNum);
        break;
      case MY_DOWNLOADS:
        Cloud.INSTANCE.getMyDownloadsSongs(pageNum);
        break;
      case ARTIST_SONGS:
        Cloud.INSTANCE.getArtistSongs(artistId, pageNum);
        break;
      case ARTIST_SONG_BYSORT:
        Cloud.INSTANCE.getAllArtistSongsByTracks(artistId, sort, pageNum);
        break;
      default:
        // Reached in STATIC_ITEMS mode, whose rows come only from the constructor's list.
        throw new IllegalArgumentException("Request page not supported for " + type);
    }
  }


    @Override
    protected void requestPageBySort(int pageNum, String newSort) {
        // Uses the stored artistId whatever the mode, with the caller's sort instead of the stored
        // one.
        Cloud.INSTANCE.getAllArtistSongsByTracks(artistId, newSort, pageNum);
    }


  @Override
  public void clearCache() {
    // Only FILTER mode sets filterType, which keys the cached song pages.
    if (type != Type.FILTER) {
      throw new IllegalArgumentException("Can clear cache only for adapters with FilterType.");
    }
    Cloud.INSTANCE.clearCache(RequestType.GET_SONGS, filterType);
  }

  public void setActionListener(ActionBar.Listener actionListener) {
    this.actionListener = actionListener;
  }

  private void performAction(Action action) {
    // Applies the action to the adapter's active item rather than to a song taken from the row.
    Utils.performDefaultAction(action, getActiveItem());
  }

  /**
   * Holds a row's child views in its tag so rebinding skips the findViewById lookups.
   */
  private static class ViewHolder {
    public ImageView icon;
    public TextView name;
    public TextView artistAlbum;
    public TextView time;
    public SmallStarsRatingBar ratingBar;
    public TextView releasedDate;
    public ImageButton previewButton;
    public TextView downloadedFrom;

    public ActionBar actionBar;
  }

}
