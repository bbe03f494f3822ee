/*
 * Shows every downloaded song in one list that the user can narrow with a search box, sort by one
 * of several orders and flip between ascending and descending. onStart must run first: it binds
 * the views, loads the downloaded songs once, restores the saved sort and builds the adapter, then
 * calls reloadData. reloadData filters that cached list, sorts a copy of it, attaches per-song
 * actions and refills the list view. Search submits, direction toggles, deletions and picks in
 * SortDialog all go back through reloadData. The sort choice and direction are kept in
 * Preferences, and the play-statistics comparators read from the SongDao handed to the chosen Sort
 * just before each sort.
 */
package com.evmefen.etarab.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evmefen.etarab.AddToPlaylistUtils;
import com.evmefen.etarab.PlayUtils;
import com.evmefen.etarab.Preferences;
import com.evmefen.etarab.R;
import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.Utils;
import com.evmefen.etarab.adapters.SongsAdapter;
import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.db.SongDao;
import com.evmefen.etarab.entities.Action;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.views.ActionBar;
import com.evmefen.etarab.views.ExpandedListView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

public class DownloadsAllSongsSubFragment extends DownloadsSubFragment {

    private static final String SORT_DIALOG = "SORT_DIALOG";

    private Context context;
    private SongsAdapter songsAdapter;
    private List<Song> allSongs;
    private ExpandedListView listView;
    private Sort sortType;
    private ToggleButton sortDirection;
    private SongDao songDao;
    private EditText search;

    @Override
    public void onStart(final Context context, View view, DatabaseHelper helper) {
        super.onStart(context, view, helper);
        this.context = context;
        // Views are bound before reloadData runs, because filterByUser and sortSongs read the
        // search field and the direction toggle.
        setupViews(view);

        this.context = context;
        // allSongs acts as a cache: of the shown methods, only deleteItem reloads it, so filtering
        // and re-sorting work on this list rather than re-reading downloads.
        allSongs = getDownloadedSongs();
        songDao = helper.getSongDao();
        // A stored id that matches no constant falls back to BY_TITLE inside getById.
        sortType = Sort.getById(Preferences.getSortType());

        // The adapter starts empty and gets its items from reloadData at the end of onStart.
        songsAdapter = new SongsAdapter(context, Collections.<Song>emptyList());
        songsAdapter.setActionListener(new ActionBar.Listener() {
            @Override
            public void onAction(final Action action) {
                // Actions arriving while no item is active are ignored, since every branch of
                // performAction uses the active item.
                if (songsAdapter.getActiveItem() != null) {
                    performAction(action);
                }
            }
        });
        songsAdapter.setHideRatingAndDate(true);

        songsAdapter.onStart();

        reloadData();
    }


    @Override
    public void reloadData() {
        // When the search is blank, filterByUser returns allSongs itself; sortSongs sorts a copy,
        // so the cached list's order is never changed.
        List<Song> songs = sortSongs(filterByUser(allSongs));
        for (Song song : songs) {
            // Actions are rebuilt on every reload, because setActions assigns a fresh set instead
            // of adding to the old one.
            setActions(song);
        }
        songsAdapter.setItems(songs);
        listView.fillWithAdapter(songsAdapter);
    }

    @Override
    public void playAllOnScreen() {
        // Plays exactly what is on screen, in the current filter and order.
        PlayUtils.INSTANCE.runPlayer(songsAdapter.getItems(), null);
    }

    @Override
    public void onStop() {
        songsAdapter.onStop();
    }

    @Override
    public void deleteItem(Object item) {
        deleteDownloadedSong((Song) item);
        // Downloads are re-read so the deleted song drops out of the cache before the list is
        // rebuilt.
        allSongs = getDownloadedSongs();
        reloadData();
    }

    @Override
    public void addItemToPlaylist(Object object) {
        AddToPlaylistUtils.INSTANCE.addDownloadedSongsToLocalPlaylist(Arrays.asList(((Song) object)));
    }

    private void setActions(Song song) {
        // SORT is offered as a per-song action and opens SortDialog through performAction;
        // SHOW_ALBUM is added below only for non-singles.
        song.setActions(EnumSet.of(Action.INFO, Action.DELETE, Action.ADD_TO_PLAYLIST, Action.SHOW_ARTIST, Action.SHARE_TO_SOCIAL, Action.SORT));
        if (!song.isSingle()) {
            song.getActions().add(Action.SHOW_ALBUM);
        }
    }


