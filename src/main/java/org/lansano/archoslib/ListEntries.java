package org.lansano.archoslib;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.Vector;

import org.lansano.archoslib.lists.ArcEntry;
import org.lansano.archoslib.lists.List;
import org.lansano.util.Coder;

/**
 * This Class handles all EntryList Entries of the Lists. Access to the data
 * stored in this class is not supported, if you want data from lists you have
 * to get them somewhere else
 * 
 *  
 */
public class ListEntries extends Section {
	
	/**
	 * Holds one ListEntryT per list, in the order put was called. Offsets are cumulative, so
	 * entries must never be removed or reordered.
	 */
	private Vector EntryList = new Vector(5,5);
	
	/**
	 * Private Class to store the data about the lists
	 *
	 * This class belongs to: ListEntries
	 */
	private class ListEntryT{
		private short[] listPointers;
		private int offset;
		public ListEntryT(short[] array, int off){
			listPointers = array;
			offset = off;			
		}
		public int getOffset(){
			return offset;
		}
		public short getSize(){
			return (short) listPointers.length;
		}
		/**
		 * returns the Content of the List Entry as matching ByteBuffer
		 */
		public ByteBuffer toByteBuffer(){
			// Two bytes per pointer, written little-endian.
			ByteBuffer out = ByteBuffer.allocate(getSize()*2);
			out.order(ByteOrder.LITTLE_ENDIAN);
			for(int i = 0; i < listPointers.length; i++){
				out.putShort(listPointers[i]);
			}
			((Buffer) out).flip();
			return out;
		}
		public String toString(){
			String out = "Entry[Pos="+offset+" ";
			for(int i = 0; i < listPointers.length; i++) {
				out += "("+listPointers[i]+")";
			}
			out +="]";
			return out;
		}
	}
	
	/**
	 * Offset in pointers (shorts), not bytes: an entry starts where the previous one ends. Sizes 3
	 * and 2 give offsets 0, 3 and 5. Entry 0 starts at 0.
	 */
	private int getOffset(int nr){
		int off =0;
		if(nr > 0 ){
			ListEntryT temp = (ListEntryT) EntryList.get(nr-1);
			off = temp.getOffset()+temp.getSize();
		}
		return off;
	}
	
	/**
	 * adds a new unit the the EntryVector
	 * returns the offset of the new entry
	 * the input corresponds to the number which is assigned to the Entry 
	 */
	public int put(short[] list){
		// The offset is computed before adding, so it follows the current last entry.
		ListEntryT out = new ListEntryT(list,getOffset(EntryList.size()));
		EntryList.add(out);
		return out.getOffset();
	}
	
	
	/**
	 * Builds an entry for every list; sublists are numbered after the files
	 */
	public void take(Lists lists, Files files) {
		List toTake;
		Vector vTemp;
		int fnum = files.size();
		Vector vec = lists.getRootList().getVectorOfAllLists();
		for(Iterator it = vec.iterator(); it.hasNext();){
			toTake = (List) it.next();
			vTemp = toTake.getEntries();
			short[] songs = new short[vTemp.size()];
			for(int i = 0; i < songs.length; i++){
				Object o = vTemp.get(i);
				if(o instanceof List){
					// Sublist numbers are shifted past the file count so they cannot collide with
					// file numbers. With 10 files, list 2 becomes 12.
					songs[i] = (short) (((List)o).getNumber()+fnum);	
				} else {
					songs[i] = ((ArcEntry)o).getNumber();	
				}
			}				
			// Stores the entry offset in the list, which is needed when the list itself is
			// written.
			toTake.setOffset(put(songs));
		}
		System.out.println("done taking lists");
	}

	/**
	 * Overridden Method
	 */
	protected ByteBuffer toByteBuffer() {
		// Total bytes are the end offset of the last entry times 2, passed through
		// Coder.getNextBlockAlign.
		ByteBuffer out =ByteBuffer.allocate(Coder.getNextBlockAlign(2*(getOffset(EntryList.size()))));
		out.order(ByteOrder.LITTLE_ENDIAN);
		for(int i = 0; i < EntryList.size(); i++){
			out.put(((ListEntryT)EntryList.get(i)).toByteBuffer());
		}
		((Buffer) out).flip();
		return out;
	}
	

}
