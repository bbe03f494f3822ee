// Small replacement for the MyID3 tag library: reads and writes ID3 tags through mp3agic.
package org.cmc.music.myid3;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

public class MyID3 {

	/**
	 * The values of the file's ID3v2 tag, or else of its ID3v1 tag; an empty set when it has
	 * neither. A file mp3agic cannot read throws IOException.
	 */
	public MusicMetadataSet read(File file) throws IOException {
		Mp3File mp3 = open(file);
		MusicMetadataSet set = new MusicMetadataSet();
		MusicMetadata meta = set.getSimplified();
		ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
		if (tag != null) {
			meta.setSongTitle(tag.getTitle());
			meta.setArtist(tag.getArtist());
			meta.setAlbum(tag.getAlbum());
			meta.setTrack(tag.getTrack());
		}
		if (mp3.hasId3v2Tag() && mp3.getId3v2Tag().getAlbumImage() != null) {
			ID3v2 v2 = mp3.getId3v2Tag();
			meta.setPictureList(Collections.singletonList(new ImageData(v2.getAlbumImage(), v2.getAlbumImageMimeType(), "", 3)));
		}
		return set;
	}

	/**
	 * Writes meta as a new ID3v2.4 tag, its first picture as the APIC frame, into a copy of the
	 * file that then replaces it.
	 */
	public void update(File file, MusicMetadataSet set, MusicMetadata meta) throws IOException, ID3WriteException {
		Mp3File mp3 = open(file);
		// set goes unused, so frames of the old ID3v2 tag outside these fields are lost; MyID3
		// uses set to keep the file's other tag values.
		ID3v2 tag = new ID3v24Tag();
		tag.setTitle(meta.getSongTitle());
		tag.setArtist(meta.getArtist());
		tag.setAlbum(meta.getAlbum());
		tag.setTrack(meta.getTrack());
		if (meta.getGenre() != null && meta.getGenre().length() > 0) {
			tag.setGenreDescription(meta.getGenre());
		}
		if (!meta.getPictureList().isEmpty()) {
			ImageData image = meta.getPictureList().get(0);
			tag.setAlbumImage(image.data, image.mimeType, (byte) image.pictureType, image.description);
		}
		mp3.setId3v2Tag(tag);
		File temp = new File(file.getPath() + ".tmp");
		try {
			mp3.save(temp.getPath());
		} catch (NotSupportedException e) {
			throw new ID3WriteException(e);
		}
		if (!temp.renameTo(file)) {
			throw new IOException("Couldn't replace " + file);
		}
	}

	private static Mp3File open(File file) throws IOException {
		try {
			return new Mp3File(file);
		} catch (UnsupportedTagException | InvalidDataException e) {
			throw new IOException(e);
		}
	}
}
