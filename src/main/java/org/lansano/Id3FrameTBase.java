package org.lansano;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.lansano.util.DebugOut;

/**
 * Base for text frames: one encoding byte followed by the information text. Such a frame may occur
 * only once per ID in an Id3FrameList.
 */
public abstract class Id3FrameTBase extends Id3Frame {

	private String Information;

	private FieldEncoding TextEncoding;

	public Id3FrameTBase(ByteBuffer frameDataBuf, Id3v2FrameHeader headerObj) {
		super(frameDataBuf, headerObj);
	}

	/**
	 * Collects at most size bytes, reading 8192 at a time. A short stream or an IOException
	 * returns fewer bytes.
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
		final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		try {
			// Writes the encoding byte, then the text in the charset that encoding names. This is
			// the layout the stream parser reads back.
			dataStream.write(this.TextEncoding.getBytes());
			dataStream.write(this.Information.getBytes(Charset.forName(this.TextEncoding.toString())));
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return dataStream;
	}

	@Override
	protected String getFrameString() {
		return "Encoding: " + this.TextEncoding + "\nInformation: "
				+ this.Information;
	}

	public String getInformation() {
		// TODO change to string maybe with encoding funcionality
		return this.Information;
	}

	public FieldEncoding getTextEncoding() {
		return this.TextEncoding;
	}

	@Override
	protected void initializeExisting(InputStream frameDataStream,
			Id3v2FrameHeader header) {
		DebugOut.println("RunningTbase initialize");
		final byte[] frameData = readFrameBytes(frameDataStream, header.getSize());
		// An empty frame gets encoding 0 and empty information. For example, {0, 'A', 'B'} gives
		// encoding 0 and information "AB", decoded in the charset the encoding names.
		this.TextEncoding = new FieldEncoding(frameData.length > 0 ? frameData[0] : (byte) 0);
		if (frameData.length > 1) {
			this.Information = new String(frameData, 1, frameData.length - 1,
					Charset.forName(this.TextEncoding.toString()));
		} else {
			this.Information = "";
		}

	}

	@Override
	protected void initializeExisting(ByteBuffer frameDataBuf,
			Id3v2FrameHeader header) {
		// Reading starts at the buffer's current position. get() consumes the encoding byte so the
		// decode sees only the text; an empty buffer gets encoding 0.
		this.TextEncoding = new FieldEncoding(frameDataBuf.hasRemaining() ? frameDataBuf.get() : (byte) 0);
		//TODO fully use encoding
		if( frameDataBuf.hasRemaining() ){
			// The charset name comes from FieldEncoding.toString(). Charset.forName throws if that
			// name is not a supported charset.
			Information = Charset.forName(this.TextEncoding.toString()).decode(frameDataBuf).toString();
		}else{
			this.Information= "";	
		}
	}

	@Override
	protected void initializeNew(Id3v2FrameHeader newHeader) {
		// The header size of 1 counts only the encoding byte, since the information starts empty.
		this.TextEncoding = new FieldEncoding((byte) 3); //TODO Fully implement teck encoding framework
		this.Information = "";
		newHeader.setSize(1);
	}

	public void setInformation(final String information) {
		this.Information = information;
	}

	public void setTextEncoding(FieldEncoding textEncoding) {
		this.TextEncoding = textEncoding;
	}
}
