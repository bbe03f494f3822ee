/*
 * Posts activity messages to Facebook through FacebookUtils, covering songs previewed, items
 * downloaded and playlists played, but only while the share-to-Facebook preference is on. Each
 * public method pairs a fixed English message with the entity wrapped in a ShareableItem.
 * postMessage builds a Bundle of message, link, picture and name and hands it to FacebookUtils.
 */
package com.evmefen.etarab;

import android.os.Bundle;

import com.evmefen.etarab.entities.Album;
import com.evmefen.etarab.entities.FeaturedItem;
import com.evmefen.etarab.entities.ItemType;
import com.evmefen.etarab.entities.Playlist;
import com.evmefen.etarab.entities.ShareableItem;
import com.evmefen.etarab.entities.Song;

public enum SpamUtils {
    INSTANCE;

    public void songPreviewed(FeaturedItem featuredItem) {
        postMessage("I\'m listening to", new ShareableItem(featuredItem));
    }

    public void songPreviewed(Song song) {
        postMessage("I\'m listening to", new ShareableItem(song));
    }

    public void songDownloaded(Song song) {
        postMessage("I have just downloaded this song", new ShareableItem(song));
    }

    public void albumDownloaded(Album album) {
        postMessage("I have just downloaded this album", new ShareableItem(album));
    }

    public void playlistDownloaded(Playlist playlist) {
        postMessage("I have just downloaded this playlist", new ShareableItem(playlist));
    }

    public void playlistPlayed(Playlist playlist) {
        postMessage("I\'m listening to playlist", new ShareableItem(playlist));
    }

    private void postMessage(String message, ShareableItem item) {
        if (Preferences.isShareFacebook()) {
            Bundle params = new Bundle();
            params.putString("message", message);
            addLink(params, item);
            FacebookUtils.INSTANCE.postMessage(params);
        }
    }

    /**
     * The picture is the item's image path appended to a fixed host prefix. The name is the bare
     * name for playlists, and name with artist for every other type.
     */
    private void addLink(Bundle params, ShareableItem item) {
        params.putString("link", item.getUrl());
        params.putString("picture", "http://music-store.example/NG/" + item.getImageUrl());
        String text = item.getType() == ItemType.PLAYLIST ? item.getName() : item.getNameAndArtist();
        params.putString("name", text);
    }
}
