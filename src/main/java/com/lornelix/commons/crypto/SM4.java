/*
 * Encrypts or decrypts with Bouncy Castle's SM4Engine, each 16-byte block on its own with no
 * chaining, into a new array of the input's length.
 */
package com.lornelix.commons.crypto;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 (GB/T 32907) in ECB mode without padding; data must be a multiple of 16 bytes.
 */
public class SM4 {

    public static byte[] encode(byte[] data, byte[] key) {
        return crypt(true, data, key);
    }

    public static byte[] decode(byte[] data, byte[] key) {
        return crypt(false, data, key);
    }

    private static byte[] crypt(boolean encrypt, byte[] data, byte[] key) {
        // Checked before the engine is made; an empty array passes and yields an empty array.
        if (data.length % 16 != 0) {
            throw new IllegalArgumentException("SM4 data length " + data.length + " is not a multiple of 16");
        }
        SM4Engine engine = new SM4Engine();
        engine.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[data.length];
        // Input and output use the same offset i, so output block k is the cipher of input block k
        // alone.
        for (int i = 0; i < data.length; i += 16) {
            engine.processBlock(data, i, out, i);
        }
        return out;
    }
}
