/*
 * Text frame from Id3FrameTBase. getTitle and setTitle read and replace the inherited information
 * string.
 */
package org.lansano;

import java.nio.ByteBuffer;

public class Id3FrameTIT2 extends Id3FrameTBase {
	public Id3FrameTIT2(ByteBuffer frameDataBuf, Id3v2FrameHeader headerObj) {
		super(frameDataBuf, headerObj);
	}

	public String getTitle() {
		return super.getInformation();
	}

	public void setTitle(final String title) {
		super.setInformation(title);
	}
}
