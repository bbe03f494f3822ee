/*
 * Rebuilds text from a slice of a char array in one pass, turning each four-hex-digit escape into
 * the single UTF-16 unit it encodes.
 */
package com.evmefen.etarab.gcm;

import java.io.UnsupportedEncodingException;

/**
 * Decodes the Java-style unicode escapes that push payload texts are sent with.
 */
public class UnicodeConverter {

	/**
	 * Turns every backslash-u escape with four hex digits into its character; all other
	 * characters are kept as they are.
	 *
	 * @throws UnsupportedEncodingException for a backslash-u without four hex digits after it.
	 */
	public static String fromEncodedUnicode(char[] in, int off, int len) throws UnsupportedEncodingException {
		StringBuilder out = new StringBuilder(len);
		int end = off + len;
		for (int i = off; i < end; i++) {
			if (in[i] == '\\' && i + 1 < end && in[i + 1] == 'u') {
				int value = 0;
				for (int j = i + 2; j < i + 6; j++) {
					// A digit slot past the end of the slice counts as a bad digit, so an escape
					// cut short by the slice end is refused.
					int digit = j < end ? Character.digit(in[j], 16) : -1;
					if (digit < 0) {
						throw new UnsupportedEncodingException("Malformed unicode escape at " + i);
					}
					value = value * 16 + digit;
				}
				out.append((char) value);
				// Example: backslash, u, 0, 0, 4, 1 sums to 65, which is 'A'; adding 5 here and 1
				// in the loop steps past all six chars.
				i += 5;
			} else {
				out.append(in[i]);
			}
		}
		return out.toString();
	}
}
