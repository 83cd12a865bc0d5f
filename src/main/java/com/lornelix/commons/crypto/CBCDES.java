/*
 * Encrypts and decrypts with DES in CBC mode with PKCS5 padding, using an IV of eight zero bytes.
 * Null or empty input is returned unchanged, and any failure is rethrown as
 * IllegalArgumentException.
 */
package com.lornelix.commons.crypto;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 
 * @see java.security.Key
 * @see javax.crypto.Cipher
 */
public class CBCDES {
    
    public static byte[] encode(byte[] dataToEncrypt, byte[] desKey) {
        if (dataToEncrypt == null || dataToEncrypt.length == 0) {
            return dataToEncrypt;
        }
        try {
            // DESKeySpec uses the first 8 key bytes and rejects a key shorter than 8.
            DESKeySpec keySpec = new DESKeySpec(desKey);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);
    
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[8]));
    
            // Padding always adds at least one byte: 13 bytes give 16, and 16 bytes give 24.
            return cipher.doFinal(dataToEncrypt);
        } catch (Exception e) {
            throw new IllegalArgumentException("Error encode. Cause: " + e);
        }
    }
    
    public static byte[] decode(byte[] dataToDecrypt, byte[] desKey) {
        if (dataToDecrypt == null || dataToDecrypt.length == 0) {
            return dataToDecrypt;
        }
        try {
            DESKeySpec keySpec = new DESKeySpec(desKey);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);
    
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
    
            // Decryption strips the padding, so the input must be a padded ciphertext whose length
            // is a multiple of 8.
            return cipher.doFinal(dataToDecrypt);
        } catch (Exception e) {
            throw new IllegalArgumentException("Error encode. Cause: " + e);
        }
    }
}
