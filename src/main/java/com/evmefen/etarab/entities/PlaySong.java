/*
 * Abstract read-only contract for a playable track, exposing its metadata and its related album,
 * artist and Song for subclasses to supply.
 */
package com.evmefen.etarab.entities;

public abstract class PlaySong {

    public abstract boolean isHighQuality();

    public abstract String getIcon();

    public abstract String getTime();

    public abstract String getName();

    public abstract Album getAlbum();

    public abstract boolean isSingle();

    public abstract String getId();

    public abstract Artist getArtist();

    public abstract Song getSong();
}
