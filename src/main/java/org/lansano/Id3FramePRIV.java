/*
 * Frame that may repeat under one ID in an Id3FrameList, with fields for an owner identifier and a
 * raw private-data byte array. Its serialized data and its printed form are both null, and
 * isDifferent returns false for any other frame.
 */
package org.lansano;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.lansano.util.DebugOut;

public class Id3FramePRIV extends Id3FrameMultiple {
	private FieldTerminatedString OwnerIdentifier;

	private byte[] ThePrivateData;

	public Id3FramePRIV(ByteBuffer frameDataBuf, Id3v2FrameHeader header) {
		super(frameDataBuf, header);
	}

	/**
	 * Returns at most size bytes, read 8192 at a time. A short stream, or an IOException that gets
	 * printed, ends it early.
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
		DebugOut.println("RunningPRIV initialize");
		// Leaves the stream positioned after this frame's body.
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
