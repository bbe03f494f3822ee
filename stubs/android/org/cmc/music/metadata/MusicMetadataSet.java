// Small replacement for the MyID3 tag library (on mp3agic): the tag values read from a file.
package org.cmc.music.metadata;

public class MusicMetadataSet {

	private final MusicMetadata simplified = new MusicMetadata();

	public MusicMetadata getSimplified() {
		return simplified;
	}
}
