/*
 * Turns JSON objects from server responses into entity objects: follow state, ads, albums,
 * artists, songs, featured items and playlists. Scalar values go through the safe helpers, which
 * give null for an absent key and otherwise read the value as a string and parse it. buildArtist
 * calls buildAlbum and buildSong for its nested lists, and buildAlbum calls buildSong for its
 * tracks. After each child is built, the parent overwrites some of the child's fields, such as
 * version and artist. The only shared state is the fixed device-code table.
 */
package com.evmefen.etarab.net;

import com.evmefen.etarab.entities.Action;
import com.evmefen.etarab.entities.AdMode;
import com.evmefen.etarab.entities.Album;
import com.evmefen.etarab.entities.Artist;
import com.evmefen.etarab.entities.FeaturedItem;
import com.evmefen.etarab.entities.Follow;
import com.evmefen.etarab.entities.ItemType;
import com.evmefen.etarab.entities.Playlist;
import com.evmefen.etarab.entities.Song;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntityBuilder {

    /**
     * Maps one-letter downloadedFrom codes to display names; an absent key or an unknown code
     * gives null, since the map holds no null key.
     */
    private static final Map<String, String> DEVICES = new HashMap<String, String>(){{
        put("B", "BlackBerry");
        put("W", "Windows");
        put("M", "Mac");
        put("A", "Android");
        put("I", "iOS");
    }};

    /**
     * Reads the "followed" flag and takes the id from the caller rather than from the JSON.
     */
    public static Follow checkFollow(JSONObject jsonObject, String id) throws JSONException {
        Follow follow = new Follow();
        follow.setVersion(safeGet(jsonObject, Fields.VERSION));
        follow.setFollowed(safeBoolean(jsonObject, Fields.FOLLOWED));
        follow.setId(id);
        return follow;
    }

    /**
     * Unlike the two-argument overload, this reads the "success" key into the followed flag and
     * leaves the id unset.
     */
    public static Follow checkFollow(JSONObject jsonObject) throws JSONException {
        Follow follow = new Follow();
        follow.setVersion(safeGet(jsonObject, Fields.VERSION));
        follow.setFollowed(safeBoolean(jsonObject, Fields.SUCCESS));
        return follow;
    }

    /**
     * Same body as the one-argument checkFollow.
     */
    public static Follow handleFollow(JSONObject jsonObject) throws JSONException {
        Follow follow = new Follow();
        follow.setVersion(safeGet(jsonObject, Fields.VERSION));
        follow.setFollowed(safeBoolean(jsonObject, Fields.SUCCESS));
        return follow;
    }

    public static Follow getFollowCount(JSONObject jsonObject) throws JSONException {
        Follow follow = new Follow();
        follow.setVersion(safeGet(jsonObject, Fields.VERSION));
        // Count stays null when the key is absent; a non-integer string throws
        // NumberFormatException.
        follow.setCount(safeInt(jsonObject, Fields.FOLLOW_COUNT));
        return follow;
    }

    public static AdMode buildAd(JSONObject jsonObject) throws JSONException {
        AdMode ad = new AdMode();
        ad.setUrl(safeGet(jsonObject, Fields.URL));
        ad.setLinkUrl(safeGet(jsonObject, Fields.LINKURL));
        // Null when absent; any value other than "true", ignoring case, gives false.
        ad.setGetMoreInfo(safeBoolean(jsonObject, Fields.GETMOREINFO));
        return ad;
    }

    public static boolean buildGender(JSONObject jsonObject) throws JSONException {
        Boolean success = safeBoolean(jsonObject, Fields.SUCCESS);
        // An absent key gives false rather than null.
        return success == null ? false : success;
    }

    public static Album buildAlbum(JSONObject json, boolean english) throws JSONException {
        Album album = new Album();
        album.setVersion(safeGet(json, Fields.VERSION));
        album.setId(safeGet(json, Fields.ALBUM_ID));
        // The single albumName key fills either the English or the Arabic name, chosen by the
        // flag; the other name stays unset.
        if (english) {
            album.setEnglishName(safeGet(json, Fields.ALBUM_NAME));
        } else {
            album.setArabicName(safeGet(json, Fields.ALBUM_NAME));
        }
        album.setIcon(safeGet(json, Fields.ALBUM_ICON));
        // Falls back to the generic "icon" key only when albumIcon is absent, which is the reverse
        // of the precedence buildSong uses.
        if(album.getIcon() == null){
            album.setIcon(safeGet(json, Fields.ICON));
        }
        album.setReleasedDate(safeGet(json, Fields.RELEASED_DATE));
        album.setRating(safeFloat(json, Fields.RATING));
        album.setNumberOfRatings(safeInt(json, Fields.NUMBER_OF_RATINGS));
        album.setTotalTime(safeGet(json, Fields.TOTAL_TIME));
        // The actions array is required; json.getJSONArray throws JSONException when it is
        // missing.
        album.setActions(buildActions(json.getJSONArray(Fields.ACTIONS)));
        album.setDownloadedFrom(DEVICES.get(safeGet(json, Fields.DOWNLOADED_FROM)));
        if (json.has(Fields.ARTIST_ID)) {
            Artist artist = new Artist();
            // Once artistId is present, artistName must be too, or getString throws; the name goes
            // to setName, not to a language-specific name.
            artist.setId(json.getString(Fields.ARTIST_ID));
            artist.setName(json.getString(Fields.ARTIST_NAME));
            // Artist ratings are read only when the count key exists, so artistRating may still
            // come back null.
            if (json.has(Fields.NUMBER_OF_ARTIST_RATINGS)) {
                artist.setNumberOfRatings(safeInt(json, Fields.NUMBER_OF_ARTIST_RATINGS));
                artist.setRating(safeFloat(json, Fields.ARTIST_RATING));
            }
            album.setArtist(artist);
        }
        if (json.has(Fields.SONGS)) {
            List<Song> songs = new ArrayList<Song>();
            JSONArray jsonSongs = json.getJSONArray(Fields.SONGS);
            for (int i = 0; i < jsonSongs.length(); i++) {
                Song song = buildSong(jsonSongs.getJSONObject(i), english);
                // Each track takes the album's version, artist and release date, replacing
                // whatever buildSong read from the track JSON.
                song.setVersion(album.getVersion());
                song.setAlbum(album);
                song.setArtist(album.getArtist());
                song.setReleasedDate(album.getReleasedDate());
                // Track number comes from the array position, so the third element gets 3 even
                // when its own numberOfTrackInAlbum says otherwise.
                song.setNumberOfTrackInAlbum(i + 1);
                songs.add(song);
            }
            album.setSongs(songs);
        }
        return album;
    }

    public static Artist buildArtist(JSONObject json, boolean english) throws JSONException {
        Artist artist = new Artist();
        artist.setId(safeGet(json, Fields.ARTIST_ID));
        if (english) {
            artist.setEnglishName(safeGet(json, Fields.ARTIST_NAME));
        } else {
            artist.setArabicName(safeGet(json, Fields.ARTIST_NAME));
        }
        artist.setVersion(safeGet(json, Fields.VERSION));
        artist.setIcon(safeGet(json, Fields.ARTIST_ICON));
        artist.setRating(safeFloat(json, Fields.RATING));
        artist.setNumberOfRatings(safeInt(json, Fields.NUMBER_OF_RATINGS));
        artist.setNumberOfAlbums(safeInt(json, Fields.NUMBER_OF_ALBUMS));
        artist.setNumberOfSongs(safeInt(json, Fields.NUMBER_OF_SONGS));
        // Actions are required here as well; a missing array throws JSONException.
        artist.setActions(buildActions(json.getJSONArray(Fields.ACTIONS)));

        // One counter is shared by the three loops below; each loop resets it to 0.
        int i;
        if (json.has(Fields.ALBUMS)) {
            JSONArray jsonAlbums = json.getJSONArray(Fields.ALBUMS);
            List<Album> albums = new ArrayList<Album>();
            for (i = 0; i < jsonAlbums.length(); i++) {
                Album album = buildAlbum(jsonAlbums.getJSONObject(i), english);
                // Each nested album takes this artist's version and this artist object, replacing
                // the artist buildAlbum built from the album JSON.
                album.setVersion(artist.getVersion());
                album.setArtist(artist);
                albums.add(album);
            }
            artist.setAlbums(albums);
        }
        if (json.has(Fields.SINGLES)) {
            JSONArray jsonSingles = json.getJSONArray(Fields.SINGLES);
            List<Song> singles = new ArrayList<Song>();
            for (i = 0; i < jsonSingles.length(); i++) {
                Song single = buildSong(jsonSingles.getJSONObject(i), english);
                // Singles take this artist and this artist's version; any album that buildSong
                // attached stays.
                single.setArtist(artist);
                single.setVersion(artist.getVersion());
                singles.add(single);
            }
            artist.setSingles(singles);
        }
        if (json.has(Fields.TRACKS_IN_MIXED_CDS)) {
            JSONArray jsonTracks = json.getJSONArray(Fields.TRACKS_IN_MIXED_CDS);
            List<Song> songs = new ArrayList<Song>();
            for (i = 0; i < jsonTracks.length(); i++) {
                Song song = buildSong(jsonTracks.getJSONObject(i), english);
                song.setArtist(artist);
                song.setVersion(artist.getVersion());
                songs.add(song);
            }
            // Tracks on mixed CDs get the same artist and version stamping and are stored through
            // setMixedCDs.
            artist.setMixedCDs(songs);
        }
        return artist;
    }

    public static Song buildSong(JSONObject json, boolean english) throws JSONException {
        Song song = new Song();
        song.setVersion(safeGet(json, Fields.VERSION));
        song.setId(safeGet(json, Fields.SONG_ID));
        if (english) {
            song.setEnglishName(safeGet(json, Fields.SONG_NAME));
        } else {
            song.setArabicName(safeGet(json, Fields.SONG_NAME));
        }
        song.setReleasedDate(safeGet(json, Fields.RELEASED_DATE));
        song.setRating(safeFloat(json, Fields.RATING));
        song.setNumberOfRatings(safeInt(json, Fields.NUMBER_OF_RATINGS));
        song.setNumberOfTrackInAlbum(safeInt(json, Fields.NUMBER_OF_TRACK_IN_ALBUM));
        // Time is first taken from totalTime; a "time" key below replaces it, so
        // {"totalTime":"3:10","time":"3:12"} yields "3:12".
        song.setTime(safeGet(json, Fields.TOTAL_TIME));
        song.setDownloadedFrom(DEVICES.get(safeGet(json, Fields.DOWNLOADED_FROM)));

        if (json.has(Fields.TIME)) {
            song.setTime(safeGet(json, Fields.TIME));
        }

        // A nested artist is made only when artistId is present, and it inherits the song's
        // version.
        if (json.has(Fields.ARTIST_ID)) {
            Artist artist = new Artist();
            artist.setId(safeGet(json, Fields.ARTIST_ID));
            if (english) {
                artist.setEnglishName(safeGet(json, Fields.ARTIST_NAME));
            } else {
                artist.setArabicName(safeGet(json, Fields.ARTIST_NAME));
            }
            // Only the generic "icon" key sets this artist icon; the same key may also set the
            // album icon below.
            if (json.has(Fields.ICON)) {
                artist.setIcon(safeGet(json, Fields.ICON));
            }
            artist.setVersion(song.getVersion());
            song.setArtist(artist);
        }

        if (json.has(Fields.ALBUM_ID)) {
            Album album = new Album();
            album.setId(safeGet(json, Fields.ALBUM_ID));
            if (english) {
                album.setEnglishName(safeGet(json, Fields.ALBUM_NAME));
            } else {
                album.setArabicName(safeGet(json, Fields.ALBUM_NAME));
            }
            // Here "icon", when present, overrides albumIcon, so a JSON with both gives the album
            // the "icon" value.
            album.setIcon(safeGet(json, Fields.ALBUM_ICON));
            if (json.has(Fields.ICON))
                album.setIcon(safeGet(json, Fields.ICON));
            album.setVersion(song.getVersion());
            // Needs the artist block above to run first; when there was no artistId the album's
            // artist is null.
            album.setArtist(song.getArtist());
            song.setAlbum(album);
        }
        // Actions are required; a missing array throws JSONException.
        song.setActions(buildActions(json.getJSONArray(Fields.ACTIONS)));
        // Without an albumId there is no album, so SHOW_ALBUM is taken out of the actions.
        if (song.getAlbum() == null) {
            song.getActions().remove(Action.SHOW_ALBUM);
        }
        return song;
    }

    public static FeaturedItem buildFeaturedItem(JSONObject json) throws JSONException {
        FeaturedItem item = new FeaturedItem();
        item.setId(safeGet(json, Fields.ITEM_ID));
        item.setName(safeGet(json, Fields.ITEM_NAME));
        item.setVersion(safeGet(json, Fields.VERSION));
        item.setIcon(safeGet(json, Fields.ICON));
        // itemType is required. A missing key ends in a NullPointerException from toUpperCase, and
        // a value matching no ItemType constant ends in IllegalArgumentException. Upper-cased by
        // English rules, so a Turkish default locale keeps "artist" an ARTIST.
        item.setType(ItemType.valueOf(safeGet(json, Fields.ITEM_TYPE).toUpperCase(Locale.ENGLISH)));
        item.setAlbumId(safeGet(json, Fields.ALBUM_ID));
        item.setSongId(safeGet(json, Fields.SONG_ID));
        item.setTime(safeGet(json, Fields.TIME));
        item.setRating(safeFloat(json, Fields.RATING));
        item.setReleasedDate(safeGet(json, Fields.RELEASED_DATE));
        // An Artist is attached in every case, even when artistId and artistName are absent and
        // both are null.
        Artist artist = new Artist();
        artist.setId(safeGet(json, Fields.ARTIST_ID));
        artist.setName(safeGet(json, Fields.ARTIST_NAME));
        item.setArtist(artist);
        return item;
    }

    public static Playlist buildPlaylist(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.setId(safeGet(json, Fields.PLAYLIST_ID));
        playlist.setName(safeGet(json, Fields.PLAYLIST_NAME));
        playlist.setVersion(safeGet(json, Fields.VERSION));
        playlist.setNumberOfArtists(safeInt(json, Fields.NUMBER_OF_ARTISTS));
        playlist.setNumberOfSongs(safeInt(json, Fields.NUMBER_OF_SONGS));
        playlist.setTotalTime(safeGet(json, Fields.TOTAL_TIME));
        // Null when isDefault is absent; any value other than "true", ignoring case, is false.
        playlist.setDefault(safeBoolean(json, Fields.IS_DEFAULT));
        return playlist;
    }

    /**
     * Only SONG, ALBUM and ARTIST are handled; other types throw IllegalArgumentException, and a
     * null type throws NullPointerException from the switch.
     */
    public static Object buildEntityByType(ItemType type, JSONObject json, boolean english) throws JSONException {
        switch (type) {
            case SONG:
                return buildSong(json, english);
            case ALBUM:
                return buildAlbum(json, english);
            case ARTIST:
                return buildArtist(json, english);
            default:
                throw new IllegalArgumentException("Type '" + type + "' is not supported yet");
        }
    }

    /**
     * Copies objectId and objectName into the type-specific keys of the caller's JSONObject, which
     * changes that object, then delegates; json.get throws JSONException when either source key is
     * missing.
     */
    public static Object buildEntityWithObjectIdByType(ItemType type, JSONObject json, boolean english) throws JSONException {
        switch (type) {
            case SONG:
                json.put(Fields.SONG_ID, json.get(Fields.OBJECT_ID));
                json.put(Fields.SONG_NAME, json.get(Fields.OBJECT_NAME));
                return buildSong(json, english);
            case ALBUM:
                json.put(Fields.ALBUM_ID, json.get(Fields.OBJECT_ID));
                json.put(Fields.ALBUM_NAME, json.get(Fields.OBJECT_NAME));
                return buildAlbum(json, english);
            // ARTIST is not handled here, unlike buildEntityByType.
            default:
                throw new IllegalArgumentException("Type " + type + " is not supported");
        }
    }

    /**
     * Gives null for an absent key; for a present key the result comes from getString.
     */
    private static String safeGet(JSONObject jsonObject, String field) throws JSONException {
        return jsonObject.has(field) ? jsonObject.getString(field) : null;
    }

    private static Float safeFloat(JSONObject jsonObject, String field) throws JSONException {
        // A present value must parse as a float, so "4.5" gives 4.5f while "n/a" throws
        // NumberFormatException, which is unchecked and not a JSONException.
        return jsonObject.has(field) ? Float.parseFloat(jsonObject.getString(field)) : null;
    }

    private static Integer safeInt(JSONObject jsonObject, String field) throws JSONException {
        // A present value must be a plain integer: "12" gives 12, while "12.0" or "" throws
        // NumberFormatException.
        return jsonObject.has(field) ? Integer.parseInt(jsonObject.getString(field)) : null;
    }

    private static Boolean safeBoolean(JSONObject jsonObject, String field) throws JSONException {
        // A present value is true only for "true", ignoring case; "1" or "yes" give false.
        return jsonObject.has(field) ? Boolean.parseBoolean(jsonObject.getString(field)) : null;
    }

    private static Set<Action> buildActions(JSONArray jsonActions) throws JSONException {
        // Uses an EnumSet, so duplicate action strings collapse into one entry and iteration
        // follows the order in which Action declares its constants.
        Set<Action> actions = EnumSet.noneOf(Action.class);
        for (int j = 0; j < jsonActions.length(); j++) {
            actions.add(Action.getAction(jsonActions.getString(j)));
        }
        // Prints the raw array to standard output on every call.
        System.out.println("action : " + jsonActions.toString());
        return actions;
    }

    private static boolean isEnableFollow(Set<Action> actions) {
        // Returns true only for a two-element set whose members are both INFO or ADD_TO_PLAYLIST,
        // which in a set means exactly {INFO, ADD_TO_PLAYLIST}; {INFO, SHOW_ALBUM} gives false.
        if(actions.size() == 2){
            for (Action action : actions) {
                if(action == Action.INFO || action == Action.ADD_TO_PLAYLIST){
                    continue;
                } else {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

}
