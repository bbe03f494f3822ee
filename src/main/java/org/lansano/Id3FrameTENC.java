/*
 * Text frame from Id3FrameTBase whose getDefaultFlags override returns the bytes 0x40 and 0.
 */
package org.lansano;

import java.nio.ByteBuffer;

public class Id3FrameTENC extends Id3FrameTBase {
	public Id3FrameTENC(ByteBuffer frameDataBuf, Id3v2FrameHeader headerObj) {
		super(frameDataBuf, headerObj);
	}
	
	@Override
	public byte[] getDefaultFlags(){
		return new byte[]{(byte) 0x40,(byte)0};
	}
}
