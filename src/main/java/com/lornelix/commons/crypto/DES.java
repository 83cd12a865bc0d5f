/*
 * Runs single DES in ECB mode with no padding, through a new DESCipher for each call. The
 * hex-string overloads check the key and convert the data and result to and from hex.
 */
package com.lornelix.commons.crypto;

import com.lornelix.commons.util.HexDump;

public class DES {
    
    public static String encode(String dataToEncrypt, String desKey) {
        // A hex key must be exactly 16 characters, which is 8 bytes; anything else throws before
        // any conversion.
        if (desKey == null || desKey.length() != 16) {
            throw new IllegalArgumentException("Illegal Argument: desKey");
        }
        byte[] keyArray = HexDump.toByteArray(desKey);
        return HexDump.toHexString(encode(HexDump.toByteArray(dataToEncrypt), keyArray));
    }
    
    public static byte[] encode(byte[] dataToEncrypt, String desKey) {
        if (desKey == null || desKey.length() != 16) {
            throw new IllegalArgumentException("Illegal Argument: desKey");
        }
        return encode(dataToEncrypt, HexDump.toByteArray(desKey));
    }
    
    /**
     * The byte-key overloads skip the length check. Data must be a multiple of 8 bytes because no
     * padding is added.
     */
    public static byte[] encode(byte[] dataToEncrypt, byte[] desKey) {
        return new DESCipher(desKey).encode(dataToEncrypt);
    }
    
    public static String decode(String dataToDecrypt, String desKey) {
        if (desKey == null || desKey.length() != 16) {
            throw new IllegalArgumentException("Illegal Argument: desKey");
        }
        byte[] keyArray = HexDump.toByteArray(desKey);
        return HexDump.toHexString(decode(HexDump.toByteArray(dataToDecrypt), keyArray));
    }
    
    public static byte[] decode(byte[] dataToDecrypt, String desKey) {
        if (desKey == null || desKey.length() != 16) {
            throw new IllegalArgumentException("Illegal Argument: desKey");
        }
        return decode(dataToDecrypt, HexDump.toByteArray(desKey));
    }
    
    public static byte[] decode(byte[] dataToDecrypt, byte[] desKey) {
        return new DESCipher(desKey).decode(dataToDecrypt);
    }
}
