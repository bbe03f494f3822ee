/*
 * Repeatable frame with no fields of its own. getFrameData and getFrameString return null and
 * isDifferent returns false. Only the stream initializer does any work: it reads the frame body
 * off the stream.
 */
package org.lansano;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.lansano.util.DebugOut;

public class Id3FrameTXXX extends Id3FrameMultiple {
	public Id3FrameTXXX(ByteBuffer frameDataBuf, Id3v2FrameHeader headerObj) {
		super(frameDataBuf, headerObj);
	}

	/**
	 * Copies at most size bytes into a new array through 8192-byte reads. End of stream, or an
	 * IOException that gets printed, cuts it short. A size of 0 yields an empty array.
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
		return null;
	}

	@Override
	protected String getFrameString() {
		return null;
	}

	@Override
	protected void initializeExisting(InputStream frameDataStream,
			Id3v2FrameHeader header) {
		// TODO implement
		DebugOut.println("RunningTXXX initialize");
		// Consumes header.getSize() bytes, so the stream then sits after the frame.
		final byte[] frameData = readFrameBytes(frameDataStream, header.getSize());
	}

	@Override
	protected void initializeExisting(ByteBuffer frameDataBuf,
			Id3v2FrameHeader header) {

	}

	@Override
	protected void initializeNew(Id3v2FrameHeader header) {

	}

	@Override
	public boolean isDifferent(Id3FrameMultiple first) {
		return false;
	}

}
