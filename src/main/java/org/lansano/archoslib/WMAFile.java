package org.lansano.archoslib;

import entagged.audioformats.AudioFileIO;
import entagged.audioformats.Tag;
import entagged.audioformats.exceptions.CannotReadException;

import java.io.File;

import org.lansano.AudioFile;
import org.lansano.MetaData;
import org.lansano.compatible.Logger;

/**
 * This class supply a simple Interface to
 * read and write WindowsMedia Files.
 * It is based on another open source library
 * so this whole class is just an wrapper to 
 * that library.
 * Writing the changed data back to the file
 * is not implemented here.
 *
 *  
 */
public class WMAFile implements AudioFile {
	
	private File theFile;
	private WMAData theMeta;
	
	public WMAFile(File file){
		theFile = file;
		try {
			// If reading fails, theMeta stays null and getMetaData returns null.
			entagged.audioformats.AudioFile af = AudioFileIO.read(file);
			theMeta = new WMAData(af.getTag());
		} catch (CannotReadException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns only the filename of the file which means the String that lacks its extension
	 */
	public String getFileName() {
		// Needs a dot in the name. Without one, lastIndexOf gives -1 and substring throws.
		return theFile.getName().substring(0,theFile.getName().lastIndexOf('.'));
	}

	/**
	 * returns the extension of the file
	 */
	public String getFileType() {
		// Includes the dot: "song.wma" gives ".wma".
		return theFile.getName().substring(theFile.getName().lastIndexOf('.'),theFile.getName().length());
	}

	public MetaData getMetaData() {
		return theMeta;
	}

	
	public File getTheFile() {
		return theFile;
	}

	/**
	 * Custom MetaData Implementation its here to change names from 
	 * de library to the ones which is common in the lansano
	 *
	 * This class belongs to: WMAFile
	 */
	private class WMAData implements MetaData {
	
		Tag data;
		public WMAData(Tag in){
			data = in;
		}

		public String getAlbum() {
			return data.getFirstAlbum();
		}

		public String getArtist() {
			return data.getFirstArtist();
		}

		public String getComment() {
			return data.getFirstComment();
		}

		public String getGenre() {
			return data.getFirstGenre();
		}

public String getTitle() {
	return data.getFirstTitle();
}

/**
 * Returns -1 when unparseable. A leading '#' is stripped and parsing retried, so "#7" gives 7.
 */
public int getTrack() {
	String temp = data.getFirstTrack();
	int out = -1;
	try{
		out = Integer.parseInt(temp);
	} catch (NumberFormatException e){
		Logger.global.info("Couldn't parse the Tracknumber it was ["+temp+"]");
		if(temp.length() > 0 && temp.charAt(0) == '#'){
			try{
			out = Integer.parseInt(temp.substring(1));
			} catch (NumberFormatException ee){
				Logger.global.info("Ok I tried parsing ["+
						temp.substring(1)+"] still\ndoesn't seem like a number");
			}
		}
		}
	return out;
}

/**
 * Returns 0 when the year tag is not a plain integer.
 */
public int getYear() {
	String temp = data.getFirstYear();
	int out;
	try{
		out = Integer.parseInt(temp);
	} catch (NumberFormatException e){
		e.printStackTrace();
		Logger.global.info("Couldn't parse the Year it was ["+temp+"]");
		out = 0;
	}
	return out;
}

public void setAlbum(String album) {
	data.setAlbum(album);
}

public void setArtist(String artist) {
	data.setArtist(artist);
}

public void setComment(String comment) {
	data.setComment(comment);
}

public void setGenre(String genre) {
	data.setGenre(genre);
}

public void setTitle(String title) {
	data.setTitle(title);
}

/**
 * The track and year are stored as decimal strings.
 */
public void setTrack(int track) {
	data.setTrack(String.valueOf(track));
}

public void setYear(int year) {
	data.setYear(String.valueOf(year));
}

	}
	
}
