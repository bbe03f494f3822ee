/*
 * Shows one artist's details, loaded by id through `Cloud`. `onStart` subscribes
 * `getArtistHandler` and requests the artist info. The handler's first message builds the screen
 * in `showInfo`, and later messages (for example after a language change) go through `reloadInfo`,
 * which refreshes what already exists. `showInfo` also subscribes `getIconHandler` and requests
 * the artist's icon image. `onStop` unsubscribes both handlers and stops any adapters `showInfo`
 * created. The `ALL_SONGS` action opens a `SortDialog` whose choice sets `sortType` and opens
 * `AllSongsFragment` with that constant's sort key.
 */
package com.evmefen.etarab.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmefen.etarab.EmptyClickListener;
import com.evmefen.etarab.R;
import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.Utils;
import com.evmefen.etarab.adapters.AlbumsAdapter;
import com.evmefen.etarab.adapters.SongsAdapter;
import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.entities.Action;
import com.evmefen.etarab.entities.Artist;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.views.ActionBar;
import com.evmefen.etarab.views.ExpandedListView;
import com.evmefen.etarab.views.SmallStarsRatingBar;

import java.util.Comparator;

public class ArtistFragment extends EtarabFragment {

    /**
     * Arguments key under which `create` stores the artist id and `onCreate` reads it back.
     */
    private static final String ID = "ID";

    private String artistId;
    /**
     * Null until the first info message arrives; whether it is null decides between `showInfo` and
     * `reloadInfo`, and whether `onStart` requests the info again.
     */
    private Artist artist;
    private Handler getArtistHandler;
    private Handler getIconHandler;
    private SmallStarsRatingBar ratingBar;
    private ImageView iconView;
    private ActionBar actionBar;
    /**
     * Null until a choice in `SortDialog` sets it; `showAllSongs` dereferences it, so it must be
     * set before that call.
     */
    private Sort sortType;

    private AlbumsAdapter albumsAdapter;
    private SongsAdapter singlesAdapter;
    private SongsAdapter mixedAdapter;

    /**
     * The id travels in the arguments bundle rather than a field, so the framework keeps it when
     * it recreates the fragment.
     */
    public static ArtistFragment create(String artistId) {
        Bundle args = new Bundle();
        args.putString(ID, artistId);

        ArtistFragment fragment = new ArtistFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public boolean requiresInternet() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.artist_screen, container, false);
        root.setOnClickListener(new EmptyClickListener());

        actionBar = (ActionBar) root.findViewById(R.id.action_bar);
        actionBar.setListener(new ActionBar.Listener() {
            @Override
            public void onAction(Action action) {
                // `ALL_SONGS` is appended to the artist's actions by `showInfo`. The dialog gets
                // this fragment as its target so its selection can reach `sortType`; every other
                // action goes to the default handling with the current artist.
                if (action == Action.ALL_SONGS) {
                    SortDialog dialog = new SortDialog();
                    dialog.setTargetFragment(ArtistFragment.this, 0);
                    dialog.show(getFragmentManager(), "artstSort");
                } else {
                    Utils.performDefaultAction(action, artist);
                }
            }
        });

