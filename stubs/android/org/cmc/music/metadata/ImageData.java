// Small replacement for the MyID3 tag library (on mp3agic): a picture of a tag.
package org.cmc.music.metadata;

public class ImageData {

	public final byte[] data;
	public final String mimeType;
	public final String description;
	/** The ID3v2 picture type, 3 for a front cover. */
	public final int pictureType;

	public ImageData(byte[] data, String mimeType, String description, int pictureType) {
		this.data = data;
		this.mimeType = mimeType;
		this.description = description;
		this.pictureType = pictureType;
	}
}
