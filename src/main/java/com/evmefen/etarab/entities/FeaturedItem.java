/*
 * Adapts a featured song or album, as described by the server, to the PlaySong type used for
 * playback. It keeps its own name, icon, time and release data, but its playback identity comes
 * from songId. getId returns songId, and getSong builds a fresh Song from it. No album details are
 * carried, so getAlbum is null and isSingle is true even when type names an album.
 */
package com.evmefen.etarab.entities;

import com.evmefen.etarab.UserApplication;

import java.io.Serializable;

/**
 * Song or album shown on the start screen and in the followed artists' list. It is played as the
 * song its song id names, so getId gives that id and not the item id.
 */
public class FeaturedItem extends PlaySong implements Serializable {
    private String id;
    private String name;
    private String version;
    private String icon;
    private ItemType type;
    /**
     * albumId is kept for callers but is not passed into getSong, so the built Song has no album.
     */
    private String albumId;
    private String songId;
    private String time;
    private float rating;
    private String releasedDate;
    private Artist artist;

    /**
     * The song id, which names the file to play.
     */
    @Override
    public String getId() {
        // A featured album therefore plays as the track its song id names. Without a song id this
        // returns null.
        return songId;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getSmallIcon() {
        return Song.sizedIcon(icon, "s");
    }

    public String getMediumIcon() {
        return Song.sizedIcon(icon, "m");
    }

    public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getSongId() {
        return songId;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    @Override
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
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

    public String getReleasedDate() {
        return releasedDate;
    }

    public void setReleasedDate(String releasedDate) {
        this.releasedDate = releasedDate;
    }

    @Override
    public Artist getArtist() {
        return artist;
    }

    public void setArtist(Artist artist) {
        this.artist = artist;
    }

    /**
     * The item carries no album, so it plays as a single.
     */
    @Override
    public Album getAlbum() {
        return null;
    }

    @Override
    public boolean isSingle() {
        return true;
    }

    @Override
    public boolean isHighQuality() {
        return false;
    }

    /**
     * A new single song with the item's song id, name, artist, time, rating and release date.
     */
    @Override
    public Song getSong() {
        // A new object on every call, so changes to the returned song are not seen by this item.
        Song song = new Song();
        song.setId(songId);
        // The name goes only into the field of the current language. If the language changes
        // later, Song.getName still finds this name through localName's fallback.
        if (UserApplication.getInstance().isEnglish()) {
            song.setEnglishName(name);
        } else {
            song.setArabicName(name);
        }
        song.setArtist(artist);
        song.setTime(time);
        // The primitive is boxed back to Float here; a rating that was missing stays 0.
        song.setRating(rating);
        song.setReleasedDate(releasedDate);
        return song;
    }
}
