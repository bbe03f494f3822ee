/*
 * Lists the user actions offered on items, each tied to a string key. getAction maps a key back to
 * its constant.
 */
package com.evmefen.etarab.entities;

public enum Action {
    DOWNLOAD("download"), INFO("info"), ADD_TO_PLAYLIST("addToPlaylist"), SHARE_TO_SOCIAL("shareToSocial"),
    SHOW_ARTIST("showArtist"), SHOW_ALBUM("showAlbum"), MOVE("move"), PLAY("play"), PLAY_ALL("play_all"),
    DELETE("delete"), SORT("sort"), ALL_SONGS("allSongs"),Follow_Artist("Follow_Artist");

    private String name;

    private Action(String name) {
        this.name = name;
    }

    /**
     * Scans every constant and compares keys case-sensitively. A null or unknown key throws
     * IllegalArgumentException rather than returning null.
     */
    public static Action getAction(String name) {
        for (Action action : Action.values()) {
            if (action.name.equals(name)) {
                return action;
            }
        }
        throw new IllegalArgumentException("No action with name '" + name + "' found.");
    }
}
