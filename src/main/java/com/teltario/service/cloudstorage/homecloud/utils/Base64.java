/*
 * Thin wrappers over java.util.Base64: decoding uses the MIME decoder and encoding uses the basic
 * one.
 */
package com.teltario.service.cloudstorage.homecloud.utils;

import java.io.UnsupportedEncodingException;

public class Base64 {
	/**
	 * Decodes Base64 text; line breaks and other characters outside the alphabet are skipped.
	 */
	public static byte[] decodeFast(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}

	/**
	 * Base64 of the text's bytes in the given charset, on one line.
	 */
	public static String encodeToBase64String(String text, String charset)
			throws UnsupportedEncodingException {
		// An unknown charset name makes getBytes throw UnsupportedEncodingException, which passes
		// to the caller.
		return java.util.Base64.getEncoder().encodeToString(text.getBytes(charset));
	}
}
