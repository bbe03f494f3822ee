package org.lansano.archoslib;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This Class supply an implementation of
 * access to the Paths which are either
 * stored in the header or have to be
 * written into the header the class
 * is responsable to track all duplicates
 * of names. 
 * 
 * 
 *  
 */
public class Paths extends Section  implements ArcFileProcessor{
	
	/**
	 * Keyed by parent directory. LinkedHashMap keeps insertion order, so toByteBuffer writes paths
	 * in the order their offsets were assigned.
	 */
	private LinkedHashMap pathTable = new LinkedHashMap();
	private Vector offsets = new Vector();
	private Strings strings;
	private final int rootSize;
	private int count;

	
	
	/**
	 * Configure this Class with the following params:
	 * @param rootsize
	 * 		this Parameter is crucial for the correct building of Paths
	 * 		this is the length of the root entry so only the part which 
	 * 		is not part of the public directory will be stored 
	 * @param strings
	 * 		an Instance of this class is required because for the search
	 * 		and write method the class has to be able to access the offset of 
	 * 		files and its counterparts in the Strings database
	 */
	protected Paths(int rootsize, Strings strings) {
		this.strings = strings;
		rootSize = rootsize;
		count = 0;
	}
	
	/**
	 * Byte offset of path number in: the previous path's offset plus its size. A first path with 2
	 * components takes 4+8=12 bytes, so the second starts at 12.
	 */
	private int getOffset(int in){
		int off = 0;
		if(in != 0){
			PathT temp = (PathT) offsets.get(in-1);
			off = temp.getOffset()+temp.getSize();
		}
		return off;
	}
	
	/**
	 * this method is intended for internal uses not for external
	 * usages because a path which doesn't exists at runtime will lead to an 
	 * Nullpointer exception. returns the offset of the path
	 */
	protected int get(File key) {
		// Paths must have taken every file before Files asks for its directory. An unknown
		// directory throws NullPointerException.
		PathT temp = (PathT) pathTable.get(key);
		if(temp == null) throw new NullPointerException("This Path as not yet been added to the" +
				"Paths please make sure to initialize the Paths always before the Files.");
		return temp.getOffset();
	}
	

	/**
	 * Overridden Method
	 */
	public void take(ArcAudioFileDecorator in) {
		// Files in the same directory share one entry. Only a directory not seen before gets a new
		// offset.
		File temp = in.getTheFile().getParentFile();
		if(!pathTable.containsKey(temp)){
			// Drops the first rootSize characters. With rootSize 3, "E:\Music\Rock" becomes
			// "Music\Rock". A path shorter than rootSize throws StringIndexOutOfBoundsException.
			PathT pathTemp = new PathT(temp.getPath().substring(rootSize),strings,getOffset(count));
			pathTable.put(temp,pathTemp);
			offsets.add(count,pathTemp);
			count ++;
		}
	}
	
	
	/**
	 * Overridden Method
	 */
	protected ByteBuffer toByteBuffer() {
		Object[] out = pathTable.values().toArray();
		// The buffer size is the last path's offset plus its size. It needs at least one path,
		// otherwise out[-1] throws.
		ByteBuffer out2 = ByteBuffer.allocate(((PathT) out[out.length-1]).getOffset()+((PathT) out[out.length-1]).getSize());
		System.out.println("Allocated Paths: " + out2);
		out2.order(ByteOrder.LITTLE_ENDIAN);
		for(int i = 0; i < out.length; i++){
			out2.put(((PathT)out[i]).toByteBuffer());
		}
		((Buffer) out2).flip();
		return out2;
	}
	/**
	 * This class supply an implementation for the
	 * data entity which represents a Path or to
	 * get even more precise the length of the path and the
	 * ids of the names in the string database.
	 *
	 * This class belongs to: Paths
	 */
	private class PathT{
		
		private int[] theStrings;
		private final int number;
		
		/**
		 * Creates a new Pathelement
		 * the param string has to be the path complete without the rootpath 
		 * (it the public mount directory of the data storage)
		 */
		protected PathT(String in,Strings source,int nr){
			number = nr;
			// Splits only on backslashes, so any other separator stays inside one component.
			StringTokenizer tempTok = new StringTokenizer(in,"\\");
			theStrings = new int[tempTok.countTokens()];
			int i = 0;
			while(tempTok.hasMoreTokens()){
				// Stores each component's byte offset in Strings. A component not in Strings
				// yields 0.
				theStrings[i] = source.get(tempTok.nextToken());
				i++;
			}
		}
		protected int getOffset(){
			return number;
		}
		protected int getSize(){
			// 4-byte component count plus 4 bytes per component, matching toByteBuffer.
			return (4 + theStrings.length * 4);
		}
		protected ByteBuffer toByteBuffer(){
			ByteBuffer out = ByteBuffer.allocate(4*(theStrings.length+1));
			out.order(ByteOrder.LITTLE_ENDIAN);
			out.putInt(theStrings.length);
			for(int i = 0; i< theStrings.length; i++){
					out.putInt(theStrings[i]);
			}
			((Buffer) out).flip();
			return out;
		}
		public String toString(){
			String out = "length: "+theStrings.length+"=>";
			for(int i = 0; i< theStrings.length; i++){
				out += "["+theStrings[i]+"]";
			}
			return out;
		}
		
	}
}
