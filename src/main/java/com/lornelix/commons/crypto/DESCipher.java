/*
 * Wraps a DES key for single-block ECB encryption and decryption without padding. The key is built
 * once by setKey, and each encode or decode call gets its own Cipher, so calls share only the key.
 */
package com.lornelix.commons.crypto;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DESCipher {
    
    private Key key;
    private final String transformation = "DES/ECB/NoPadding";
    
    /**
     * Leaves the key null, so setKey must be called before encode or decode.
     */
    public DESCipher() {
    }
    
    public DESCipher(byte[] desKey) {
        setKey(desKey);
    }
    
    public void setKey(byte[] desKey) {
        try {
            // Fewer than 8 key bytes fail here and are rethrown as RuntimeException.
            DESKeySpec keySpec = new DESKeySpec(desKey);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            this.key = keyFactory.generateSecret(keySpec);
        } catch (Exception e) {
            throw new RuntimeException("Error initializing key. Cause: " + e);
        }
    }
    
    public byte[] encode(byte[] dataToEncrypt) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Input whose length is not a multiple of 8 makes doFinal throw, and the error is
            // wrapped in a RuntimeException.
            return cipher.doFinal(dataToEncrypt);
        } catch (Exception e) {
            throw new RuntimeException("Error encode. Cause: " + e);
        }
    }
    
    public byte[] decode(byte[] dataToDecrypt) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(dataToDecrypt);
        } catch (Exception e) {
            throw new RuntimeException("Error decode. Cause: " + e);
        }
    }
}
