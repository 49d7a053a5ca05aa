/*
 * Wraps java.util.Base64. decodeFast uses the MIME decoder, which skips characters outside the
 * alphabet, and both encoders use the basic encoder.
 */
package net.obmevia.utility;

import java.nio.charset.StandardCharsets;

/**
 * Base64 as the XML API uses it: standard alphabet, padded, no line breaks.
 */
public class Base64 {
    /** Decodes text that may hold line breaks or other characters outside the alphabet. */
    public static byte[] decodeFast(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }

    public static String encodeToBase64String(String text) {
        // Encodes the text's UTF-8 bytes; a null text throws NullPointerException. encodeToByte
        // returns the encoded ASCII bytes instead of a String.
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] encodeToByte(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }
}
