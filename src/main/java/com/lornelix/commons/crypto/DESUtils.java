/*
 * Runs DES or triple DES with a caller-chosen mode and padding through one shared helper. The
 * encode and decode overloads take byte or hex keys and an optional IV, and when mode and padding
 * are omitted they default to ECB with no padding. The helper maps the algorithm name, builds the
 * key and IV, and performs a single doFinal.
 */
package com.lornelix.commons.crypto;

import com.lornelix.commons.util.HexDump;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 
 * @see java.security.Key
 * @see javax.crypto.Cipher
 */
public class DESUtils {

	private static byte[] expandKey(byte[] key) {
		// Builds K1|K2|K1 from a 16-byte double-length key.
		byte[] expandedKey = new byte[24];
		System.arraycopy(key, 0, expandedKey, 0, 16);
		System.arraycopy(key, 0, expandedKey, 16, 8);
		return expandedKey;
	}

	private static byte[] des(byte[] source, byte[] key, byte[] ivKey,
			int opmode, String algorithm, String mode, String padding) {
		try {
			// "TripleDES" is accepted as another name for DESede; names are compared
			// case-sensitively.
			if ("TripleDES".equals(algorithm)){
				algorithm = "DESede";
			}
			KeySpec keySpec = null;
			if ("DESede".equals(algorithm)) {
				// Only 16-byte keys are expanded. DESedeKeySpec needs at least 24 bytes, so an
				// 8-byte key fails when it is built.
				if (key.length == 16) {
					key = expandKey(key);
				}
				keySpec = new DESedeKeySpec(key);
			} else if ("DES".equals(algorithm)) {
				keySpec = new DESKeySpec(key);
			} else {
				// Any other algorithm name throws here; the catch below rewraps it as a
				// RuntimeException.
				throw new IllegalArgumentException("Algorithm=" + algorithm);
			}

			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance(algorithm);
			SecretKey theKey = keyFactory.generateSecret(keySpec);

			Cipher cipher = Cipher
					.getInstance(algorithm + "/" + mode + "/" + padding);
			// With no IV, CBC gets an IV of eight zero bytes so encryption and decryption match.
			// Other modes are initialized without an IV.
			if (ivKey == null || ivKey.length == 0) {
				if("CBC".equals(mode)){
					ivKey = new byte[8];
					cipher.init(opmode, theKey, new IvParameterSpec(ivKey));
				}else{
					cipher.init(opmode, theKey);
				}
			} else {
				IvParameterSpec ivSpec = new IvParameterSpec(ivKey);
				cipher.init(opmode, theKey, ivSpec);
			}

			// Any failure, including a length that does not fit the padding, surfaces as a
			// RuntimeException wrapping the cause.
			return cipher.doFinal(source);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static byte[] encode(byte[] dataToEncrypt, byte[] desKey,
			byte[] ivKey, String algorithm, String mode, String padding) {
		return des(dataToEncrypt, desKey, ivKey, Cipher.ENCRYPT_MODE,
				algorithm, mode, padding);
	}

	public static byte[] encode(byte[] dataToEncrypt, byte[] desKey,
			String algorithm, String mode, String padding) {
		return des(dataToEncrypt, desKey, null, Cipher.ENCRYPT_MODE, algorithm,
				mode, padding);
	}

	public static byte[] encode(byte[] dataToEncrypt, String desKey,
			String algorithm, String mode, String padding) {
		return des(dataToEncrypt, HexDump.toByteArray(desKey), null,
				Cipher.ENCRYPT_MODE, algorithm, mode, padding);
	}

	public static byte[] encode(byte[] dataToEncrypt, byte[] desKey,
			String algorithm) {
		return des(dataToEncrypt, desKey, null, Cipher.ENCRYPT_MODE, algorithm,
				"ECB", "NoPadding");
	}

	public static byte[] encode(byte[] dataToEncrypt, String desKey,
			String algorithm) {
		return des(dataToEncrypt, HexDump.toByteArray(desKey), null,
				Cipher.ENCRYPT_MODE, algorithm, "ECB", "NoPadding");
	}

	public static byte[] decode(byte[] dataToDecrypt, byte[] desKey,
			byte[] ivKey, String algorithm, String mode, String padding) {
		return des(dataToDecrypt, desKey, ivKey, Cipher.DECRYPT_MODE,
				algorithm, mode, padding);
	}

	public static byte[] decode(byte[] dataToDecrypt, byte[] desKey,
			String algorithm, String mode, String padding) {
		return des(dataToDecrypt, desKey, null, Cipher.DECRYPT_MODE, algorithm,
				mode, padding);
	}

	public static byte[] decode(byte[] dataToDecrypt, String desKey,
			String algorithm, String mode, String padding) {
		return des(dataToDecrypt, HexDump.toByteArray(desKey), null,
				Cipher.DECRYPT_MODE, algorithm, mode, padding);
	}

	public static byte[] decode(byte[] dataToDecrypt, byte[] desKey,
			String algorithm) {
		return des(dataToDecrypt, desKey, null, Cipher.DECRYPT_MODE, algorithm,
				"ECB", "NoPadding");
	}

	public static byte[] decode(byte[] dataToDecrypt, String desKey,
			String algorithm) {
		return des(dataToDecrypt, HexDump.toByteArray(desKey), null,
				Cipher.DECRYPT_MODE, algorithm, "ECB", "NoPadding");
	}

}
