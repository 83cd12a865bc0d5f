/*
 * Converts ints to and from four bytes in a chosen byte order, over arrays and streams, and
 * formats ints as zero-padded strings. The stream and endian helpers all go through integerToBytes
 * or bytesToInteger.
 */
package com.lornelix.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ReadOnlyBufferException;

public class IntegerUtil {

	/**
	 * Returns a new four-byte array laid out in the given order; for example, 1 in big endian is
	 * 00 00 00 01.
	 */
	public static byte[] integerToBytes(int value, ByteOrder order) {
		byte[] buf = new byte[4];
		try {
			ByteBuffer bb = ByteBuffer.wrap(buf);
			bb.order(order);
			bb.putInt(value);
		} catch (BufferOverflowException e) {
		} catch (ReadOnlyBufferException e) {
		}
		return buf;
	}

	public static byte[] integerToLittleEndian(int value) {
		return integerToBytes(value, ByteOrder.LITTLE_ENDIAN);
	}

	public static byte[] integerToBigEndian(int value) {
		return integerToBytes(value, ByteOrder.BIG_ENDIAN);
	}

	public static int bytesToInteger(byte[] buf, ByteOrder order)
			throws IndexOutOfBoundsException {
		// getInt reads the first four bytes from position 0, and any bytes after them are ignored.
		ByteBuffer bb = ByteBuffer.wrap(buf);
		bb.order(order);
		return bb.getInt();
	}

	public static int littleEndianToInteger(byte[] buf)
			throws IndexOutOfBoundsException {
		return bytesToInteger(buf, ByteOrder.LITTLE_ENDIAN);
	}

	public static int bigEndianToInteger(byte[] buf)
			throws IndexOutOfBoundsException {
		return bytesToInteger(buf, ByteOrder.BIG_ENDIAN);
	}

	public static int readShortBigEndian(InputStream is) throws IOException {
		// The two bytes read go into the low half of a zeroed buffer, so the result is unsigned:
		// bytes 01 02 give 258 and FF FF give 65535.
		byte[] buf = new byte[4];
		if (is.read(buf, 2, 2) < 2) {
			throw new IOException("failed to read 2 bytes length");
		}
		return bigEndianToInteger(buf);
	}

	public static void writeShortBigEndian(OutputStream os, int value)
			throws IOException {
		byte[] buf = integerToBigEndian(value);
		// Writes only the low 16 bits: 70000 is 00 01 11 70 in big endian, so 11 70 is sent.
		os.write(buf, 2, 2);
	}

	public static int readInteger(InputStream is, ByteOrder order)
			throws IOException {
		int ret = 0;
		try {
			byte[] buf = new byte[4];
			// A single read call must return all four bytes; a short read or the end of the stream
			// gives IOException.
			if (is.read(buf) < 4) {
				throw new IOException("failed to read a integer from inputstream");
			}
			ret = bytesToInteger(buf, order);
		} catch (IndexOutOfBoundsException e) {
		}
		return ret;
	}

	public static int readLittleEndian(InputStream is) throws IOException {
		return readInteger(is, ByteOrder.LITTLE_ENDIAN);
	}

	public static int readBigEndian(InputStream is) throws IOException {
		return readInteger(is, ByteOrder.BIG_ENDIAN);
	}

	public static void writeInteger(OutputStream os, int value, ByteOrder order)
			throws IOException {
		byte[] buf = integerToBytes(value, order);
		os.write(buf, 0, 4);
	}

	public static void writeLittleEndian(OutputStream os, int value)
			throws IOException {
		writeInteger(os, value, ByteOrder.LITTLE_ENDIAN);
	}

	public static void writeBigEndian(OutputStream os, int value)
			throws IOException {
		writeInteger(os, value, ByteOrder.BIG_ENDIAN);
	}

	public static String toFixedLengthString(int i, int radix, int length) {
		StringBuffer sb = new StringBuffer(Integer.toString(i, radix));
		int size = sb.length();
		if (size < length) {
			// Zeros go in front until length is reached, and a longer string is kept whole; for
			// example, (5, 2, 8) gives "00000101".
			for (int j = 0; j < length - size; j++) {
				sb.insert(0, '0');
			}
		}
		return sb.toString();
	}

	public static int fromString(String s) throws NumberFormatException {
		return Integer.parseInt(s);
	}

	public static int fromHexString(String s) throws NumberFormatException {
		if (!StringUtil.isHexString(s)) {
			throw new IllegalArgumentException("Illegal s: " + s);
		}
		// At most eight hex digits, which fit in 32 bits; intValue keeps those bits, so "FFFFFFFF"
		// gives -1.
		if (s.length() > 8) {
			throw new IllegalArgumentException("Illegal s: " + s);
		}
		BigInteger i = new BigInteger(s, 16);
		return i.intValue();
	}

	public static String toHexString(int i) {
		String s = Integer.toHexString(i).toUpperCase();
		// A negative int always yields eight digits, and shorter results are left-padded, so 255
		// becomes "000000FF".
		if (s.length() >= 8) {
			return s;
		}
		char[] pre = new char[8 - s.length()];
		for (int j = 0; j < pre.length; j++) {
			pre[j] = '0';
		}
		return String.valueOf(pre) + s;
	}

}
