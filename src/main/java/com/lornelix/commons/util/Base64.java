/*
 * Wraps Base64Encoder and Base64Decoder, and can strip whitespace from the encoded text or rebreak
 * it into lines of a chosen length.
 */
package com.lornelix.commons.util;

import com.lornelix.commons.codec.Base64Decoder;
import com.lornelix.commons.codec.Base64Encoder;

public final class Base64 {

    public static String encode(byte[] data) {
        return Base64Encoder.encode(data);
    }

    public static String encode(byte[] data, boolean wrap) {
        String base64 = Base64Encoder.encode(data);

        // Removes every whitespace run, including any line breaks in the encoder's output.
        if (!wrap) base64 = base64.replaceAll("[\\s]+", "");

        return base64;
    }

    public static String encode(byte[] data, int lineLen) {
        String base64 = encode(data, false);
        String[] lines = StringUtil.splitByLength(base64, lineLen);

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < lines.length; i++) {
            builder.append(lines[i]);
            builder.append('\n');
        }

        // trim drops the newline appended after the last line.
        return builder.toString().trim();
    }

    public static byte[] decode(String base64) {
        return Base64Decoder.decode(base64);
    }
}
