/*
 * Text frame from Id3FrameTBase that adds a four-element char array field, year.
 */
package org.lansano;

import java.nio.ByteBuffer;

public class Id3FrameTYER extends Id3FrameTBase {
	char[] year = new char[4];

	public Id3FrameTYER(ByteBuffer frameDataBuf, Id3v2FrameHeader headerObj) {
		super(frameDataBuf, headerObj);
	}
}
