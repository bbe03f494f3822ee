/*
 * Text frame built on Id3FrameTBase with no additions of its own.
 */
package org.lansano;

import java.nio.ByteBuffer;

public class Id3FrameTCOM extends Id3FrameTBase {
	public Id3FrameTCOM(ByteBuffer frameDataBuf, Id3v2FrameHeader headerObj) {
		super(frameDataBuf, headerObj);
	}
}
