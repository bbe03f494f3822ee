/*
 * Repeatable frame carrying an identifier as FieldUFIDData and an owner identifier as
 * FieldTerminatedString. The setters fill them, one from a byte key and one from a URI's string
 * form. Its serialized data and printed form are null.
 */
package org.lansano;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;

public class Id3FrameUFID extends Id3FrameMultiple {
	FieldUFIDData Identifier;

	FieldTerminatedString OwnerIdentifier;

	public Id3FrameUFID(ByteBuffer frameDataBuf, Id3v2FrameHeader headerObj) {
		super(frameDataBuf, headerObj);
	}

	@Override
	protected ByteArrayOutputStream getFrameData() {
		return null;
	}

	@Override
	protected String getFrameString() {
		return null;
	}

	/**
	 * @return gets the identifier
	 */
	public FieldUFIDData getIdentifier() {
		return this.Identifier;
	}

	/**
	 * @return gets the owner identifier
	 */
	public String getOwnerIdentifier() {
		// OwnerIdentifier must be set first, as by setOwnerIdentifier, or this throws
		// NullPointerException. A value that is not a String throws ClassCastException.
		return (String) this.OwnerIdentifier.getValue();
	}

	@Override
	protected void initializeExisting(InputStream frameDataStream,
			Id3v2FrameHeader header) {
		// TODO implement
	}

	@Override
	protected void initializeExisting(ByteBuffer frameDataBuf,
			Id3v2FrameHeader header) {
		// TODO implement

	}

	@Override
	protected void initializeNew(Id3v2FrameHeader header) {

	}

	@Override
	public boolean isDifferent(Id3FrameMultiple first) {
		return false;
	}

	/**
	 * @param key
	 *            sets the identifier
	 */
	public void setIdentifier(final byte[] key) {
		this.Identifier = new FieldUFIDData(key);
	}

	/**
	 * @param baseURI
	 *            sets the owner identifier
	 */
	public void setOwnerIdentifier(final URI baseURI) {
		// Stores the URI's toString() text. A null baseURI throws NullPointerException.
		this.OwnerIdentifier = new FieldTerminatedString(baseURI.toString());
	}

}
