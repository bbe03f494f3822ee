/*
 * Persists a song download as a row of the downloads table through ORMLite annotations, keyed by
 * song id. fromSong builds a new entry in the WAITING state from a Song, and setters change the
 * state, progress and playlist afterwards. Equality and hashing use only the id, so two entries
 * for the same song match whatever their state or progress.
 */
package com.evmefen.etarab.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "downloads")
public class SongDownload {

    public static enum State {
        STOPPED, DOWNLOADING, WAITING, DELETED
    }

    /**
     * The song id is the primary key, so the table holds at most one row per song.
     */
    @DatabaseField(id = true)
    private String id;

    /**
     * This field has no DatabaseField annotation, so progress lives only in memory and is not
     * stored. An entry read back from the table starts at 0.
     */
    private int progress;

    @DatabaseField
    private String playlistId;

    @DatabaseField
    private String name;

    @DatabaseField
    private String artistName;

    @DatabaseField
    private String albumName;

    @DatabaseField
    private State state;

    @DatabaseField
    private boolean isHighQuality;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public boolean isHighQuality() {
        return isHighQuality;
    }

    public void setHighQuality(boolean isHighQuality) {
        this.isHighQuality = isHighQuality;
    }

    /**
     * The entry's id, name, artist and quality are copied from the song, and playlistId is left
     * null.
     */
    public static SongDownload fromSong(Song song) {
        SongDownload download = new SongDownload();
        download.setId(song.getId());
        download.setName(song.getName());
        download.setArtistName(song.getArtist().getName());
        // Singles skip the album lookup, so albumName stays null for them.
        if (!song.isSingle()) {
            download.setAlbumName(song.getAlbum().getName());
        }
        // Every new entry starts as WAITING.
        download.setState(State.WAITING);
        download.setHighQuality(song.isHighQuality());
        return download;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SongDownload)) {
            return false;
        }
        SongDownload download = (SongDownload) o;
        // Two entries with null ids count as equal, and hashCode gives them both 0 to match.
        return id != null ? id.equals(download.id) : download.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        // isHighQuality is not included in this text.
        final StringBuilder sb = new StringBuilder();
        sb.append("SongDownload");
        sb.append("{id='").append(id).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", albumName='").append(albumName).append('\'');
        sb.append(", artistName='").append(artistName).append('\'');
        sb.append(", state=").append(state);
        sb.append(", playlistId='").append(playlistId).append('\'');
        sb.append(", progress=").append(progress);
        sb.append('}');
        return sb.toString();
    }

}
