package org.lansano.archoslib;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Vector;

import org.lansano.archoslib.lists.List;
import org.lansano.archoslib.lists.ListAsRoot;
import org.lansano.archoslib.lists.ListOfAlbums;
import org.lansano.archoslib.lists.ListOfArtists;
import org.lansano.archoslib.lists.ListOfSong;

/**
 * This Class represents all the list in the Archos database it also guaranties
 * that the lists (if they where taken carefully into this) are properly ordered
 * therefor be carefull to add any List to the List if you manipulate one List
 * there is all ready outside of a functionally separated section
 * 
 *  
 */
public class Lists extends Section   implements ArcFileProcessor{

	/**
	 * The root is configured with ARTISTS, ALBUMS and SONGS in that order.
	 */
	private ListAsRoot root;

	/**
	 * Filled lazily on the first size or toByteBuffer call. Lists created in root after that are
	 * not counted or written.
	 */
	private Vector NGlists;

	public Lists(Strings source) {
		root = new ListAsRoot("ROOT", source);
		configureRoot();
	}

	private void configureRoot() {
		root.configure(new ListOfArtists("ARTISTS", root));
		root.configure(new ListOfAlbums("ALBUMS", root));
		root.configure(new ListOfSong("SONGS",
				ListOfSong.SORT_BY_TITLE, root));
	}

	/**
	 * @return Returns the root.
	 */
	public ListAsRoot getRootList() {
		return root;
	}

	/**
	 * this method guaranties that you always get the same list id
	 */
	public int getSearchListId() {
		// Always 1, whatever the contents.
		return 1;
	}

	/**
	 * just returns the number of "pure" Lists in this collection so all exept
	 * Entriedlists.
	 * 
	 * @return Returns the size.
	 */
	public int size() {
		if (NGlists == null)
			NGlists = root.getVectorOfAllLists();
		return NGlists.size();
	}

	/**
	 * Sorts the ListAsRoot this means the root and all sublist of the root
	 * 
	 * @param reverse
	 */
	public void sort(boolean reverse) {
		root.sort(reverse);
	}

	/**
	 * Overridden Method
	 */
	public void take(ArcAudioFileDecorator file) {
		root.process(file);

	}

	/**
	 * Overridden Method
	 */
	protected ByteBuffer toByteBuffer() {
		if (NGlists == null)
			NGlists = root.getVectorOfAllLists();
		System.out.println("Number of Lists:" + size());
		// Reserves exactly 12 bytes per list. A list buffer longer than that makes put throw
		// BufferOverflowException.
		ByteBuffer out = ByteBuffer.allocate(size() * 12);

		for (int i = 0; i < NGlists.size(); i++) {
			out.put(((List) NGlists.get(i)).toByteBuffer());
		}
		((Buffer) out).flip();
		return out;
	}

}
