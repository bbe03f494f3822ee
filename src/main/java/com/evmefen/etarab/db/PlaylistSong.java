/*
 * Maps a join row that links a playlist id to a song, with a position used for ordering. The
 * primary key is the string playlistId + "_" + songId, recomputed whenever the playlist id or the
 * song is set. A song can therefore appear in a given playlist at most once.
 */
package com.evmefen.etarab.db;

import com.evmefen.etarab.entities.Song;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "playlists_songs")
public class PlaylistSong {

    @DatabaseField
    private String playlistId;

    /**
     * With foreignAutoRefresh, reading a row also loads the full Song object, not just its id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Song song;

    @DatabaseField
    private int position;

    @DatabaseField(id = true)
    private String id;

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
        updateId();
    }

    public Song getSong() {
        return song;
    }

    public void setSong(Song song) {
        this.song = song;
        updateId();
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * A null song contributes an empty song part. For example, createId("p1", "s9") gives "p1_s9".
     */
    private void updateId() {
        id = createId(playlistId, song != null ? song.getId() : "");
    }

    public static String createId(String playlistId, String songId) {
        return playlistId + "_" + songId;
    }
}