    /**
     * Each constant is its own Comparator; id is the value saved in Preferences and title is the
     * string resource shown on its dialog button. The date, play-count and rating orders compare
     * right against left, so their natural order is newest or largest first, and the direction
     * toggle reverses whichever comparator is chosen.
     */
    private enum Sort implements Comparator<Song> {
        BY_ARTIST(0, R.string.by_artist) {
            @Override
            public int compare(Song left, Song right) {
                return left.getArtist().getName().compareToIgnoreCase(right.getArtist().getName());
            }
        },

        BY_ALBUM(1, R.string.by_album) {
            @Override
            public int compare(Song left, Song right) {
                // Singles compare as an empty album name, which sorts before any non-empty album
                // name in natural order.
                return (left.isSingle() ? "" : left.getAlbum().getName()).compareToIgnoreCase(right.isSingle() ? "" : right.getAlbum().getName());
            }
        },

        BY_TITLE(2, R.string.by_title) {
            @Override
            public int compare(Song left, Song right) {
                return left.getName().compareToIgnoreCase(right.getName());
            }
        },

        BY_RELEASE_DATE(3, R.string.by_release_date) {
            @Override
            public int compare(Song left, Song right) {
                // Missing or unparseable dates become the epoch, so with this right-before-left
                // order those songs end up last.
                return parseReleaseDate(right.getReleasedDate()).compareTo(parseReleaseDate(left.getReleasedDate()));
            }
        },

        BY_DOWNLOAD_DATE(4, R.string.by_download_date) {
            @Override
            public int compare(Song left, Song right) {
                return right.getDownloadedOn().compareTo(left.getDownloadedOn());
            }
        },

        BY_RECENTLY_PLAYED(5, R.string.recently_played) {
            @Override
            public int compare(Song left, Song right) {
                // Each comparison makes two DAO lookups, so a sort of n songs costs on the order
                // of n log n lookup pairs.
                Date leftDate = getSongDao().getPlayInfo(left.getId()).getLastPlayed();
                Date rightDate = getSongDao().getPlayInfo(right.getId()).getLastPlayed();

                // Never-played songs sort after played ones, and two never-played songs compare
                // equal.
                if (leftDate == null) {
                    return rightDate == null ? 0 : 1;
                } else if (rightDate == null) {
                    return -1;
                } else {
                    return rightDate.compareTo(leftDate);
                }
            }
        },

        BY_MOST_HEARD(6, R.string.most_heard) {
            @Override
            public int compare(Song left, Song right) {
                int leftValue = getSongDao().getPlayInfo(left.getId()).getPlayCount();
                int rightValue = getSongDao().getPlayInfo(right.getId()).getPlayCount();
                // Subtraction yields descending order: with counts 3 (left) and 7 (right) the
                // result is 7 - 3 = 4 > 0, so the song with 7 plays comes first.
                return rightValue - leftValue;
            }
        },

        BY_TOP_RATED(7, R.string.top_rated) {
            @Override
            public int compare(Song left, Song right) {
                int leftValue = getSongDao().getPlayInfo(left.getId()).getRating();
                int rightValue = getSongDao().getPlayInfo(right.getId()).getRating();
                return rightValue - leftValue;
            }
        };


        /**
         * The pattern is month/day/two-digit year, and the single instance is shared by all
         * constants.
         */
        private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yy");
        /**
         * Per-constant state: sortSongs sets it right before sorting, and the three play-info
         * comparators call getSongDao, so they depend on that call coming first.
         */
        private SongDao songDao;
        private int title;
        private int id;

        Sort(int id, int title) {
            this.title = title;
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public int getTitle() {
            return title;
        }

        public void setSongDao(SongDao songDao) {
            this.songDao = songDao;
        }

        public SongDao getSongDao() {
            return songDao;
        }

        /**
         * Mapping null and unparseable strings to the epoch means the release-date comparator
         * always gets a Date to compare.
         */
        public Date parseReleaseDate(String date) {
            if (date == null) {
                return new Date(0);
            }

            try {
                return DATE_FORMAT.parse(date);
            } catch (ParseException e) {
                return new Date(0);
            }
        }

        /**
         * A linear scan over the eight constants; an id with no match returns BY_TITLE.
         */
        public static Sort getById(int id) {
            for (Sort one : values()) {
                if (one.getId() == id) {
                    return one;
                }
            }

            return BY_TITLE;
        }
    }