        ratingBar = (SmallStarsRatingBar) root.findViewById(R.id.rating_bar);
        iconView = (ImageView) root.findViewById(R.id.icon);
        // Tapping the artist icon shows or hides the action bar.
        root.findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionBar.toggle();
            }
        });

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        artistId = getArguments().getString(ID);

        getArtistHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The flag is computed before `artist` is overwritten: a non-null old value means
                // the screen is already built, so only captions and existing lists are refreshed.
                boolean reload = (artist != null);
                artist = (Artist) msg.obj;
                if (!reload) {
                    showInfo();
                } else {
                    reloadInfo();
                }
            }
        };

        getIconHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String url = msg.getData().getString("url");
                // Only a bitmap whose URL equals the current artist's icon is shown, so an image
                // downloaded for another URL never replaces it.
                if (url.equals(artist.getIcon())) {
                    iconView.setImageBitmap((Bitmap) msg.obj);
                }
            }
        };

    }

    @Override
    public void onStart() {
        super.onStart();

        // The handler is registered before the request is sent, so it is in place when the reply
        // arrives. With a cached artist (the fragment was stopped and restarted), the screen is
        // rebuilt from memory without a new request.
        Cloud.INSTANCE.subscribe(RequestType.GET_ARTIST_INFO, getArtistHandler);

        if (artist == null) {
            Cloud.INSTANCE.getArtistInfo(artistId);
        } else {
            showInfo();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // `getIconHandler` is subscribed in `showInfo`, not `onStart`, but both are dropped here.
        Cloud.INSTANCE.unsubscribe(getArtistHandler);
        Cloud.INSTANCE.unsubscribe(getIconHandler);

        if (singlesAdapter != null) {
            singlesAdapter.onStop();
        }

        if (albumsAdapter != null) {
            albumsAdapter.onStop();
        }

        if (mixedAdapter != null) {
            mixedAdapter.onStop();
        }
    }

    @Override
    public void onLanguageChange() {
        // The reply reaches `getArtistHandler` while `artist` is already set, so it takes the
        // `reloadInfo` path.
        Cloud.INSTANCE.getArtistInfo(artistId);
    }

    /**
     * Only adapters that `showInfo` created are updated. A section that was empty on first load
     * has no adapter and stays hidden even if the new data contains items.
     */
    private void reloadInfo() {
        setupCaptions();

        if (albumsAdapter != null) {
            albumsAdapter.setItems(artist.getAlbums());
            ((ExpandedListView) getView()
                    .findViewById(R.id.albums)).fillWithAdapter(albumsAdapter);
        }

        if (singlesAdapter != null) {
            singlesAdapter.setItems(artist.getSingles());
            ((ExpandedListView) getView()
                    .findViewById(R.id.singles)).fillWithAdapter(singlesAdapter);
        }

        if (mixedAdapter != null) {
            mixedAdapter.setItems(artist.getMixedCDs());
            ((ExpandedListView) getView()
                    .findViewById(R.id.mixed)).fillWithAdapter(mixedAdapter);
        }

        ratingBar.reloadText();
    }

    private void showInfo() {
        // The view may not exist yet when the info message arrives, and `artist` is null before
        // the first reply; in either case nothing is drawn.
        if ((getView() != null) && (artist != null)) {
            artist.getActions().add(Action.ALL_SONGS);
            getView().findViewById(R.id.loading_progress).setVisibility(View.GONE);
            actionBar.showOnlyActions(artist.getActions());

            // The icon reply arrives in `getIconHandler`, which filters it by URL.
            Cloud.INSTANCE.subscribe(RequestType.DOWNLOAD_IMAGE, getIconHandler);
            Cloud.INSTANCE.downloadImage(artist.getIcon());

            ratingBar.setNumberOfRatings(artist.getNumberOfRatings());
            ratingBar.setRating(artist.getRating());
            ratingBar.setVisibility(View.VISIBLE);

            // Each section's header and list are shown only when that collection is non-empty. Its
            // adapter is started here and stopped in `onStop`.
            if (!artist.getAlbums().isEmpty()) {
                albumsAdapter = new AlbumsAdapter(getActivity(), artist.getAlbums());
                albumsAdapter.onStart();

                getView().findViewById(R.id.albums_header).setVisibility(View.VISIBLE);
                ((ExpandedListView) getView()
                        .findViewById(R.id.albums)).fillWithAdapter(albumsAdapter);
            }

            if (!artist.getSingles().isEmpty()) {
                singlesAdapter = new SongsAdapter(getActivity(), artist.getSingles());
                singlesAdapter.onStart();

                getView().findViewById(R.id.singles_header).setVisibility(View.VISIBLE);
                ((ExpandedListView) getView()
                        .findViewById(R.id.singles)).fillWithAdapter(singlesAdapter);
            }

            if (!artist.getMixedCDs().isEmpty()) {
                mixedAdapter = new SongsAdapter(getActivity(), artist.getMixedCDs());
                mixedAdapter.onStart();

                getView().findViewById(R.id.mixed_header).setVisibility(View.VISIBLE);
                ((ExpandedListView) getView()
                        .findViewById(R.id.mixed)).fillWithAdapter(mixedAdapter);
            }

            setupCaptions();
        }
    }

    /**
     * Headers are set from string resources here rather than left to the layout, so a
     * language-change reload re-applies them in the new language.
     */
    private void setupCaptions() {
        String numberOfAlbums = Utils.formatStringWithColon(R.string.albums,
                artist.getNumberOfAlbums());
        getTextView(R.id.number_of_albums).setText(numberOfAlbums);

        String numberOfSongs = Utils.formatStringWithColon(R.string.songs,
                artist.getNumberOfSongs());
        getTextView(R.id.number_of_songs).setText(numberOfSongs);

        getTextView(R.id.name).setText(artist.getName());
        getTextView(R.id.albums_header).setText(R.string.albums);
        getTextView(R.id.singles_header).setText(R.string.singles);
        getTextView(R.id.mixed_header).setText(R.string.tracks_in_mixed_cds);
    }

    private TextView getTextView(int id) {
        return (TextView) getView().findViewById(id);
    }

    public void showAllSongs() {
        // Passes the artist id and the chosen constant's key, for example "rdate" for `BY_DATE`.
        EtarabFragment fragment = AllSongsFragment.create(artist.getId(), sortType.getSort());
        UserApplication.getInstance().showFragment(fragment, R.string.all_songs, true);
    }

    /**
     * Each constant pairs a string resource, used as the dialog button label, with the key string
     * passed to `AllSongsFragment`.
     */
    public enum Sort implements Comparator<Song> {

        BY_TITLE(R.string.by_title, "title"), BY_DATE(R.string.by_release_date, "rdate"),
        BY_PLAY(R.string.by_play, "rplayed"), BY_HEARD(R.string.by_heard, "mheard"),
        BY_RATE(R.string.by_rate, "trated"), BY_HOT(R.string.by_hot, "tdownloads"),
        BY_DOWNLOADED(R.string.by_downloaded, "rdownloads");

        private int title;
        private String sort;

        private Sort(int title, String sort) {
            this.title = title;
            this.sort = sort;
        }

        public String getSort() {
            return sort;
        }

        public int getTitle() {
            return title;
        }

        @Override
        public int compare(Song lhs, Song rhs) {
            return 0;
        }
    }

    /**
     * The artist's fragment is the dialog's target, so a selection writes its sortType and opens
     * the song list from there, also after the activity is recreated.
     */
    public static class SortDialog extends DialogFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // One button is built per `Sort` constant, in declaration order, each tagged with its
            // constant so a single shared listener can tell them apart.
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.sort_dialog, container, false);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // `setMargins` takes pixels, so each button gets 10 px above and below whatever the
            // screen density.
            params.setMargins(0, 10, 0, 10);

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSortSelect((Sort) v.getTag());
                }
            };

            for (Sort sort : Sort.values()) {
                Button button = (Button) inflater.inflate(R.layout.sort_button, container, false);
                button.setText(sort.getTitle());
                button.setTag(sort);
                button.setOnClickListener(clickListener);

                layout.addView(button, params);
            }

            return layout;
        }

        private void onSortSelect(Sort sort) {
            // `sortType` must be written before `showAllSongs`, which reads it; the dialog is
            // dismissed only after the song list has been requested.
            ArtistFragment fragment = (ArtistFragment) getTargetFragment();
            fragment.sortType = sort;
            fragment.showAllSongs();

            getDialog().dismiss();
        }
    }
}
