/*
 * Wraps the server's playlist operations as typed calls on top of the inherited request helpers.
 * Listing playlists, listing a playlist's songs and the two deletions go out as GET requests with
 * URL-encoded queries. Creating, renaming, setting the default, adding and moving go out as POST
 * requests with a JSON body, and the reply must carry a true success field. Parsed arrays become
 * entities through EntityBuilder, IO and JSON failures are rethrown as
 * UnsuccessfulRequestException, and NotAuthenticatedException from a 401 reply passes through
 * unchanged. Song parsing and every query use the language set on the calling thread, so
 * setLanguage should run on that thread first.
 */
package com.evmefen.etarab.net;

import com.evmefen.etarab.entities.ItemType;
import com.evmefen.etarab.entities.MoveDirection;
import com.evmefen.etarab.entities.Playlist;
import com.evmefen.etarab.entities.Song;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistClient extends RestClient {
    /**
     * The url is a prefix that endpoint names are glued onto directly, e.g. url + "getplaylists" +
     * ".aspx?" + query, so it needs its trailing slash.
     */
    public PlaylistClient(String url) {
        super(url);
    }

    /**
     * Sends the page number as the PAGE query field after the version and language pairs, and
     * returns one Playlist per array element in server order; an empty array, or a bare "]" that
     * executeGetRequest rewrites to "[]", gives an empty list.
     */
    public List<Playlist> getPlaylists(int page)
            throws UnsuccessfulRequestException, NotAuthenticatedException {
        try {
            String query = encodeQuery(Fields.PAGE, page);
            JSONArray response = new JSONArray(executeGetRequest("getplaylists", query));
            List<Playlist> playlists = new ArrayList<Playlist>();
            for(int i = 0; i < response.length(); ++i) {
                playlists.add(EntityBuilder.buildPlaylist(response.getJSONObject(i)));
            }
            return playlists;
        } catch (IOException e) {
            throw new UnsuccessfulRequestException(e);
        } catch (JSONException e) {
            throw new UnsuccessfulRequestException(e);
        }
    }

    /**
     * Returns the new playlist's id from the reply's PLAYLIST_ID field; if that field is missing,
     * getString throws JSONException, which reaches the caller as UnsuccessfulRequestException.
     */
    public String createPlaylist(String name)
            throws NotAuthenticatedException, UnsuccessfulRequestException {
        try {
            JSONObject request = new JSONObject();
            request.put(Fields.PLAYLIST_NAME, name);
            JSONObject response = new JSONObject(executePostRequest("createPlaylist", request));
            // Success is checked before the id is read, so a refused request reports the server's
            // whole reply rather than a missing-field error.
            validateResponseForPostRequest(response);
            return response.getString(Fields.PLAYLIST_ID);
        } catch (IOException e) {
            throw new UnsuccessfulRequestException(e);
        } catch (JSONException e) {
            throw new UnsuccessfulRequestException(e);
        }
    }

    /**
     * Only the success flag of the reply is checked; nothing from it is returned.
     */
    public void updatePlaylistInfo(String id, String name)
            throws NotAuthenticatedException, UnsuccessfulRequestException {
        try {
            JSONObject request = new JSONObject();
            request.put(Fields.PLAYLIST_ID, id);
            request.put(Fields.PLAYLIST_NAME, name);
            JSONObject response = new JSONObject(executePostRequest("updatePlaylist", request));
            validateResponseForPostRequest(response);
        } catch (IOException e) {
            throw new UnsuccessfulRequestException(e);
        } catch (JSONException e) {
            throw new UnsuccessfulRequestException(e);
        }
    }

    public void setDefaultPlaylist(String id)
            throws NotAuthenticatedException, UnsuccessfulRequestException {
        try {
            JSONObject request = new JSONObject();
            request.put(Fields.PLAYLIST_ID, id);
            JSONObject response = new JSONObject(executePostRequest("setDefaultPlaylist", request));
            validateResponseForPostRequest(response);
        } catch (IOException e) {
            throw new UnsuccessfulRequestException(e);
        } catch (JSONException e) {
            throw new UnsuccessfulRequestException(e);
        }
    }

    /**
     * Like getPlaylists but keyed by playlist id as well as page, and each element is built as a
     * Song whose fields depend on whether the thread's language is English.
     */
    public List<Song> getPlaylistContent(String id, int page)
            throws NotAuthenticatedException, UnsuccessfulRequestException {
        try {
            String query = encodeQuery(Fields.PLAYLIST_ID, id, Fields.PAGE, page);
            JSONArray response = new JSONArray(executeGetRequest("playListContent", query));
            List<Song> songs = new ArrayList<Song>();
            for(int i = 0; i < response.length(); ++i) {
                songs.add(EntityBuilder.buildSong(response.getJSONObject(i), isEnglish()));
            }
            return songs;
        } catch (IOException e) {
            throw new UnsuccessfulRequestException(e);
        } catch (JSONException e) {
            throw new UnsuccessfulRequestException(e);
        }
    }

    /**
     * The request carries only the lowercased item type and the object id, with no playlist id; a
     * constant named ALBUM would be sent as "album".
     */
    public void addItemToPlaylist(ItemType type, String objectId)
            throws NotAuthenticatedException, UnsuccessfulRequestException {
        try {
            JSONObject request = new JSONObject();
            request.put(Fields.OBJECT_TYPE, type.name().toLowerCase());
            request.put(Fields.OBJECT_ID, objectId);
            JSONObject response = new JSONObject(executePostRequest("addToPlaylist", request));
            validateResponseForPostRequest(response);
        } catch (IOException e) {
            throw new UnsuccessfulRequestException(e);
        } catch (JSONException e) {
            throw new UnsuccessfulRequestException(e);
        }
    }

    /**
     * Direction is sent lowercased and the count as a string, e.g. 3 becomes "3"; zero or negative
     * counts are passed on unchanged.
     */
    public void moveSongInPlaylist(String songId, String playlistId,
                                   MoveDirection direction, int numberOfPositionsToMove)
            throws NotAuthenticatedException, UnsuccessfulRequestException {
        try {
            JSONObject request = new JSONObject();
            request.put(Fields.PLAYLIST_ID, playlistId);
            request.put(Fields.SONG_ID, songId);
            request.put(Fields.MOVE_DIRECTION, direction.name().toLowerCase());
            request.put(Fields.NUMBER_OF_POSITIONS_TO_MOVE, String.valueOf(numberOfPositionsToMove));
            JSONObject response = new JSONObject(executePostRequest("moveSongInPlaylist", request));
            validateResponseForPostRequest(response);
        } catch (IOException e) {
            throw new UnsuccessfulRequestException(e);
        } catch (JSONException e) {
            throw new UnsuccessfulRequestException(e);
        }
    }

    /**
     * The reply body is returned by executeGetRequest and dropped here, so only IO errors and a
     * 401 reach the caller. encodeQuery sits outside the try because it throws no checked
     * exception.
     */
    public void deletePlaylist(String playlistId)
            throws NotAuthenticatedException, UnsuccessfulRequestException {
        String query = encodeQuery(Fields.PLAYLIST_ID, playlistId);
        try {
            executeGetRequest("deletePlaylist", query);
        } catch (IOException e) {
            throw new UnsuccessfulRequestException(e);
        }
    }

    /**
     * Same pattern as deletePlaylist, with the song id added to the query.
     */
    public void deleteSongFromPlaylist(String playlistId, String songId)
            throws NotAuthenticatedException, UnsuccessfulRequestException {
        String query = encodeQuery(Fields.PLAYLIST_ID, playlistId, Fields.SONG_ID, songId);
        try {
            executeGetRequest("deleteSongFromPlaylist", query);
        } catch (IOException e) {
            throw new UnsuccessfulRequestException(e);
        }
    }
}
