/*
 * Describes a playable song, read from the server or stored as a row of the songs table with its
 * album and artist as foreign rows. The package helpers localName and sizedIcon are shared with
 * Album, Artist and FeaturedItem, so their rules for language fallback and icon naming hold for
 * all of them. A song takes its icon from its album first and its artist second, and a song with
 * no album counts as a single. Download state and date are stored columns, while rating, version
 * and source stay in memory only.
 */
package com.evmefen.etarab.entities;

import com.evmefen.etarab.UserApplication;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

/**
 * Song from the server or from the "songs" table. Only the name in one language may be known; the
 * other language is used then. Actions are not stored.
 */
@DatabaseTable(tableName = "songs")
public class Song extends PlaySong implements Serializable {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String englishName;

    @DatabaseField
    private String arabicName;

    /**
     * With foreignAutoRefresh, reading a song also loads its album and, through Album's own
     * foreign field, that album's artist.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Album album;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Artist artist;

    /**
     * Boxed so a song without a track number can store null.
     */
    @DatabaseField
    private Integer numberOfTrackInAlbum;

    @DatabaseField
    private String time;

    @DatabaseField
    private String releasedDate;

    @DatabaseField
    private boolean highQuality;

    @DatabaseField
    private boolean downloaded;

    /** Download date in milliseconds, 0 when unknown. */
    @DatabaseField
    private long downloadedOnInt;

    private String version;
    private float rating;
    private int numberOfRatings;
    private String downloadedFrom;
    private Set<Action> actions = EnumSet.noneOf(Action.class);

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The name in the app's language, else the one in the other language.
     */
    @Override
    public String getName() {
        return localName(englishName, arabicName);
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

    @Override
    public Album getAlbum() {
        return album;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    @Override
    public Artist getArtist() {
        return artist;
    }

    public void setArtist(Artist artist) {
        this.artist = artist;
    }

    /**
     * A single is a song without an album.
     */
    @Override
    public boolean isSingle() {
        // Songs built by FeaturedItem.getSong have no album, so they always count as singles.
        return album == null;
    }

    /**
     * The album's icon, else the artist's, else "" (never null).
     */
    @Override
    public String getIcon() {
        // Example: a song on an album with no icon, by an artist whose icon is "a.jpg", gets
        // "a.jpg". With neither icon it gets "", which sizedIcon returns unchanged.
        String icon = album != null ? album.getIcon() : null;
        if (icon == null && artist != null) {
            icon = artist.getIcon();
        }
        return icon != null ? icon : "";
    }

    public String getSmallIcon() {
        return sizedIcon(getIcon(), "s");
    }

    public String getMediumIcon() {
        return sizedIcon(getIcon(), "m");
    }

    /**
     * The name in the app's language, else the one in the other language.
     */
    static String localName(String englishName, String arabicName) {
        // Reads the language on each call, so the same object gives a different name after the
        // language changes. Example: in Arabic mode with arabicName null and englishName "Hello",
        // the result is "Hello".
        boolean english = UserApplication.getInstance().isEnglish();
        String name = english ? englishName : arabicName;
        return name != null ? name : (english ? arabicName : englishName);
    }

    /**
     * The icon path with a size letter before its extension, as Utils.getImageUrl names pictures:
     * "a/12345.jpg" with "s" gives "a/12345s.jpg". A null or empty icon is returned as it is.
     */
    static String sizedIcon(String icon, String size) {
        if (icon == null || icon.length() == 0) {
            return icon;
        }
        // lastIndexOf picks the last dot, so earlier dots are kept. Example: "x/a.b.jpg" with "m"
        // gives "x/a.bm.jpg", and "x/a" with no dot gives "x/as".
        int dot = icon.lastIndexOf('.');
        return dot < 0 ? icon + size : icon.substring(0, dot) + size + icon.substring(dot);
    }

    @Override
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Integer getNumberOfTrackInAlbum() {
        return numberOfTrackInAlbum;
    }

    public void setNumberOfTrackInAlbum(Integer numberOfTrackInAlbum) {
        this.numberOfTrackInAlbum = numberOfTrackInAlbum;
    }

    public String getReleasedDate() {
        return releasedDate;
    }

    public void setReleasedDate(String releasedDate) {
        this.releasedDate = releasedDate;
    }

    @Override
    public boolean isHighQuality() {
        return highQuality;
    }

    public void setHighQuality(boolean highQuality) {
        this.highQuality = highQuality;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public Date getDownloadedOn() {
        // A song never given a date returns the epoch moment, because the stored value is then 0.
        return new Date(downloadedOnInt);
    }

    public void setDownloadedOn(Date downloadedOn) {
        // Passing null throws NullPointerException.
        downloadedOnInt = downloadedOn.getTime();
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

    public String getDownloadedFrom() {
        return downloadedFrom;
    }

    public void setDownloadedFrom(String downloadedFrom) {
        this.downloadedFrom = downloadedFrom;
    }

    /**
     * The song's own set, so changes to it show on the song.
     */
    public Set<Action> getActions() {
        return actions;
    }

    public void setActions(Set<Action> actions) {
        this.actions = actions;
    }

    @Override
    public Song getSong() {
        // A stored or server song is already the playable song, so it returns itself and not a
        // copy, unlike FeaturedItem.
        return this;
    }
}
