package com.lornelix.commons.codec;

public class Base64Decoder {

    /**
     * Accepts line breaks and other characters outside the Base64 alphabet between the groups.
     */
    public static byte[] decode(String base64) {
        return java.util.Base64.getMimeDecoder().decode(base64);
    }
}
