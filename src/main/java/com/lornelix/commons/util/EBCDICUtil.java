/*
 * Converts bytes between ISO-8859-1 and EBCDIC code page 037. Each method decodes the bytes with
 * one charset and encodes the result with the other.
 */
package com.lornelix.commons.util;

import java.nio.charset.Charset;

/**
 * ASCII to and from EBCDIC (code page 037).
 */
public class EBCDICUtil {

    private static final Charset EBCDIC = Charset.forName("Cp037");

    public static byte[] ASCIIToEBCDIC(byte[] ascii) {
        return new String(ascii, java.nio.charset.StandardCharsets.ISO_8859_1).getBytes(EBCDIC);
    }

    public static byte[] EBCDICToASCII(byte[] ebcdic) {
        return new String(ebcdic, EBCDIC).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
