/*
 * Lists all songs of one artist, optionally in a sort order given at creation or picked from the
 * options menu. The artist id and the optional sort key come from arguments. The adapter is made
 * once in onCreate, bound to the list and started on each start, and stopped on stop. The action
 * bar offers only play-all and add-to-playlist, applied to an Artist that carries just the id. A
 * language change reloads the captions and the rows.
 */
package com.evmefen.etarab.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evmefen.etarab.EmptyClickListener;
import com.evmefen.etarab.R;
import com.evmefen.etarab.Utils;
import com.evmefen.etarab.adapters.SongsAdapter;
import com.evmefen.etarab.entities.Action;
import com.evmefen.etarab.entities.Artist;
import com.evmefen.etarab.views.ActionBar;

import java.util.EnumSet;

public class AllSongsFragment extends EtarabFragment {

    private static final String ARTIST = "ARTIST";
    private ListView list;
    private ActionBar actions;
    private SongsAdapter adapter;
    private String artistId;
    private String sort;

    /**
     * With no sort key, the "sort" argument is absent, so onCreate reads null and hands it to the
     * adapter.
     */
    public static AllSongsFragment create(String artistId) {
        Bundle args = new Bundle();
        args.putString(ARTIST, artistId);
        AllSongsFragment allSongsFragment = new AllSongsFragment();
        allSongsFragment.setArguments(args);
        return allSongsFragment;
    }

    public static AllSongsFragment create(String artistId, String type) {
        Bundle args = new Bundle();
        args.putString(ARTIST, artistId);
        // Stored under a literal key that onCreate reads back with the same literal.
        args.putString("sort", type);
        AllSongsFragment allSongsFragment = new AllSongsFragment();
        allSongsFragment.setArguments(args);
        return allSongsFragment;
    }

    @Override
    public boolean requiresInternet() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.all_songs_screen, container, false);
        root.setOnClickListener(new EmptyClickListener());
        actions = (ActionBar)root.findViewById(R.id.action_bar);
        list = (ListView)root.findViewById(R.id.songs);
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the sort menu never appears.
        setHasOptionsMenu(true);
        artistId = getArguments().getString(AllSongsFragment.ARTIST);
        sort = getArguments().getString("sort");
        // Made once per fragment instance, so it outlives view recreation and is bound again in
        // onStart.
        adapter = new SongsAdapter(getActivity(), artistId, sort);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.sort_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item's condensed title is the sort key that the adapter expects; its title is
        // shown. The reload starts from the first row.
        String sort = item.getTitleCondensed().toString();
        adapter.reloadDataBySort(0, sort);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restricts the bar to these two actions and resets the listener on every start.
        actions.showOnlyActions(EnumSet.of(Action.PLAY_ALL, Action.ADD_TO_PLAYLIST));
        actions.setListener(new ActionBar.Listener() {
            @Override
            public void onAction(Action action) {
                // The Artist holds only the id, so the default actions receive no name or other
                // details.
                Artist artist = new Artist();
                artist.setId(artistId);
                Utils.performDefaultAction(action, artist);
            }
        });
        adapter.onStart();
        list.setAdapter(adapter);
    }

    @Override
    public void onStop() {
        super.onStop();
        adapter.onStop();
    }

    @Override
    public void onLanguageChange() {
        actions.reloadText();
        // Reloads from the first visible row so the list keeps its place.
        adapter.reloadData(list.getFirstVisiblePosition());
    }
}
