/*
 * Describes an artist as parsed from the server and, for the id, names and icon, as an ORMLite row
 * in the artists table. Server-only fields are not persisted, such as rating, counts and the
 * album, single and mixed-CD lists. An artist read from the table therefore has them at their
 * defaults. Display names and icon sizes come from Song's package helpers. Unlike Album, equals
 * and hashCode are not overridden, so two Artist objects are equal only if they are the same
 * instance.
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
 * Artist from the server or from the "artists" table, which keeps only the names and icon.
 */
@DatabaseTable(tableName = "artists")
public class Artist implements Serializable {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String englishName;

    @DatabaseField
    private String arabicName;

    @DatabaseField
    private String icon;

    private String version;
    /**
     * A primitive, and setRating maps null to 0, so an unrated artist and one rated 0 look the
     * same.
     */
    private float rating;
    private int numberOfRatings;
    /**
     * Kept boxed, so a count the server left out stays null. numberOfRatings, by contrast, turns
     * null into 0.
     */
    private Integer numberOfAlbums;
    private Integer numberOfSongs;
    /**
     * The three lists start empty and are handed out directly, so callers may change them in
     * place.
     */
    private List<Album> albums = new ArrayList<Album>();
    private List<Song> singles = new ArrayList<Song>();
    private List<Song> mixedCDs = new ArrayList<Song>();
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
        // If both names are null the result is null.
        return Song.localName(englishName, arabicName);
    }

    /**
     * Sets the name in the app's current language.
     */
    public void setName(String name) {
        // Depends on the language at call time. A name set while English is active fills
        // englishName and leaves arabicName untouched.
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
        // Example: icon "p/7.jpg" becomes "p/7s.jpg".
        return Song.sizedIcon(icon, "s");
    }

    public String getMediumIcon() {
        return Song.sizedIcon(icon, "m");
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public float getRating() {
        return rating;
    }

    /**
     * null counts as 0.
     */
    public void setRating(Float rating) {
        this.rating = rating != null ? rating : 0;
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

    /**
     * null when the server sent no count.
     */
    public Integer getNumberOfAlbums() {
        return numberOfAlbums;
    }

    public void setNumberOfAlbums(Integer numberOfAlbums) {
        this.numberOfAlbums = numberOfAlbums;
    }

    /**
     * null when the server sent no count.
     */
    public Integer getNumberOfSongs() {
        return numberOfSongs;
    }

    public void setNumberOfSongs(Integer numberOfSongs) {
        this.numberOfSongs = numberOfSongs;
    }

    public List<Album> getAlbums() {
        return albums;
    }

    public void setAlbums(List<Album> albums) {
        this.albums = albums;
    }

    public List<Song> getSingles() {
        return singles;
    }

    public void setSingles(List<Song> singles) {
        this.singles = singles;
    }

    public List<Song> getMixedCDs() {
        return mixedCDs;
    }

    public void setMixedCDs(List<Song> mixedCDs) {
        this.mixedCDs = mixedCDs;
    }

    /**
     * The artist's own set, so changes to it show on the artist.
     */
    public Set<Action> getActions() {
        return actions;
    }

    public void setActions(Set<Action> actions) {
        this.actions = actions;
    }
}
