package com.evmefen.etarab.net;

import android.util.Log;

import com.evmefen.etarab.entities.ItemType;
import com.evmefen.etarab.entities.ShareableItem;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>MiscClient</code> provides methods for miscellaneous operations.
 *
 */
public class MiscClient extends RestClient {

    /**
     * Android OS.
     */
    protected static final int OS_ANDROID = 3;

    /**
     * Creates the instance of <code>MiscClient</code>.
     *
     * @param url base path to the web service
     */
    public MiscClient(String url) {
        super(url);
    }

    /**
     * Notifies the server that an item has been downloaded.
     *
     * @param itemId identifier of the object
     * @param num    download count sent to the server
     * @throws com.evmefen.etarab.net.UnsuccessfulRequestException
     */

    public void notifyDownload(String itemId, int num) throws UnsuccessfulRequestException {
        try {
            // OS is sent as the numeric code 3, not as a name.
            String params = encodeQuery(Fields.OS, OS_ANDROID, Fields.NUM, num,
                    Fields.ITEM, itemId);
            executeGetRequest("DoIncrement", params);
        } catch (NotAuthenticatedException e) {
            throw new UnsuccessfulRequestException(e);
        } catch (IOException e) {
            throw new UnsuccessfulRequestException(e);
        }
    }

    /**
     * Notifies the server that a song has been play.
     *
     * @param songnumber song identifier
     * @throws com.evmefen.etarab.net.UnsuccessfulRequestException
     */

    public void notifySongPlayed(String songnumber) throws UnsuccessfulRequestException {
        try {
            String params = encodeQuery("songnumber", songnumber);
            executeGetRequest("DoIncrementPlayCount", params);
        } catch (NotAuthenticatedException e) {
            throw new UnsuccessfulRequestException(e);
        } catch (IOException e) {
            throw new UnsuccessfulRequestException(e);
        }
    }

    /**
     * Notifies the server that an album has been play.
     *
     * @param albumnumber album identifier
     * @throws com.evmefen.etarab.net.UnsuccessfulRequestException
     */

    public void notifyAlbumPlayed(String albumnumber) throws UnsuccessfulRequestException {
        try {
            String params = encodeQuery("albumnumber", albumnumber);
            executeGetRequest("DoIncrementAlbumPlayCount", params);
        } catch (NotAuthenticatedException e) {
            throw new UnsuccessfulRequestException(e);
        } catch (IOException e) {
            throw new UnsuccessfulRequestException(e);
        }
    }

    /**
     * Updates rating for a song.
     *
     * @param songId identifier of the song
     * @param rating new rating
     * @throws com.evmefen.etarab.net.NotAuthenticatedException
     * @throws com.evmefen.etarab.net.UnsuccessfulRequestException
     */

    public void updateSongRating(String songId, int rating) throws NotAuthenticatedException, UnsuccessfulRequestException {
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put(Fields.OBJECT_TYPE, Fields.SONG);
            jsonRequest.put(Fields.OBJECT_ID, songId);
            // The rating is sent as a string, so 4 goes out as "4".
            jsonRequest.put(Fields.RATING, String.valueOf(rating));
            // The response is only logged and never checked. The update counts as done whenever no
            // exception is thrown.
            String jsonResponse = executePostRequest("updateRating", jsonRequest);
            Log.d(MiscClient.class.getSimpleName(), "From update: " + jsonResponse);
        } catch (JSONException e) {
            throw new UnsuccessfulRequestException(e);
        } catch (IOException e) {
            throw new UnsuccessfulRequestException(e);
        }
    }

    /**
     * Defines whether current user has rights to download an item.
     *
     * @param type   item type
     * @param itemId identifier of the object
     * @return true if user can download
     * @throws com.evmefen.etarab.net.NotAuthenticatedException
     * @throws com.evmefen.etarab.net.UnsuccessfulRequestException
     */

    public boolean okToDownload(ItemType type, String itemId) throws NotAuthenticatedException, UnsuccessfulRequestException {
        try {
            // The type name is lower-cased, so ALBUM is sent as album. For playlists both song and
            // album are sent as 0; otherwise both carry itemId.
            String params = encodeQuery(Fields.TYPE, type.name().toLowerCase(), Fields.OS, OS_ANDROID,
                    Fields.SONG, type == ItemType.PLAYLIST ? 0 : itemId,
                    Fields.ALBUM, type == ItemType.PLAYLIST ? 0 : itemId);
            String resp = executeGetRequest("OK2Download", params);
            // Status is compared case-insensitively, so OK also passes. A missing status key
            // throws JSONException, which surfaces as UnsuccessfulRequestException.
            String status = new JSONObject(resp).getString("status").toLowerCase();
            return "ok".equals(status);
        } catch (IOException e) {
            throw new UnsuccessfulRequestException(e);
        } catch (JSONException e) {
            throw new UnsuccessfulRequestException(e);
        }
    }

    /**
     * Obtains background image URL.
     *
     * @return background image URL
     * @throws com.evmefen.etarab.net.UnsuccessfulRequestException
     */

    public String getBackgroundImageUrl() throws UnsuccessfulRequestException {
        try {
            // Always requests resolution 1.
            String params = encodeQuery("res", 1);
            String jsonResponseStr = executeGetRequest("getiPadBGImage", params);
            JSONObject jsonResponse = new JSONObject(jsonResponseStr);
            return jsonResponse.getString("imageUrl");
        } catch (JSONException e) {
            throw new UnsuccessfulRequestException(e);
        } catch (IOException e) {
            throw new UnsuccessfulRequestException(e);
        } catch (NotAuthenticatedException e) {
            throw new UnsuccessfulRequestException(e);
        }
    }

    /**
     * Shares a song or an album with other users using email.
     *
     * @param shareableItem instance of item which has to be shared
     * @param senderEmail  email of the sender
     * @param receiverEmail email of the receiver
     * @return {@code Object[]} with 2 elements:
     * either Boolean with <i>true</i> value and info message on success
     * or Boolean with <i>false</i> value and error message string otherwise
     * @throws com.evmefen.etarab.net.NotAuthenticatedException
     * @throws com.evmefen.etarab.net.UnsuccessfulRequestException
     */

    public Object[] shareByEmail(ShareableItem shareableItem, String senderEmail, String receiverEmail)
            throws NotAuthenticatedException, UnsuccessfulRequestException {
        try {
            // Both album and song ids are sent whatever the item type. The type is lower-cased as
            // in okToDownload.
            String params = encodeQuery(Fields.TYPE, shareableItem.getType().toString().toLowerCase(),
                    "senderEmail", senderEmail, "receiverEmail", receiverEmail,
                    Fields.ALBUM, shareableItem.getAlbumId(), Fields.SONG, shareableItem.getSongId());
            JSONObject jsonResponse = new JSONObject(executeGetRequest("ShareByMail", params));
            // Only the key matching the outcome is read: message on success, error otherwise. Its
            // absence throws JSONException, which is wrapped as UnsuccessfulRequestException.
            return Boolean.parseBoolean(jsonResponse.getString(Fields.SUCCESS)) ? new Object[]{true, jsonResponse.getString(Fields.MESSAGE)}
                    : new Object[]{false, jsonResponse.getString(Fields.ERROR)};
        } catch (IOException e) {
            throw new UnsuccessfulRequestException(e);
        } catch (JSONException e) {
            throw new UnsuccessfulRequestException(e);
        }
    }

}
