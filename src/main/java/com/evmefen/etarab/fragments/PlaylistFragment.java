/*
 * Shows the application's song list and lets the user jump to a song. Tapping a row other than the
 * playing one makes the player select that song. After any tap, the fragment pops itself off the
 * back stack. While started, it listens to the player and redraws the rows when playback becomes
 * IDLE.
 */
package com.evmefen.etarab.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.adapters.PlayListItemAdapter;
import com.evmefen.etarab.entities.PlaySong;
import com.evmefen.etarab.services.PlayerService;

import java.util.List;

public class PlaylistFragment<T extends PlaySong> extends EtarabFragment implements AdapterView.OnItemClickListener {

    private ListView playList;
    private PlayListItemAdapter adapter;
    private PlayerService<T> player;

    /**
     * Rows are redrawn only on IDLE, and only while registered between onStart and onStop.
     */
    private PlayerService.OnStateChangedListener listener = new PlayerService.OnStateChangedListener() {
        @Override
        public void onStateChanged(PlayerService.State oldState, PlayerService.State newState) {
            if (newState == PlayerService.State.IDLE) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.playlist_layout, container, false);
        playList = (ListView) view.findViewById(R.id.playlist);
        playList.setOnItemClickListener(this);
        // The raw List cast fits the application's song list to the adapter's parameter type.
        adapter = new PlayListItemAdapter(UserApplication.getInstance(), (List) UserApplication.getInstance().getSongs());
        playList.setAdapter(adapter);
        return view;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onStart() {
        super.onStart();

        // The service may not be available yet; in that case, taps do nothing and no listener is
        // registered.
        player = (PlayerService<T>) UserApplication.getInstance().getPlayerService();
        if (player != null) {
            player.addOnStateChangeListener(listener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (player != null) {
            player.removeOnStateChangeListener(listener);
        }
        player = null;
    }

    @Override
    public void onLanguageChange() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (player != null) {
            // Tapping the song that is already playing only closes the list, so playback is not
            // restarted.
            if (position != player.getCurrentPlayIndex()) {
                player.selectSong(player.getSong(position));
            }
            UserApplication.getInstance().getFragmentManager().popBackStack();
        }
    }
}
