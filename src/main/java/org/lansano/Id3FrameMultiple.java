package org.lansano;

import java.nio.ByteBuffer;

/**
 * This abstract class marks frames that may occur more than once in a tag.
 * When such a frame is put into an Id3FrameList that already holds a frame
 * with the same ID, the frames are collected in a FrameContainer.
 */
public abstract class Id3FrameMultiple extends Id3Frame {

	public Id3FrameMultiple(ByteBuffer frameDataBuf, Id3v2FrameHeader headerObj) {
		super(frameDataBuf, headerObj);
	}

	/**
	 * Another Id3FrameMultiple counts as equal exactly when isDifferent returns true. Any other
	 * object is never equal.
	 */
	@Override
	public boolean equals(final Object second) {
		if (second instanceof Id3FrameMultiple) {
			return this.isDifferent((Id3FrameMultiple) second);
		}
		return false;
	}

	public abstract boolean isDifferent(Id3FrameMultiple first);
}
