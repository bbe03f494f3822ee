/*
 * Describes a playlist that is either stored in the playlists table through ORMLite or received
 * from the server. Counts and the default flag are primitives whose boxed setters map null to 0 or
 * false, so server data with missing fields still gives usable values. isLocal has no setter.
 * createEmptyDefault sets it; other playlists take it from a stored row or keep false.
 */
package com.evmefen.etarab.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.UUID;

/**
 * Local playlist in the "playlists" table, or a cloud playlist from the server (never stored).
 */
@DatabaseTable(tableName = "playlists")
public class Playlist implements Serializable {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String name;

    @DatabaseField
    private boolean isLocal;

    @DatabaseField
    private boolean isDefault;

    @DatabaseField
    private int numberOfSongs;

    @DatabaseField
    private int numberOfArtists;

    @DatabaseField
    private String totalTime;

    /**
     * No column and no getter, so it is not kept in the table.
     */
    private String version;

    /**
     * A new empty local playlist with a random id, flagged default.
     */
    public static Playlist createEmptyDefault(String name) {
        Playlist playlist = new Playlist();
        // A random UUID gives a unique primary key without asking the server or the table.
        playlist.setId(UUID.randomUUID().toString());
        playlist.setName(name);
        // Assigned directly because isLocal has no setter.
        playlist.isLocal = true;
        playlist.setDefault(true);
        // Total time starts as the text "0:00" for no songs; the song and artist counts stay at 0.
        playlist.setTotalTime("0:00");
        return playlist;
    }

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

    public boolean isLocal() {
        return isLocal;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * null counts as false.
     */
    public void setDefault(Boolean isDefault) {
        this.isDefault = isDefault != null && isDefault;
    }

    public int getNumberOfSongs() {
        return numberOfSongs;
    }

    /**
     * null counts as 0.
     */
    public void setNumberOfSongs(Integer numberOfSongs) {
        this.numberOfSongs = numberOfSongs != null ? numberOfSongs : 0;
    }

    public int getNumberOfArtists() {
        return numberOfArtists;
    }

    /**
     * null counts as 0.
     */
    public void setNumberOfArtists(Integer numberOfArtists) {
        this.numberOfArtists = numberOfArtists != null ? numberOfArtists : 0;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
