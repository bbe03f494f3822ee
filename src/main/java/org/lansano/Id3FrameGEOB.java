/*
 * Frame type with no fields that can repeat under one ID in an Id3FrameList. It serializes as an
 * empty stream and its printed form is null.
 */
package org.lansano;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class Id3FrameGEOB extends Id3FrameMultiple {

	// TODO implement:
	public Id3FrameGEOB(ByteBuffer frameDataBuf, Id3v2FrameHeader header) {
		super(frameDataBuf, header);
	}

	/**
	 * Reads up to size bytes in 8192-byte chunks. It stops early at end of stream, or after
	 * printing an IOException.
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
		return null;
	}

	@Override
	protected void initializeExisting(InputStream frameDataStream,
			Id3v2FrameHeader header) {
		// Takes the frame body off the stream, which leaves the stream just past this frame, or at
		// its end if the stream is shorter.
		final byte[] frameData = readFrameBytes(frameDataStream, header.getSize());
	}

	@Override
	protected void initializeExisting(ByteBuffer frameDataBuf,
			Id3v2FrameHeader header) {
		// Prints straight to System.out, while the stream path logs through DebugOut.
		System.out.println("RunningGEOB initialize");
	}

	@Override
	protected void initializeNew(Id3v2FrameHeader header) {

	}

	@Override
	public boolean isDifferent(Id3FrameMultiple first) {
		return false;
	}

}
