/*
 * Shows one album's details and track list, fetched by id through the shared Cloud instance. While
 * started, the fragment subscribes two handlers. One receives the album info and either builds the
 * whole screen or, once a song adapter exists, only refreshes its list and texts. The other
 * receives downloaded images and shows the one that matches the album icon. onStart requests the
 * album only when none is cached, and onStop unsubscribes both handlers and stops the adapter as
 * the counterpart of onStart.
 */
package com.evmefen.etarab.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.Utils;
import com.evmefen.etarab.adapters.SongsAdapter;
import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.entities.Action;
import com.evmefen.etarab.entities.Album;
import com.evmefen.etarab.views.ActionBar;
import com.evmefen.etarab.views.ExpandedListView;
import com.evmefen.etarab.views.SmallStarsRatingBar;

public class AlbumFragment extends EtarabFragment {

    /**
     * Bundle key under which create stores the album id that onCreate reads back.
     */
    private static final String ID = "ID";
    private String albumId;
    private Handler getAlbumHandler;
    private Handler getIconHandler;
    private Album album;
    private ActionBar actionBar;
    private SongsAdapter songsAdapter;

    /**
     * The id travels in the arguments Bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static AlbumFragment create(String id) {
        Bundle args = new Bundle();
        args.putString(AlbumFragment.ID, id);
        AlbumFragment albumFragment = new AlbumFragment();
        albumFragment.setArguments(args);
        return albumFragment;
    }

    @Override
    public boolean requiresInternet() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        albumId = getArguments().getString(AlbumFragment.ID);

        // A Handler built with no Looper binds to the current thread. onCreate runs on the main
        // thread, so handleMessage may touch views.
        getAlbumHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                album = (Album)msg.obj;
                // A null adapter means the screen has not been built yet, so the full build runs.
                // Later replies, such as the refetch after a language change, only refresh the
                // views that already exist.
                if (songsAdapter == null) {
                    showInfo();
                } else {
                    reloadInfo(); // will not download image
                }

            }
        };

        getIconHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                String url = data.getString("url");
                // The url in the message data is compared with this album's icon, so only its
                // image is shown. Images that arrive before the album is loaded are ignored.
                if (album != null && url.equals(album.getIcon())) {
                    Bitmap icon = (Bitmap)msg.obj;
                    ImageView imageView = (ImageView)getView().findViewById(R.id.icon);
                    imageView.setImageBitmap(icon);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.album_screen, container, false);
        actionBar = (ActionBar)root.findViewById(R.id.action_bar);
        actionBar.setListener(new ActionBar.Listener() {
            @Override
            public void onAction(Action action) {
                Utils.performDefaultAction(action, album);
            }
        });
        root.findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionBar.toggle();
            }
        });
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Cloud.INSTANCE.subscribe(RequestType.GET_ALBUM_INFO, getAlbumHandler);
        Cloud.INSTANCE.subscribe(RequestType.DOWNLOAD_IMAGE, getIconHandler);
        // A cached album from an earlier start is shown at once with no new request. Otherwise the
        // reply comes back through getAlbumHandler.
        if (album == null) {
            Cloud.INSTANCE.getAlbumInfo(albumId);
        } else {
            showInfo();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Cloud.INSTANCE.unsubscribe(getAlbumHandler);
        Cloud.INSTANCE.unsubscribe(getIconHandler);
        if (songsAdapter != null) {
            songsAdapter.onStop();
        }
    }

    @Override
    public void onLanguageChange() {
        // Refetches the album so its texts come back in the new language. Because the adapter
        // already exists by then, the reply only refreshes the screen.
        Cloud.INSTANCE.getAlbumInfo(albumId);
        actionBar.reloadText();
    }

    /**
     * Requires songsAdapter and the view to exist. It swaps the songs into the existing adapter,
     * refills the list, and rewrites the captions and ratings.
     */
    private void reloadInfo() {
        songsAdapter.setItems(album.getSongs());
        ((ExpandedListView)getView().findViewById(R.id.songs)).fillWithAdapter(songsAdapter);
        setupCaptions();
        setupRatingBars();
    }

    private void showInfo() {
        // Does nothing until both the album and the view are available.
        if (album != null && getView() != null) {
            getView().findViewById(R.id.loading_progress).setVisibility(View.GONE);
            // The icon arrives later through getIconHandler.
            Cloud.INSTANCE.downloadImage(album.getIcon());
            setupCaptions();
            setupRatingBars();
            getView().findViewById(R.id.tracks_header).setVisibility(View.VISIBLE);
            // A new adapter is made on each call and started here. onStop later stops it.
            songsAdapter = new SongsAdapter(getActivity(), album.getSongs());
            songsAdapter.onStart();
            ((ExpandedListView)getView().findViewById(R.id.songs)).fillWithAdapter(songsAdapter);
            // The action bar shows only the actions the album itself reports.
            actionBar.showOnlyActions(album.getActions());
        }
    }

    private void setupRatingBars() {
        SmallStarsRatingBar albumRating = (SmallStarsRatingBar) getView().findViewById(R.id.album_rating_bar);
        albumRating.setRating(album.getRating());
        albumRating.setNumberOfRatings(album.getNumberOfRatings());
        albumRating.setVisibility(View.VISIBLE);

        SmallStarsRatingBar artistRating = (SmallStarsRatingBar) getView().findViewById(R.id.artist_rating_bar);
        artistRating.setRating(album.getArtist().getRating());
        artistRating.setNumberOfRatings(album.getArtist().getNumberOfRatings());
        artistRating.setVisibility(View.VISIBLE);
    }

    private void setupCaptions() {
        getTextView(R.id.tracks_header).setText(R.string.tracks);
        getTextView(R.id.album).setText(album.getName());
        getTextView(R.id.artist).setText(album.getArtist().getName());
        getTextView(R.id.release_date_caption).setText(R.string.release_date);
        getTextView(R.id.release_date).setText(album.getReleasedDate());
        getTextView(R.id.album_caption).setText(R.string.album);
        getTextView(R.id.artist_caption).setText(R.string.artist);
        // The count shown is the size of the album's song list.
        String tracksNumber = Utils.formatStringWithColon(R.string.tracks, album.getSongs().size());
        getTextView(R.id.tracks_number).setText(tracksNumber);
    }

    private TextView getTextView(int id) {
        return (TextView)getView().findViewById(id);
    }
}
