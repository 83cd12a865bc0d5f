package com.lornelix.commons.crypto;

import com.lornelix.commons.util.HexDump;

import java.util.Arrays;

public class ANSIx99 {
    
    /**
     * ANSI X9.9
     * 
     * @param key Single DES key or Triple DES key.
     * @param dataToEncrypt
     * @return
     */
    public static byte[] mac(byte[] key, byte[] dataToEncrypt) {
        return mac(key, dataToEncrypt, 0, dataToEncrypt.length);
    }
    
    /**
     * ANSI X9.9
     * 
     * @param key Single DES key or Triple DES key.
     * @param dataToEncrypt
     * @param off
     * @param len
     * @return
     */
    public static byte[] mac(byte[] key, byte[] dataToEncrypt, int off, int len) {
        byte[] left = new byte[8];
        byte[] right = new byte[8];
        boolean isTripleDESKey = false;
        if (key.length >= 16) { // triple des
            isTripleDESKey = true;
        }
        
        int dataStart = off;
        int dataEnd = Math.min(dataToEncrypt.length, off + len);
        for (int i = dataStart; i < dataEnd; i += 8) {
            int minLen = dataEnd - i;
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
            if (isTripleDESKey) {
                left = TripleDES.encode(left, key);
            } else {
                left = DES.encode(left, key);
            }
        }
        
        return left;
    }
    
    public static String mac(String key, byte[] dataToEncrypt) {
        return HexDump.toHexString(mac(HexDump.toByteArray(key), dataToEncrypt));
    }
}
