/*
 * Frame that prints as "Playcount:" plus its int count field, which is 0 until assigned, and
 * serializes as an empty stream. The stream initializer reads the header's size in bytes off the
 * stream. The buffer initializer and initializeNew leave the frame as constructed.
 */
package org.lansano;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.lansano.util.DebugOut;

public class Id3FramePCNT extends Id3Frame {
	int count;

	public Id3FramePCNT(ByteBuffer frameDataBuf, Id3v2FrameHeader headerObj) {
		super(frameDataBuf, headerObj);
	}

	/**
	 * Gathers up to size bytes through an 8192-byte chunk. It returns fewer at end of stream, or
	 * after printing an IOException.
	 */
	private static byte[] readFrameBytes(final InputStream in, final int size) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] chunk = new byte[8192];
		int remaining = size;
		try {
			while (remaining > 0) {
				final int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
				if (n < 0) {
					break;
				}
				out.write(chunk, 0, n);
				remaining -= n;
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	@Override
	protected ByteArrayOutputStream getFrameData() {
		return new ByteArrayOutputStream();
	}

	@Override
	protected String getFrameString() {
		return "Playcount:" + this.count;
	}

	@Override
	protected void initializeExisting(InputStream frameDataStream,
			Id3v2FrameHeader frameHeader) {
		// TODO implement
		DebugOut.println("RunningPCNT initialize");
		final byte[] frameData = readFrameBytes(frameDataStream, frameHeader.getSize());
	}

	@Override
	protected void initializeExisting(ByteBuffer frameDataBuf,
			Id3v2FrameHeader headerObj) {

	}

	@Override
	protected void initializeNew(Id3v2FrameHeader newHeader) {

	}
}
