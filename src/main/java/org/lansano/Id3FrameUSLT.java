/*
 * Repeatable frame with no fields. Its data is an empty stream with initial capacity 0, its
 * printed form is null and isDifferent returns false. The stream initializer reads the frame body
 * off the stream, and the buffer initializer only logs through DebugOut.
 */
package org.lansano;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.lansano.util.DebugOut;

public class Id3FrameUSLT extends Id3FrameMultiple {

	// TODO implement
	public Id3FrameUSLT(ByteBuffer frameDataBuf, Id3v2FrameHeader headerObj) {
		super(frameDataBuf, headerObj);
	}

	/**
	 * Reads at most size bytes in pieces of up to 8192 and stops at end of stream. An IOException
	 * is printed and the partial bytes are returned.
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
		return new ByteArrayOutputStream(0);
	}

	@Override
	protected String getFrameString() {
		return null;
	}

	@Override
	protected void initializeExisting(InputStream frameDataStream,
			Id3v2FrameHeader header) {
		// TODO implement

		DebugOut.println("RunningUSLT initialize");
		// Moves the stream past the frame body.
		final byte[] frameData = readFrameBytes(frameDataStream, header.getSize());

	}

	@Override
	protected void initializeExisting(ByteBuffer frameDataBuf,
			Id3v2FrameHeader header) {
		// TODO implement
		DebugOut.println("RunningUSLT initialize");

	}

	@Override
	protected void initializeNew(Id3v2FrameHeader header) {

	}

	@Override
	public boolean isDifferent(Id3FrameMultiple first) {
		return false;
	}
}
