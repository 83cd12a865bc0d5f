package com.lornelix.commons.crypto;

import com.lornelix.commons.util.HexDump;
import com.lornelix.commons.util.StringUtil;

public class EcbMac {

	public static byte[] xorForMac(byte[] dataToEncrypt) {
		return xorForEcbMac(dataToEncrypt, 0, dataToEncrypt.length);
	}

	/**
	 * XOR with data block of dataToEncrypt.
	 * 
	 * @return byte[8]
	 * @param dataToEncrypt
	 *            Bytes in source array
	 * @param off
	 *            Offset in data array
	 * @param len
	 *            Bytes in dataToEncrypt array
	 */
	public static byte[] xorForEcbMac(byte[] dataToEncrypt, int off, int len) {

		if (off < 0) {
			off = 0;
		}
		if (dataToEncrypt == null || dataToEncrypt.length <= off || len <= 0) {
			return new byte[8];
		}
		if (dataToEncrypt.length < off + len) {
			len = dataToEncrypt.length - off;
		}

		int paddedLength = (((len - 1) / 8) + 1) * 8;
		byte[] paddedData = new byte[paddedLength];
		System.arraycopy(dataToEncrypt, off, paddedData, 0, len);

		/*
		 * Result = {0}8
		 */
		byte[] result = new byte[8];

		/*
		 * Result = Result XOR PaddedData
		 */
		for (int i = 0; i < paddedLength / 8; i++) {
			for (int j = 0; j < 8; j++) {
				result[j] = (byte) (result[j] ^ (paddedData[i * 8 + j]));
			}
		}
		return result;
	}

	/**
	 * Electronic Codebook Mode to MAC
	 * 
	 * @param dataToEncrypt
	 * @param macKey
	 * @return The MAC of the the data, ASCII format.
	 */
	public static byte[] mac(byte[] dataToEncrypt, byte[] macKey) {
		return mac(dataToEncrypt, 0, dataToEncrypt.length, macKey);
	}

	public static byte[] mac(byte[] dataToEncrypt, int off, int len,
			byte[] macKey) {
		if (off < 0) {
			off = 0;
		}
		if (dataToEncrypt == null || dataToEncrypt.length <= off || len <= 0) {
			return null;
		}
		if (dataToEncrypt.length < off + len) {
			len = dataToEncrypt.length - off;
		}

		int paddedLength = (((len - 1) / 8) + 1) * 8;
		byte[] paddedData = new byte[paddedLength];
		System.arraycopy(dataToEncrypt, off, paddedData, 0, len);

		/*
		 * Result = {0}8
		 */
		byte[] result = new byte[8];

		/*
		 * Result = Result XOR PaddedData
		 */
		for (int i = 0; i < paddedLength / 8; i++) {
			for (int j = 0; j < 8; j++) {
				result[j] = (byte) (result[j] ^ (paddedData[i * 8 + j]));
			}
		}

		String strLeft = StringUtil.hexDump(result, 0, 4);
		String strRight = StringUtil.hexDump(result, 4, 4);

		/*
		 * strLeft = DES(MACKey, strLeft)
		 */
		byte[] tmpData = DES.encode(strLeft.getBytes(), macKey);

		/*
		 * strRigth = strRigth XOR strLeft
		 */
		byte[] strRigth = strRight.getBytes();
		for (int i = 0; i < tmpData.length; i++) {
			strRigth[i] = (byte) (strRigth[i] ^ tmpData[i]);
		}

		/*
		 * Result = DES(MACKey, strRigth)
		 */
		result = DES.encode(strRigth, macKey);
		String macStr = StringUtil.hexDump(result, 0, 4);

		return macStr.getBytes();
	}

	public static String mac(byte[] dataToEncrypt, String macKey) {
		return HexDump.toHexString(mac(dataToEncrypt,
				HexDump.toByteArray(macKey)));
	}

	public static String mac(String macKey, byte[] dataToEncrypt) {
		return mac(dataToEncrypt, macKey);
	}
}
