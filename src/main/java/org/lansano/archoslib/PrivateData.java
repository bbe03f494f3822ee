/*
 * Builds a fixed 184-byte section that starts with a marker text and is zero-filled after it.
 */
package org.lansano.archoslib;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PrivateData extends Section {
	
	protected ByteBuffer toByteBuffer() {
		ByteBuffer out = ByteBuffer.allocate(184);
		out.put("START_OF_PRIVATEDATA".getBytes());
		((Buffer) out).position(0);
		// The position is reset to 0 but the limit stays 184, so readers get all 184 bytes,
		// including the zeros.
		return out;
	}

}
