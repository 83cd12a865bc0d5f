/*
 * Computes an 8-byte MAC by chaining DES over 8-byte blocks under the first key half, with the
 * last short block zero-padded. The chained value is then decrypted under the second half and
 * encrypted again under the first. The byte and hex-string overloads all end in the offset/length
 * method.
 */
package com.lornelix.commons.crypto;

import com.lornelix.commons.util.HexDump;

import java.util.Arrays;

public class ANSIx919 {
    
    public static byte[] mac(byte[] key, byte[] dataToEncrypt) {
        return mac(key, dataToEncrypt, 0, dataToEncrypt.length);
    }
    
    public static byte[] mac(byte[] key, byte[] dataToEncrypt, int off, int len) {
        byte[] left = new byte[8];
        byte[] right = new byte[8];
        byte[] key1 = new byte[8];
        byte[] key2 = new byte[8];
        
        /*
         * MAC_KEY = k{8:L} | {8:L}
         */
        if (key.length >= 16) {
            System.arraycopy(key, 0, key1, 0, 8);
            System.arraycopy(key, 8, key2, 0, 8);
        } else if (key.length >= 8) {
            System.arraycopy(key, 0, key1, 0, 8);
            // With an 8-byte key both halves are equal, so the closing decrypt and encrypt cancel
            // out and the result is the plain chained value.
            System.arraycopy(key, 0, key2, 0, 8);
        }
        
        int dataStart = off;
        // Clamps the range to the array; an empty range skips the loop, and an all-zero block
        // still goes through the closing steps.
        int dataEnd = Math.min(dataToEncrypt.length, off + len);
        for (int i = dataStart; i < dataEnd; i += 8) {
            int minLen = dataEnd - i;
            // Only the last block can be short. For 13 bytes, the block at 8 holds 5 data bytes
            // followed by 3 zero bytes.
            if (minLen < 8) {
                Arrays.fill(right, (byte) 0);
                System.arraycopy(dataToEncrypt, i, right, 0, minLen);
                
                /*
                 * left = des(key, left XOR right)
                 */
                for (int j = 0; j < 8; j++) {
                    left[j] = (byte) (left[j] ^ right[j]);
                }
            } else {
                /*
                 * left = des(key, left XOR dataToEncrypt[offset, 8])
                 */
                for (int j = 0; j < 8; j++) {
                    left[j] = (byte) (left[j] ^ dataToEncrypt[i + j]);
                }
            }
            left = DES.encode(left, key1);
        }
        left = DES.decode(left, key2);
        left = DES.encode(left, key1);
        
        return left;
    }
    
    public static String mac(String key, byte[] dataToEncrypt) {
        return HexDump.toHexString(mac(HexDump.toByteArray(key), dataToEncrypt));
    }
}
