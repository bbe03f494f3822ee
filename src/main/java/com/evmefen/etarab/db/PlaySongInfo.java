/*
 * ORMLite row holding per-song playback statistics, one row per song id.
 */
package com.evmefen.etarab.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Play count, last play time and the user's own rating of a song, keyed by song id.
 */
@DatabaseTable(tableName = "playSongInfo")
public class PlaySongInfo {

    /**
     * Primary key of the table. ORMLite reads and writes it through the field, since the class has
     * only a setter for it.
     */
    @DatabaseField(id = true)
    private String songId;

    @DatabaseField
    private int playCount;

    @DatabaseField
    private int rating;

    /** Last play time in milliseconds, null when never played. */
    @DatabaseField
    private Long lastPlayedInt;

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    /**
     * null when the song was never played.
     */
    public Date getLastPlayed() {
        return lastPlayedInt != null ? new Date(lastPlayedInt) : null;
    }

    public void setLastPlayed(Date lastPlayed) {
        // The Date is reduced to its millisecond value. Passing null throws NullPointerException,
        // so the setter cannot return the field to the never-played state.
        lastPlayedInt = lastPlayed.getTime();
    }
}
