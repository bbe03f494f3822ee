/*
 * Text frame from Id3FrameTBase that reads and writes its information as a decimal int.
 */
package org.lansano;

import java.nio.ByteBuffer;

public class Id3FrameTRCK extends Id3FrameTBase {
	public Id3FrameTRCK(ByteBuffer frameDataBuf, Id3v2FrameHeader headerObj) {
		super(frameDataBuf, headerObj);
	}
	
	/**
	 * Parses the whole text, so "3/12" or an empty string throws NumberFormatException.
	 */
	public int getTrackNo() throws NumberFormatException {
		return (new Integer(this.getInformation())).intValue();
	}
	
	public void setTrackNo(final int track)
	{
		this.setInformation((new Integer(track)).toString());
	}
}
