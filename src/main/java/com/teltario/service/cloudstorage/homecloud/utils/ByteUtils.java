/*
 * Turns byte arrays into lower-case hex text through a lookup table.
 */
package com.teltario.service.cloudstorage.homecloud.utils;

public class ByteUtils {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Lower-case hex text of the bytes, two digits per byte.
	 */
	public static String getHexString(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// Bytes are signed, so >> sign-extends: for 0xAF (-81) the shift gives -6 and the mask
			// restores 10, 'a', while the low nibble 15 gives 'f'.
			chars[2 * i] = HEX[(bytes[i] >> 4) & 0x0f];
			chars[2 * i + 1] = HEX[bytes[i] & 0x0f];
		}
		return new String(chars);
	}
}
