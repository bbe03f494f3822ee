/*
 * Shows a fixed list of PlaySong entries as rows of song name, artist and time, using
 * PageListAdapter's list mode. It highlights the row at the player's current play index.
 */
package com.evmefen.etarab.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.entities.PlaySong;

import java.util.List;

public class PlayListItemAdapter extends PageListAdapter<PlaySong> {

	public PlayListItemAdapter(Context context, List<PlaySong> songs) {
		super(context, songs);
	}

	@Override
	protected void requestPage(int page) {
		// Requests the given page of playlists from Cloud.
		Cloud.INSTANCE.getPlaylists(page);
	}

    @Override
    public View getView(PlaySong song, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated with the application's inflater and its text views are cached in a
        // ViewHolder tag; recycled rows reuse that holder.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) UserApplication.getInstance()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.playlist_item_layout, null);
            holder = new ViewHolder();
            holder.songName = (TextView) convertView.findViewById(R.id.song_name);
            holder.songSinger = (TextView) convertView.findViewById(R.id.song_singer);
            holder.songTime = (TextView) convertView.findViewById(R.id.song_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.songName.setText(song.getName());
        holder.songSinger.setText(song.getArtist().getName());
        holder.songTime.setText(song.getTime());

        return convertView;
    }
    
    @Override
    public boolean isSelectPosition(int position) {
    	// Compares the row position with the player service's current play index, so the base
    	// getView gives that row the select colour.
    	return position == UserApplication.getInstance().getPlayerService().getCurrentPlayIndex();
    }

    private static class ViewHolder {
    	public TextView songName;
    	public TextView songSinger;
    	public TextView songTime;
    }
}
