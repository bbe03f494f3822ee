/*
 * Describes one track, either a remote download or a local file, along with its cache status,
 * artwork, listening data and tag fields. The two constructors differ only in whether they set
 * sourceUrl or localPath, and each derives name from that value through FileUtils.getName. Every
 * other field is filled through setters. Equality rests on id and localPath, and AudioService
 * plays a track from getLocalPath. The class is Serializable, so a Playlist holding these can be
 * carried in an Intent extra.
 */
package com.evmefen.etarab.model;

import android.net.Uri;
import android.text.TextUtils;

import com.evmefen.etarab.util.FileUtils;

import java.io.Serializable;
import java.util.Date;

public class MusicEntity implements Serializable {

    /**
     * Null until setId is called; two entities with null ids can still compare equal in equals.
     */
    private Long id;

    private String name;

    private String localPath;

    private String sourceUrl;

    private String artworkPath;

    private String artworkUrl;

    /**
     * Both constructors leave this at NEW until setStatus changes it.
     */
    private CacheStatus status = CacheStatus.NEW;

    private boolean isHQ = false;

    private Date downloadDate;

    private int listenCount;
    
    private String title, artist, album, comments, year;
    
    public int duration;
    public String durationString;
    public String trackNumber;

    public MusicEntity(final Uri download) {
        // Only the string form of the Uri is kept, and localPath stays null, so getFileName
        // returns null until setLocalPath is called.
        this.sourceUrl = download.toString();
        this.name = FileUtils.getName(sourceUrl);
    }

    public MusicEntity(final String file) {
        this.localPath = file;
        // For a local file sourceUrl stays null; only the path feeds the name.
        this.name = FileUtils.getName(localPath);
    }

    public final Long getId() {
        return this.id;
    }

    public final void setId(final Long id) {
        this.id = id;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Get file name from localPath. If localPath is empty return null.
     * @return file name from localPath
     */
    public final String getFileName() {
        // A plain path parses as a relative Uri, so "/music/a.mp3" yields "a.mp3".
        return TextUtils.isEmpty(localPath) ? null : Uri.parse(localPath).getLastPathSegment();
    }

    public final void setName(final String fileName) {
        this.name = fileName;
    }

    public final String getLocalPath() {
        return this.localPath;
    }

    public final void setLocalPath(final String filepath) {
        this.localPath = filepath;
    }

    public final String getSourceUrl() {
        return this.sourceUrl;
    }

    public final void setSourceUrl(final String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public final String getArtworkPath() {
        return this.artworkPath;
    }

    public final void setArtworkPath(final String artworkPath) {
        this.artworkPath = artworkPath;
    }

    public final String getArtworkUrl() {
        return this.artworkUrl;
    }

    public final void setArtworkUrl(final String artWorkUrl) {
        this.artworkUrl = artWorkUrl;
    }

    public final CacheStatus getStatus() {
        return this.status;
    }

    public final void setStatus(final CacheStatus status) {
        this.status = status;
    }

    public final boolean isHQ() {
        return this.isHQ;
    }

    public final void setHQ(final boolean isHQ) {
        this.isHQ = isHQ;
    }

    public final Date getDownloadDate() {
        return this.downloadDate;
    }

    public final void setDownloadDate(final Date downloadDate) {
        this.downloadDate = downloadDate;
    }

    public final int getListenCount() {
        return this.listenCount;
    }

    public final void setListenCount(final int listenCount) {
        this.listenCount = listenCount;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(final String title) {
        this.title = title;
    }

    public final String getArtist() {
        return this.artist;
    }

    public final void setArtist(final String artist) {
        this.artist = artist;
    }

    public final String getAlbum() {
        return this.album;
    }

    public final void setAlbum(final String album) {
        this.album = album;
    }

    public final String getComments() {
        return this.comments;
    }

    /**
     * Although named in the singular, this writes the comments field that getComments returns.
     */
    public final void setComment(final String comments) {
        this.comments = comments;
    }

    public final String getYear() {
        return this.year;
    }

    public final void setYear(final String year) {
        this.year = year;
    }

    /**
     * Equal only when the ids match and the local paths match, with paths compared ignoring case;
     * two null ids or two null paths match.
     */
    @Override
    public boolean equals(final Object o) {
        MusicEntity e = (MusicEntity) o;

        return e != null && (this.id == null ? e.getId() == null : this.id.equals(e.getId()))
                && (this.localPath == null ? e.getLocalPath() == null : this.localPath.equalsIgnoreCase(e.getLocalPath()));
    }
    
    public String toString(){
        // Joins id, name, local path, status and source URL with colons, printing "null" for unset
        // values, for example "5:a.mp3:/music/a.mp3:CACHED:null".
        return getId() + ":" + getName() + ":" + getLocalPath() + ":" + getStatus() + ":" + getSourceUrl();
    }
}
