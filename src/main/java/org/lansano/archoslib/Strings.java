package org.lansano.archoslib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.lansano.MetaData;

/**
 * This Class provides an Implementation of a
 * Database of Strings It is dependent on the format
 * in which the data string are provided to the Strings
 * if the insertion format therefor doesn't match the query
 * format you can have big problems. A put followed by a get,
 * has to be performed with the same String and not logical
 * the same Strings befor you acquire problems
 * 
 *  
 */
public class Strings extends Section implements ArcFileProcessor {

	protected static final String ROOT = "ROOT";

	protected static final String SONGS = "SONGS";

	protected static final String ARTISTS = "ARTISTS";

	protected static final String ALBUMS = "ALBUMS";

	/**
	 * Put first by the constructor, so these get indices 0 to 5 and the lowest offsets.
	 */
	private static final String[] standardStrings = { ROOT, ALBUMS, ARTISTS,
			SONGS, "GENRE", "PLAYLISTS" };

	/**
	 * Maps string to index. stringsByIndex maps index to string, and offsets maps index to byte offset.
	 * All three stay the same size.
	 */
	private Hashtable dataBase;

	private Vector stringsByIndex;

	private Vector offsets;

	/**
	 * default constructor creates a new Database writes the Standard Strings of
	 * the Archos Database into it and initializes it
	 */
	public Strings() {
		lazyInit();
		put(standardStrings);
	}

	/**
	 * Offset = previous offset + previous length + 1 for the zero terminator. "ROOT" is at 0,
	 * "ALBUMS" at 5 and "ARTISTS" at 12. Lengths count the bytes toByteBuffer writes, so a char
	 * that encodes to several bytes moves the later offsets by all of them.
	 */
	private Integer getOffset(Integer nr) {
		int off = 0;
		if (nr != 0) {
			off = ((Integer) offsets.get(nr - 1)).intValue()
					+ ((String) stringsByIndex.get(nr - 1)).getBytes().length + 1;
		}
		return new Integer(off);
	}

	private void lazyInit() {
		if (stringsByIndex == null) {
			stringsByIndex = new Vector();
		}
		if (dataBase == null) {
			dataBase = new Hashtable();
		}
		if (offsets == null) {
			offsets = new Vector();
		}
	}

	/**
	 * provides IO over the database Strings
	 * 
	 * @param key
	 */
	public int get(String key) {
		int i = 0;
		try {
			// Returns the byte offset, not the index. A missing key is logged and gives 0, the
			// same as the first string.
			i = ((Integer) offsets.get(((Integer) dataBase.get(key)).intValue()))
					.intValue();
		} catch (NullPointerException npe) {
			System.err.println("Wanted to lookup String \"" + key
					+ "\" but it seems that it is not in the database");
		}
		return i;
	}

	public String get(int nr) {
		return (String) stringsByIndex.get(nr);
	}

	/**
	 * adds a String into the database if it does not already contains it if
	 * contaisn it nothing is it nothing is done
	 * 
	 * @param in
	 */
	public void put(String in) {
		// Null is ignored, and a duplicate keeps its first index and offset.
		if (in != null) {
			lazyInit();
			if (!dataBase.containsKey(in)) {
				// Index = current size, so indices stay dense and match positions in stringsByIndex and
				// offsets.
				Integer Nummer = new Integer(dataBase.size());
				dataBase.put(in, Nummer);
				stringsByIndex.add(Nummer.intValue(), in);
				offsets.add(Nummer.intValue(), getOffset(Nummer));
			}
		}
	}

	/**
	 * Adds an Array String values into the data base
	 * 
	 * @param strings
	 */
	public void put(String[] strings) {
		for (int i = 0; i < strings.length; i++) {
			put(strings[i]);
		}
	}

	/**
	 * Overridden Method
	 */
	public void take(ArcAudioFileDecorator in) {
		// A file without metadata adds nothing. Null tag values are dropped by put.
		MetaData meta = in.getMetaData();
		if (meta != null) {
			put(in.getFileName());
			put(meta.getArtist());
			put(meta.getAlbum());
			put(meta.getTitle());
			put(meta.getGenre());
		}
	}

	/**
	 * Writes all strings zero-terminated in insertion order.
	 */
	protected ByteBuffer toByteBuffer() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String temp;
		Iterator it = stringsByIndex.iterator();
		try {
			while (it.hasNext()) {
				temp = (String) it.next();
				out.write(temp.getBytes());
				out.write(0);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		// The wrapped buffer starts at position 0 with limit at the end, ready to read.
		return java.nio.ByteBuffer.wrap(out.toByteArray());
	}

	public Vector toVector() {
		// Returns the live vector, not a copy.
		return stringsByIndex;
	}
}
