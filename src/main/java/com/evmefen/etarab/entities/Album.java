/*
 * Describes an album as parsed from the server and, in part, as a row of the albums table through
 * ORMLite. Only the id, both names, the icon and the artist are table columns. Version, rating,
 * songs and the other plain fields live in memory only, so an album read from the table has them
 * at their defaults. Display names come from Song.localName and sized icons from Song.sizedIcon.
 * Equality and hashing use only the id, so albums can be placed in sets and maps keyed by server
 * id.
 */
package com.evmefen.etarab.entities;

import com.evmefen.etarab.UserApplication;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Album from the server or from the "albums" table, which keeps only the names, icon and artist.
 * Two albums with the same id are equal.
 */
@DatabaseTable(tableName = "albums")
public class Album implements Serializable {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String englishName;

    @DatabaseField
    private String arabicName;

    @DatabaseField
    private String icon;

    /**
     * Stored as the artist's id. foreignAutoRefresh makes ORMLite load the full Artist row
     * whenever an album is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Artist artist;

    /**
     * The fields from here on have no DatabaseField annotation, so they hold server data only.
     */
    private String version;
    private String releasedDate;
    private Float rating;
    private int numberOfRatings;
    private String totalTime;
    private String downloadedFrom;
    /**
     * Starts empty so getSongs needs no null check until setSongs replaces the list.
     */
    private List<Song> songs = new ArrayList<Song>();
    /**
     * Starts with no actions. Action is an enum, so EnumSet keeps the set compact.
     */
    private Set<Action> actions = EnumSet.noneOf(Action.class);

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The name in the app's language, else the one in the other language.
     */
    public String getName() {
        return Song.localName(englishName, arabicName);
    }

    /**
     * Sets the name in the app's current language.
     */
    public void setName(String name) {
        // Only one language's name changes. The other keeps its old value, so getName still
        // returns the old name once the app switches language.
        if (UserApplication.getInstance().isEnglish()) {
            englishName = name;
        } else {
            arabicName = name;
        }
    }

    public String getEnglishName() {
        return englishName;
    }

    public void setEnglishName(String englishName) {
        this.englishName = englishName;
    }

    public String getArabicName() {
        return arabicName;
    }

    public void setArabicName(String arabicName) {
        this.arabicName = arabicName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getSmallIcon() {
        // With icon "cover.png" this gives "covers.png"; a null icon stays null.
        return Song.sizedIcon(icon, "s");
    }

    public String getMediumIcon() {
        // Same rule with "m": "cover.png" becomes "coverm.png".
        return Song.sizedIcon(icon, "m");
    }

    public Artist getArtist() {
        return artist;
    }

    public void setArtist(Artist artist) {
        this.artist = artist;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getReleasedDate() {
        return releasedDate;
    }

    public void setReleasedDate(String releasedDate) {
        this.releasedDate = releasedDate;
    }

    /**
     * null when the server sent no rating.
     */
    public Float getRating() {
        return rating;
    }

    public void setRating(Float rating) {
        this.rating = rating;
    }

    public int getNumberOfRatings() {
        return numberOfRatings;
    }

    /**
     * null counts as 0.
     */
    public void setNumberOfRatings(Integer numberOfRatings) {
        this.numberOfRatings = numberOfRatings != null ? numberOfRatings : 0;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    public String getDownloadedFrom() {
        return downloadedFrom;
    }

    public void setDownloadedFrom(String downloadedFrom) {
        this.downloadedFrom = downloadedFrom;
    }

    /**
     * Empty unless the server sent the album's songs.
     */
    public List<Song> getSongs() {
        return songs;
    }

    public void setSongs(List<Song> songs) {
        this.songs = songs;
    }

    /**
     * The album's own set, so changes to it show on the album.
     */
    public Set<Action> getActions() {
        return actions;
    }

    public void setActions(Set<Action> actions) {
        this.actions = actions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Album)) {
            return false;
        }
        Album album = (Album) o;
        // Two albums whose ids are both null also count as equal.
        return id != null ? id.equals(album.id) : album.id == null;
    }

    @Override
    public int hashCode() {
        // Matches equals: equal ids give equal hashes, and every album with a null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }
}
