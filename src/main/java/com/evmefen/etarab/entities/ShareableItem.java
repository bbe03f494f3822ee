/*
 * Builds a serializable snapshot of a song, album, featured item or playlist for sharing. Each
 * constructor copies the name, artist name, image and ids, and fills a link from one of the URL
 * templates. toShareText and getNameAndArtist format these fields into text. They pick the English
 * or Arabic pattern from the application's language at call time, so the same item can give
 * different text after a language change.
 */
package com.evmefen.etarab.entities;

import com.evmefen.etarab.UserApplication;

import java.io.Serializable;

public class ShareableItem implements Serializable {
    private String name;
    private String artist;
    private String url;
    private String imageUrl;
    private String songId;
    private String albumId;
    private ItemType type;

    /**
     * A song without an album uses its own id in both the album and song slots and in albumId. For
     * example, song 42 with no album gives album=42&song=42.
     */
    public ShareableItem(Song song) {
        name = song.getName();
        artist = song.getArtist().getName();
        url = String.format(SHARE_SONG_URL, song.getAlbum() == null ? song.getId() : song.getAlbum().getId(), song.getId());
        imageUrl = song.getMediumIcon();
        songId = song.getId();
        albumId = song.getAlbum() == null ? song.getId() : song.getAlbum().getId();
        type = ItemType.SONG;
    }

    public ShareableItem(Album album) {
        name = album.getName();
        artist = album.getArtist().getName();
        url = String.format(SHARE_ALBUM_URL, album.getId());
        imageUrl = album.getMediumIcon();
        albumId = album.getId();
        type = ItemType.ALBUM;
    }

    /**
     * A featured item is shared as a song, and its song id fills both the album and song slots of
     * the link and both id fields.
     */
    public ShareableItem(FeaturedItem item) {
        name = item.getName();
        artist = item.getArtist().getName();
        url = String.format(SHARE_SONG_URL, item.getSongId(), item.getSongId());
        imageUrl = item.getMediumIcon();
        songId = item.getSongId();
        albumId = item.getSongId();
        type = ItemType.SONG;
    }

    /**
     * A playlist sets no artist, song id or album id, so those fields stay null, and it always
     * gets the fixed default image.
     */
    public ShareableItem(Playlist playlist) {
        name = playlist.getName();
        url = String.format(SHARE_PLAYLIST_URL, playlist.getId());
        imageUrl = DEFAULT_IMAGE_URL;
        type = ItemType.PLAYLIST;
    }

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getSongId() {
        return songId;
    }

    public ItemType getType() {
        return type;
    }

    /**
     * The arguments are always passed as artist, name, url, and the chosen pattern decides the
     * printed order.
     */
    public String toShareText() {
        String pattern = UserApplication.getInstance().isEnglish() ? ENGLISH_SHARE_PATTERN : ARABIC_SHARE_PATTERN;
        return String.format(pattern, artist, name, url);
    }

    public String getNameAndArtist() {
        String pattern = UserApplication.getInstance().isEnglish() ? ENGLISH_NAME_ARTIST_SHARE_PATTERN : ARABIC_NAME_ARTIST_SHARE_PATTERN;
        return String.format(pattern, artist, name);
    }

    /**
     * The positional indexes let the Arabic patterns print the same arguments in reverse. For
     * example, artist A, name N and url U give "A - N U" in English and "U N - A" in Arabic.
     */
    private static final String ENGLISH_SHARE_PATTERN = "%1$s - %2$s %3$s";
    private static final String ARABIC_SHARE_PATTERN = "%3$s %2$s - %1$s";
    private static final String ENGLISH_NAME_ARTIST_SHARE_PATTERN = "%1$s - %2$s";
    private static final String ARABIC_NAME_ARTIST_SHARE_PATTERN = "%2$s - %1$s";
    private static final String DEFAULT_IMAGE_URL = "http://www.music-share.example/images/app-logo1.jpg";
    private static final String SHARE_ALBUM_URL = "http://www.music-share.example/album2.aspx?album=%s";
    private static final String SHARE_PLAYLIST_URL = "http://www.music-share.example/PlaylistPublic.aspx?id=%s";
    private static final String SHARE_SONG_URL = "http://www.music-share.example/album2.aspx?album=%s&song=%s";
}
