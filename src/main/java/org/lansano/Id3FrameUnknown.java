/*
 * Holds a frame's body as raw bytes in rawDataBuf and writes it back unchanged. The bytes come
 * from the stream, up to the header size, or are shared with the caller's buffer. getFrameString
 * shows the bytes two at a time as chars, each with its hex code.
 */
package org.lansano;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;

import org.lansano.util.DebugOut;

public class Id3FrameUnknown extends Id3Frame {

	ByteBuffer rawDataBuf;

	public Id3FrameUnknown(ByteBuffer frameDataBuf, Id3v2FrameHeader headerObj) {
		super(frameDataBuf, headerObj);
	}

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
		final ByteArrayOutputStream tmp = new ByteArrayOutputStream();
		try {
			// Writes the entire backing array, regardless of the buffer's position and limit.
			tmp.write(this.rawDataBuf.array());
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return tmp;
	}

	@Override
	protected String getFrameString() {
		String ret = "";
		// a char view of a byte buffer has no backing array, so copy it out
		final CharBuffer charView = this.rawDataBuf.asCharBuffer();
		final char[] tmpChars = new char[charView.remaining()];
		charView.get(tmpChars);

		for (int i = 0; i < tmpChars.length; i++) {
			ret += "<0x" + Integer.toHexString(tmpChars[i]) + ":" + tmpChars[i]
					+ ">";
		}

		return ret;
	}

	@Override
	protected void initializeExisting(InputStream frameDataStream,
			Id3v2FrameHeader frameHeader) {
		DebugOut.println("RunningUnknownFrame initialize");
		final byte[] frameData = readFrameBytes(frameDataStream, frameHeader.getSize());
		this.rawDataBuf = ByteBuffer.wrap(frameData);
	}

	@Override
	protected void initializeExisting(ByteBuffer frameDataBuf,
			Id3v2FrameHeader frameHeader) {
		// Keeps the caller's buffer itself, so later changes to that buffer show up here.
		this.rawDataBuf = frameDataBuf;
	}

	@Override
	protected void initializeNew(Id3v2FrameHeader frameHeader) {
		this.rawDataBuf = null;
	}
}
