/*
 * Performs Triple DES encryption and decryption with a transformation chosen at construction,
 * defaulting to ECB without padding. String overloads validate the hex key and data, convert them
 * to bytes and call the byte-array overloads. Those accept a 16- or 24-byte key, widen 16 bytes to
 * 24, turn the result into a SecretKey through getKey, and run a Cipher created fresh for each
 * call. The only field is the final transformation name.
 */
package com.lornelix.commons.crypto;

import com.lornelix.commons.util.HexDump;
import com.lornelix.commons.util.StringUtil;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class TripleDESe {

	/**
	 * 加密算法
	 * */
	private final String transformation;
	
	/**
	 * 默认使用"DESede/ECB/NoPadding"方式
	 * */
	public TripleDESe() {
		this("DESede/ECB/NoPadding");
	}
	
	/**
	 * 使用指定的加密算法
	 * */
	public TripleDESe(String tran) {
		this.transformation = tran;
	}

	/**
	 * Builds K1‖K2‖K1 from a 16-byte K1‖K2: bytes 0–15 are copied, then bytes 0–7 again at offsets
	 * 16–23.
	 */
	private static byte[] expandDKey2TKey(byte[] dKey) {
		byte[] tKey = new byte[24];
		System.arraycopy(dKey, 0, tKey, 0, 16);
		System.arraycopy(dKey, 0, tKey, 16, 8);
		return tKey;
	}
	
	private static Key getKey(byte[] key) {
		SecretKey secretKey = null;
		try {
			// 生成密钥
			DESedeKeySpec desedeSpec1 = new DESedeKeySpec(key);
			SecretKeyFactory keyFactory1 = SecretKeyFactory.getInstance("DESede");
			secretKey = keyFactory1.generateSecret(desedeSpec1);
		} catch (InvalidKeyException e) {
			// A key shorter than 24 bytes makes DESedeKeySpec throw InvalidKeyException, which
			// callers see as IllegalArgumentException.
			throw new IllegalArgumentException(e.getMessage(), e);
		} catch (InvalidKeySpecException e) {
			
		} catch (NoSuchAlgorithmException e) {
			
		}
		return secretKey;
	}

	public String encode(String data, String key) {
		if (key == null) {
			throw new IllegalArgumentException("key is null");
		}
		// The key must pass one of the two length-qualified hex checks, 32 or 48, matching the 16
		// and 24 key bytes the byte-array overload accepts.
		if (!StringUtil.isHexDump(key, 32) && !StringUtil.isHexDump(key, 48)) {
			throw new IllegalArgumentException("invalid key:" + key);
		}
		
		// Only an even character count is required, so the hex converts to whole bytes; with the
		// default NoPadding the byte count must still be a multiple of 8, e.g. 16 hex characters,
		// or doFinal fails below.
		if (!StringUtil.isHexDump(data) || data.length() % 2 != 0) {
			throw new IllegalArgumentException("invalid data:" + data);
		}
		
		byte[] _key = HexDump.toByteArray(key);
		byte[] _data = HexDump.toByteArray(data);
		byte[] result = encode(_data, _key);
		return HexDump.toHexString(result);
	}

	public byte[] encode(byte[] data, String desKey) {
		if (desKey == null) {
			throw new IllegalArgumentException("key is null");
		}
		if (!StringUtil.isHexDump(desKey, 32) && !StringUtil.isHexDump(desKey, 48)) {
			throw new IllegalArgumentException("invalid key");
		}
		
		byte[] key = HexDump.toByteArray(desKey);
		return encode(data, key);
	}

	public byte[] encode(byte[] data, byte[] key) {
		if (key == null) {
			throw new IllegalArgumentException("key is null");
		}
		// 密钥是16 || 24字节
		if (key.length == 16) {
			// The caller's array is left as it is; key now refers to a new 24-byte array.
			key = expandDKey2TKey(key);
		} else if (key.length != 24) {
			throw new IllegalArgumentException("invalid key");
		}
		try {
			// Any cipher failure, such as a wrong block length, is rethrown as RuntimeException
			// carrying the original cause.
			final Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(key));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public String decode(String data, String key) {
		if (key == null) {
			throw new IllegalArgumentException("key is null");
		}
		if (!StringUtil.isHexDump(key, 32) && !StringUtil.isHexDump(key, 48)) {
			throw new IllegalArgumentException("invalid key:" + key);
		}
		
		// Decoding requires a multiple of 16 hex characters, i.e. whole 8-byte blocks; e.g. 32
		// characters give two blocks.
		if (!StringUtil.isHexDump(data) || data.length() % 16 != 0) {
			throw new IllegalArgumentException("invalid data:" + data);
		}
		
		byte[] _key = HexDump.toByteArray(key);
		byte[] _data = HexDump.toByteArray(data);
		byte[] result = decode(_data, _key);
		return HexDump.toHexString(result);
	}

	public byte[] decode(byte[] data, String desKey) {
		if (desKey == null) {
			throw new IllegalArgumentException("key is null");
		}
		if (!StringUtil.isHexDump(desKey, 32) && !StringUtil.isHexDump(desKey, 48)) {
			throw new IllegalArgumentException("invalid key");
		}
		byte[] key = HexDump.toByteArray(desKey);
		return decode(data, key);
	}

	public byte[] decode(byte[] data, byte[] key) {
		if (key == null) {
			throw new IllegalArgumentException("key is null");
		}
		// 密钥是16 || 24字节
		if (key.length == 16) {
			key = expandDKey2TKey(key);
		} else if (key.length != 24) {
			throw new IllegalArgumentException("invalid key");
		}
		try {
			final Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(Cipher.DECRYPT_MODE, getKey(key));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
}
