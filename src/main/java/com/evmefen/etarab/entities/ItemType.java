/*
 * Tags an item's kind, such as the type stored in ShareableItem.
 */
package com.evmefen.etarab.entities;

public enum ItemType {SONG, ALBUM, ARTIST, FEATURED_ITEM, PLAYLIST, FOLLOW}
