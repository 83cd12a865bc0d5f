/*
 * Hex-string and byte-array front ends for Triple DES encryption and decryption. The String
 * overloads check the hex key length, convert hex to bytes, and end in the byte-array overloads.
 * Those widen a 16-byte key and build a new TripleDESCipher for each call, so no key is kept
 * between calls.
 */
package com.lornelix.commons.crypto;

import com.lornelix.commons.util.HexDump;

public class TripleDES {

	/**
	 * Turns a two-key 16-byte key K1‖K2 into the 24-byte form K1‖K2‖K1: bytes 0–15 are copied as
	 * they are, then bytes 0–7 again at offsets 16–23.
	 */
	private static byte[] expandDKey2TKey(byte[] dKey) {
		byte[] tKey = new byte[24];
		System.arraycopy(dKey, 0, tKey, 0, 16);
		System.arraycopy(dKey, 0, tKey, 16, 8);
		return tKey;
	}

	public static String encode(String data, String desKey) {
		// 32 or 48 hex characters give 16 or 24 key bytes; any other length is rejected before
		// conversion.
		if (desKey == null || (desKey.length() != 32 && desKey.length() != 48)) {
			throw new IllegalArgumentException("Illegal Argument: desKey");
		}
		byte[] key = HexDump.toByteArray(desKey);
		byte[] result = encode(HexDump.toByteArray(data), key);
		return HexDump.toHexString(result);
	}

	public static byte[] encode(byte[] data, String desKey) {
		if (desKey == null || (desKey.length() != 32 && desKey.length() != 48)) {
			throw new IllegalArgumentException("Illegal Argument: desKey");
		}
		return encode(data, HexDump.toByteArray(desKey));
	}

	public static byte[] encode(byte[] data, byte[] desKey) {
		byte[] key = desKey;
		// Keys of any other length reach TripleDESCipher unchanged.
		if (key != null && key.length == 16) {
			// 密钥是16字节
			key = expandDKey2TKey(desKey);
		}
		TripleDESCipher cipher = new TripleDESCipher(key);
		return cipher.encode(data);
	}

	public static String decode(String data, String desKey) {
		if (desKey == null || (desKey.length() != 32 && desKey.length() != 48)) {
			throw new IllegalArgumentException("Illegal Argument: desKey");
		}
		byte[] key = HexDump.toByteArray(desKey);
		byte[] result = decode(HexDump.toByteArray(data), key);
		return HexDump.toHexString(result);
	}

	public static byte[] decode(byte[] data, String desKey) {
		if (desKey == null || (desKey.length() != 32 && desKey.length() != 48)) {
			throw new IllegalArgumentException("Illegal Argument: desKey");
		}
		return decode(data, HexDump.toByteArray(desKey));
	}

	public static byte[] decode(byte[] data, byte[] desKey) {
		byte[] key = desKey;
		if (key != null && key.length == 16) {
			// 密钥是16字节
			key = expandDKey2TKey(desKey);
		}
		TripleDESCipher cipher = new TripleDESCipher(key);
		return cipher.decode(data);
	}

}
