// Small replacement for the MyID3 tag library (on mp3agic): the values of a tag.
package org.cmc.music.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A null or empty value leaves its field out of the written tag.
 */
public class MusicMetadata {

	private String songTitle;
	private String artist;
	private String album;
	private String track;
	private String genre;
	private List<ImageData> pictureList = new ArrayList<ImageData>();

	public String getSongTitle() {
		return songTitle;
	}

	public void setSongTitle(String songTitle) {
		this.songTitle = songTitle;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getTrack() {
		return track;
	}

	public void setTrack(String track) {
		this.track = track;
	}

	public void setTrackNumber(Number trackNumber) {
		track = trackNumber == null ? null : trackNumber.toString();
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public List<ImageData> getPictureList() {
		return pictureList;
	}

	public void setPictureList(List<ImageData> pictureList) {
		this.pictureList = pictureList;
	}
}
