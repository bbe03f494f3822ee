/*
 * Parses and rebuilds a frame laid out as an encoding byte, three language bytes, a
 * zero-terminated description and a trailing text. Both initializers run the same parse over a
 * ByteArrayInputStream: one fills it from the stream, up to the header size, and the other from
 * the buffer's backing array. getFrameData writes the four fields back in that order, and
 * getComment and setComment touch only the text. Several of these frames can share one ID in an
 * Id3FrameList.
 */
package org.lansano;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.lansano.util.DebugOut;

public class Id3FrameCOMM extends Id3FrameMultiple {

	FieldLanguage Language;
	FieldTerminatedString ShortContentDescrip;
	FieldEncoding TextEncoding;

	String TheActualText;

	public Id3FrameCOMM(ByteBuffer frameDataBuf, Id3v2FrameHeader header) {
		super(frameDataBuf, header);
	}

	/**
	 * Collects at most size bytes, at most 8192 per read, so a size of 20000 takes at least three
	 * reads. It ends early at end of stream. On an IOException it prints the exception and returns
	 * what it has read so far. A zero or negative size gives an empty array.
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
	
	public String getComment(){
		return this.TheActualText;
	}
	
	
	@Override
	protected ByteArrayOutputStream getFrameData() {
		final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		try {
			dataStream.write(this.TextEncoding.getBytes());
			dataStream.write(this.Language.getBytes());
			dataStream.write(this.ShortContentDescrip.getBytes());
			// Charset.forName needs TextEncoding.toString() to be a charset name Java knows, or it
			// throws. The text gets no terminator, so it has to stay last.
			dataStream.write(this.TheActualText.getBytes(Charset.forName(this.TextEncoding.toString())));
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return dataStream;
	}

	@Override
	protected String getFrameString() {
		return "Text encoding: " + this.TextEncoding + "\nLanguage: "
				+ this.Language + "\nShort content descrip.: "
				+ this.ShortContentDescrip + "\nThe actual text: "
				+ this.TheActualText;
	}

	@Override
	protected void initializeExisting(InputStream frameDataStream,
			Id3v2FrameHeader header) {
		DebugOut.println("RunningCOMM initialize");
		final byte[] frameData = readFrameBytes(frameDataStream, header.getSize());
		final ByteArrayInputStream bais = new ByteArrayInputStream(frameData);
		final int encoding = bais.read();
		this.TextEncoding = new FieldEncoding((byte) encoding);

		// Language bytes are taken only when at least one byte follows them. With {0,'e','n','g'}
		// only three bytes remain, so the default language is used and the description scan starts
		// at 'e'.
		if (bais.available() >= 4) {
			this.Language = new FieldLanguage((byte) bais.read(), (byte) bais
					.read(), (byte) bais.read());
		} else {
			this.Language = new FieldLanguage();
		}

		// The description runs up to a zero byte, and everything after it is the comment text. In
		// UTF-16 (encoding 1 or 2) the description ends at two zero bytes on a character boundary.
		bais.mark(0);
		this.ShortContentDescrip = new FieldTerminatedString(
				FieldTerminatedString.readUntilZero(bais));
		if (encoding == 1 || encoding == 2) {
			// Rewinds to where the description starts so that the pair scan decides where the text
			// begins. The description field keeps the value from the single-zero scan.
			bais.reset();
			// The non-short-circuit | reads both bytes of each pair even when the first is
			// nonzero. After the language, {'a',0,0,0,'x',0} gives the pairs (a,0) and then (0,0),
			// so the scan stops and {'x',0} is left as text.
			while (bais.available() >= 2 && (bais.read() | bais.read()) != 0) {
			}
		}

		if (bais.available() >= 1) {
			final byte[] tmp = new byte[bais.available()];
			try {
				bais.read(tmp);
			} catch (final IOException e) {
				e.printStackTrace();
			}
			// The text is decoded in the charset that TextEncoding names.
			this.TheActualText = new String(tmp, Charset.forName(this.TextEncoding.toString()));
		} else {
			this.TheActualText = "";
		}

	}

	@Override
	protected void initializeExisting(ByteBuffer frameDataBuf,
			Id3v2FrameHeader header) {
		DebugOut.println("RunningCOMM initialize");

		// Reads the whole backing array from index 0, whatever the buffer's position and limit.
		// array() throws for a buffer without an accessible array.
		final ByteArrayInputStream bais = new ByteArrayInputStream(frameDataBuf
				.array());
		final int encoding = bais.read();
		this.TextEncoding = new FieldEncoding((byte) encoding);

		if (bais.available() >= 4) {
			this.Language = new FieldLanguage((byte) bais.read(), (byte) bais
					.read(), (byte) bais.read());
		} else {
			this.Language = new FieldLanguage();
		}

		bais.mark(0);
		this.ShortContentDescrip = new FieldTerminatedString(
				FieldTerminatedString.readUntilZero(bais));
		if (encoding == 1 || encoding == 2) {
			bais.reset();
			while (bais.available() >= 2 && (bais.read() | bais.read()) != 0) {
			}
		}

		if (bais.available() >= 1) {
			final byte[] tmp = new byte[bais.available()];
			try {
				bais.read(tmp);
			} catch (final IOException e) {
				e.printStackTrace();
			}
			this.TheActualText = new String(tmp, Charset.forName(this.TextEncoding.toString()));
		} else {
			this.TheActualText = "";
		}

	}

	@Override
	protected void initializeNew(Id3v2FrameHeader header) {
		this.TextEncoding = new FieldEncoding((byte) 0);
		this.Language = new FieldLanguage((byte) 0, (byte) 0, (byte) 0);
		this.ShortContentDescrip = new FieldTerminatedString();
		this.TheActualText = "";
	}

	@Override
	public boolean isDifferent(Id3FrameMultiple first) {
		// TODO write better comparison code
		return false;
	}

	public void setComment(final String comment) {
		this.TheActualText = comment;
	}
}
