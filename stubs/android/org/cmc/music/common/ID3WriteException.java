// Small replacement for the MyID3 tag library (on mp3agic): a tag could not be written.
package org.cmc.music.common;

public class ID3WriteException extends Exception {

	public ID3WriteException(Throwable cause) {
		super(cause);
	}
}
