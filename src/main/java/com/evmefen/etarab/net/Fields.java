/*
 * Holds the string keys shared by the network code: EntityBuilder reads response JSON through
 * them, and MiscClient uses some as query-parameter names, request-body keys or values. Keys in
 * org.json are case-sensitive, so each value must match the server's spelling exactly; changing
 * one silently turns the read into an absent key, which the safe helpers report as null.
 */
package com.evmefen.etarab.net;

public final class Fields {

    public static final String EMAIL = "email";
    public static final String PASSWORD = "password";
    public static final String DOB = "dob";
    public static final String NUM = "num";
    public static final String OS = "os";
    public static final String ITEM = "item";
    public static final String QUERY = "query";
    public static final String PAGE = "page";
    public static final String FILTER = "filter";
    public static final String TYPE = "type";
    public static final String SORT = "sort";
    public static final String GENDER = "gender";
    public static final String ALBUM = "album";
    /**
     * Serves as a query-parameter name in okToDownload and as the objectType value in
     * updateSongRating, so a change affects both.
     */
    public static final String SONG = "song";
    public static final String ERROR = "error";
    public static final String MESSAGE = "message";
    /**
     * Read as a follow flag by EntityBuilder and parsed as the share result by MiscClient.
     */
    public static final String SUCCESS = "success";
    public static final String MOVE_DIRECTION = "moveDirection";
    public static final String VIEW_ALL = "view_all";
    public static final String NUMBER_OF_POSITIONS_TO_MOVE = "numberOfPositionsToMove";
    public static final String PLAYLIST_ID = "playlistId";

    /**
     * Every builder that takes a version reads it from "ver".
     */
    public static final String VERSION = "ver";
    public static final String ALBUM_ID = "albumId";
    public static final String ALBUM_NAME = "albumName";
    public static final String ALBUM_ICON = "albumIcon";
    public static final String RELEASED_DATE = "releasedDate";
    public static final String RATING = "rating";
    public static final String NUMBER_OF_RATINGS = "numberOfRatings";
    public static final String TOTAL_TIME = "totalTime";
    public static final String ACTIONS = "actions";
    public static final String ARTIST_ID = "artistId";
    public static final String ARTIST_NAME = "artistName";
    public static final String NUMBER_OF_ARTIST_RATINGS = "numberOfArtistRatings";
    public static final String ARTIST_RATING = "artistRating";
    public static final String SONGS = "songs";
    public static final String ARTIST_ICON = "artistIcon";
    public static final String NUMBER_OF_ALBUMS = "numberOfAlbums";
    public static final String NUMBER_OF_SONGS = "numberOfSongs";
    public static final String ALBUMS = "albums";
    public static final String SINGLES = "singles";
    public static final String TRACKS_IN_MIXED_CDS = "tracksInMixedCDs";
    public static final String SONG_ID = "songId";
    public static final String SONG_NAME = "songName";
    public static final String NUMBER_OF_TRACK_IN_ALBUM = "numberOfTrackInAlbum";
    /**
     * When present, buildSong lets "time" override the value read from TOTAL_TIME.
     */
    public static final String TIME = "time";

    /**
     * Upper-case key, unlike the others.
     */
    public static final String URL = "URL";
    public static final String LINKURL = "linkURL";
    public static final String GETMOREINFO = "getMoreInfo";
    /**
     * getFollowCount reads the follower count from the plain key "count".
     */
    public static final String FOLLOW_COUNT = "count";
    /**
     * Used as a fallback album icon in buildAlbum, as an override album icon and artist icon in
     * buildSong, and as the featured-item icon.
     */
    public static final String ICON = "icon";
    public static final String FOLLOWED = "followed";
    public static final String ITEM_ID = "itemId";
    public static final String ITEM_NAME = "itemName";
    public static final String ITEM_TYPE = "itemType";

    public static final String PLAYLIST_NAME = "playlistName";
    public static final String NUMBER_OF_ARTISTS = "numberOfArtists";
    public static final String DOWNLOADED_FROM = "downloadedFrom";
    public static final String IS_DEFAULT = "isDefault";

    public static final String IP = "ip";
    public static final String LANGUAGE = "lang";
    public static final String OBJECT_TYPE = "objectType";
    /**
     * Source keys that buildEntityWithObjectIdByType copies into the song or album id and name
     * keys; MiscClient also sends OBJECT_ID in the rating request.
     */
    public static final String OBJECT_ID = "objectId";
    public static final String OBJECT_NAME = "objectName";

}
