/*
 * Text frame that takes all parsing, writing and printing from Id3FrameTBase.
 */
package org.lansano;

import java.nio.ByteBuffer;

public class Id3FrameTALB extends Id3FrameTBase {
	public Id3FrameTALB(ByteBuffer frameDataBuf, Id3v2FrameHeader headerObj) {
		super(frameDataBuf, headerObj);
	}
}
