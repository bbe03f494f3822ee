/*
 * Search screen that starts searches in two ways: a free-text query sent from the keyboard's
 * search action, limited to the item types whose checkboxes are ticked, and a grid of letter
 * buttons that each start an artist-only search with the letter as the query. Both paths build a
 * SearchParams and pass the BrowseFragment made by createSearchLists to the application, which
 * shows it under the search title. setupScreen sets the texts and builds the letter grid. It runs
 * when the view is created and again on each language change, so the grid order follows the
 * current language.
 */
package com.evmefen.etarab.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.SearchParams;
import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.Utils;
import com.evmefen.etarab.entities.ItemType;

import java.util.EnumSet;

public class SearchFragment extends EtarabFragment
{

    /**
     * Holds the letter buttons; setupLetters empties and refills it each time the screen texts are
     * set.
     */
    private TableLayout lettersTable;
    /**
     * One listener is shared by every letter button. It uses the clicked button's own label as the
     * search text, so the label and the query are always the same string.
     */
    private View.OnClickListener letterButtonListener;
    private EditText query;
    private CheckBox albums;
    private CheckBox songs;
    private CheckBox artists;
    private TextView searchArtistTitle;
    /**
     * Fetched at the end of onCreateView; the editor listener that uses it only fires on a later
     * user action, by which time it is set.
     */
    private InputMethodManager inputMethodManager;

    @Override
    public boolean requiresInternet() {
        return true;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View root = inflater.inflate(R.layout.search_screen, container, false);
        lettersTable = (TableLayout) root.findViewById(R.id.letters_table);
        letterButtonListener = new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                searchArtistsByLetter(((Button) v).getText().toString());
            }
        };
        query = (EditText) root.findViewById(R.id.query);
        albums = (CheckBox) root.findViewById(R.id.albums);
        songs = (CheckBox) root.findViewById(R.id.songs);
        artists = (CheckBox) root.findViewById(R.id.artists);
        searchArtistTitle = (TextView) root.findViewById(R.id.search_artist_title);

        query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                // Only the keyboard's search action is consumed; returning false leaves every
                // other action to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // The query is trimmed, so leading or trailing spaces never reach the search.
                    searchByQuery(v.getText().toString().trim());
                    return true;
                } else {
                    return false;
                }
            }
        });

        setupScreen();
        setupCheckboxesTextPadding();
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        return root;
    }

    @Override
    public void onLanguageChange() {
        setupScreen();
    }

    private void setupCheckboxesTextPadding() {
        Utils.setupCompoundButtonTextPadding(albums);
        Utils.setupCompoundButtonTextPadding(songs);
        Utils.setupCompoundButtonTextPadding(artists);
    }

    private void searchByQuery( String query ) {
        EnumSet<ItemType> types = getSelectedTypes();
        // With no type ticked nothing happens: no search starts and no message is shown.
        if (!types.isEmpty()) {
            // The two search paths differ in the last SearchParams flag and in the types: a query
            // covers the ticked types, while a letter covers artists only.
            SearchParams searchParams = new SearchParams(query, false, false);
            EtarabFragment fragment = BrowseFragment.createSearchLists(searchParams, types);
            UserApplication.getInstance().showFragment(fragment, R.string.search, true);
        }
    }

    private void searchArtistsByLetter( String letter ) {
        SearchParams searchParams = new SearchParams(letter, false, true);
        EtarabFragment fragment = BrowseFragment.createSearchLists(searchParams, EnumSet.of(ItemType.ARTIST));
        UserApplication.getInstance().showFragment(fragment, R.string.search, true);
    }

    private EnumSet<ItemType> getSelectedTypes() {
        // Starts empty and adds one type per ticked box, so ticking albums and artists gives
        // {ALBUM, ARTIST}.
        EnumSet<ItemType> res = EnumSet.noneOf(ItemType.class);
        if (albums.isChecked()) {
            res.add(ItemType.ALBUM);
        }
        if (songs.isChecked()) {
            res.add(ItemType.SONG);
        }
        if (artists.isChecked()) {
            res.add(ItemType.ARTIST);
        }
        return res;
    }

    private void setupScreen() {
        query.setHint(R.string.search);
        albums.setText(R.string.albums);
        songs.setText(R.string.songs);
        artists.setText(R.string.artists);
        searchArtistTitle.setText(R.string.search_artist_directory);
        setupLetters();
    }

    private void setupLetters() {
        String[] letters = getResources().getStringArray(R.array.letters);
        // English is laid out left to right; any other language gets each row mirrored.
        boolean isLeftToRight = UserApplication.getInstance().isEnglish();

        // Clearing first matters because this runs again on every language change; without it the
        // new rows would be appended after the old ones.
        lettersTable.removeAllViews();
        lettersTable.setStretchAllColumns(true);
        int textColor = getActivity().getResources().getColor(android.R.color.black);

        int columnsCount = 3;
        // The row count is the letter count divided by three, rounded up: with 10 letters, (10 +
        // 2) / 3 = 4 rows, and the last row holds only index 9.
        for (int i = 0; i < (letters.length + columnsCount - 1) / columnsCount; i++) {
            TableRow row = new TableRow(getActivity());

            for (int j = 0; j < columnsCount; j++) {
                // Left to right, column j shows letter 3i + j; otherwise it shows 3i + 2 - j, so
                // row 0 puts letter 0 in the last column and letter 2 in the first.
                int letterIndex = columnsCount * i + (isLeftToRight ? j : (columnsCount - 1) - j);
                // Cells past the end of the array are skipped, which can leave gaps only in the
                // final row.
                if (letterIndex < letters.length) {
                    Button button = new Button(getActivity());
                    button.setOnClickListener(letterButtonListener);
                    button.setText(letters[letterIndex]);
                    button.setTextColor(textColor);
                    button.setPadding(0, 0, 0, 0);
                    button.setTypeface(Typeface.DEFAULT_BOLD);
                    // The explicit column index keeps a button in its own column when earlier
                    // cells of the row were skipped. Right to left with 10 letters, letter 9 lands
                    // in column 2 rather than column 0.
                    TableRow.LayoutParams params = new TableRow.LayoutParams(j);
                    row.addView(button, params);
                }
            }

            lettersTable.addView(row);
        }
    }

}
