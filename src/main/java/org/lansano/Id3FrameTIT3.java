/*
 * Text frame that relies entirely on Id3FrameTBase for its behaviour.
 */
package org.lansano;

import java.nio.ByteBuffer;

public class Id3FrameTIT3 extends Id3FrameTBase {
	public Id3FrameTIT3(ByteBuffer frameDataBuf, Id3v2FrameHeader headerObj) {
		super(frameDataBuf, headerObj);
	}
}
