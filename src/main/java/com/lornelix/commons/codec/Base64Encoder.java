package com.lornelix.commons.codec;

public class Base64Encoder {

    /**
     * MIME Base64: lines of 76 characters separated by CRLF.
     */
    public static String encode(byte[] data) {
        return java.util.Base64.getMimeEncoder().encodeToString(data);
    }
}