    private void setupViews(View view) {
        search = (EditText) view.findViewById(R.id.search);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action reruns the filter; typing alone does not
                // change the list.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH)) {
                    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    reloadData();
                    return true;
                }

                return false;
            }
        });

        sortDirection = (ToggleButton) view.findViewById(R.id.sort_direction);
        // A checked toggle means descending, while the preference stores "ascending", hence the
        // negation here and in the listener.
        sortDirection.setChecked(!Preferences.isSortAscending());
        sortDirection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isChecked has already changed by the time reloadData reads it, so the list is
                // rebuilt in the new direction.
                reloadData();
                Preferences.setSortAscending(!isChecked);
            }
        });

        listView = (ExpandedListView) view.findViewById(android.R.id.list);
    }

    private List<Song> sortSongs(List<Song> songs) {
        songs = new ArrayList<>(songs);
        Log.d("AllSongs", sortType + " " + sortDirection.isChecked());
        // Must happen before Collections.sort, because the play-info comparators read the DAO
        // through getSongDao.
        sortType.setSongDao(songDao);
        // Collections.sort is stable, so songs that compare equal keep their filtered order.
        Collections.sort(songs, sortDirection.isChecked() ? Collections.reverseOrder(sortType) : sortType);
        return songs;
    }

    private List<Song> filterByUser(List<Song> songs) {
        Locale locale = UserApplication.getInstance().getLocale();
        // Lower-casing both sides with the app locale makes the match case-insensitive; input of
        // only spaces trims to empty and returns the list unchanged.
        String substring = search.getText().toString().trim().toLowerCase(locale);

        if (substring.length() == 0) {
            return songs;
        }

        List<Song> filtered = new ArrayList<>();
        for (Song song : songs) {
            // A song passes if the query is a substring of its title, artist name or album name;
            // the album check is skipped when the song has no album.
            boolean ok = song.getName().toLowerCase(locale).contains(substring);
            ok |= song.getArtist().getName().toLowerCase(locale).contains(substring);
            if (song.getAlbum() != null) {
                ok |= song.getAlbum().getName().toLowerCase(locale).contains(substring);
            }
            if (ok) {
                filtered.add(song);
            }
        }

        return filtered;
    }

    private void performAction(Action action) {
        if (action == Action.DELETE) {
            showDeleteDialog(R.string.delete_song_question, songsAdapter.getActiveItem());
        } else if (action == Action.SORT) {
            // SortDialog is static and holds no reference to this fragment; it finds the fragment
            // again through getShown when a sort is picked.
            SortDialog sortDialog = new SortDialog();
            sortDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            sortDialog.show(UserApplication.getInstance().getFragmentManager(), SORT_DIALOG);
        } else if (action == Action.ADD_TO_PLAYLIST) {
            showAddToPlaylistDialog(songsAdapter.getActiveItem());
        } else {
            Utils.performDefaultAction(action, songsAdapter.getActiveItem());
        }
    }

    public static class SortDialog extends DialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.sort_dialog, container, false);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(0, 10, 0, 10);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSortSelect((Sort) v.getTag());
                }
            };

            for (Sort sort : Sort.values()) {
                Button button = (Button) inflater.inflate(R.layout.sort_button, container, false);
                button.setText(sort.getTitle());
                button.setTag(sort);
                button.setOnClickListener(listener);
                layout.addView(button, layoutParams);
            }

            return layout;
        }

        private void onSortSelect(Sort sort) {
            // The cast relies on the shown sub-fragment being this class when a sort button is
            // pressed.
            DownloadsAllSongsSubFragment shown = (DownloadsAllSongsSubFragment) getShown(this);
            shown.sortType = sort;
            shown.reloadData();
            getDialog().dismiss();
            // The choice is saved after the list is rebuilt, so onStart restores it the next time.
            Preferences.setSortType(sort.getId());
        }
    }
}
