/*
 * Wraps a DESede key for raw ECB encryption and decryption without padding. setKey builds the
 * SecretKey and must run, directly or through the byte-array constructor, before encode or decode,
 * each of which creates a fresh Cipher from that key.
 */
package com.lornelix.commons.crypto;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class TripleDESCipher {

	/**
	 * 加密算法: DESede/ECB/NoPadding
	 * */
	private final String transformation = "DESede/ECB/NoPadding";
	
	/**
	 * 密钥
	 * */
	private Key key;

	public TripleDESCipher() {
		
	}
	
	public TripleDESCipher(byte[] dataKey) {
		setKey(dataKey);
	}

	public void setKey(byte[] dataKey) {
		try {
			// 生成密钥
			DESedeKeySpec desedeSpec1 = new DESedeKeySpec(dataKey);
			SecretKeyFactory keyFactory1 = SecretKeyFactory.getInstance("DESede");
			key = keyFactory1.generateSecret(desedeSpec1);
		} catch (Exception e) {
			throw new RuntimeException("Error initializing key. Cause: " + e);
		}
	}

	public byte[] encode(byte[] data) {
		try {
			final Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new RuntimeException("Error encode. Cause: " + e);
		}
	}

	public byte[] decode(byte[] cleanData) {
		try {
			final Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(Cipher.DECRYPT_MODE, key);
			return cipher.doFinal(cleanData);
		} catch (Exception e) {
			throw new RuntimeException("Error decode. Cause: " + e);
		}
	}
}
