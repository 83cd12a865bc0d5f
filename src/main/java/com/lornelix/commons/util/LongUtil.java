/*
 * Converts longs to and from eight bytes in a chosen byte order, over arrays and streams, and
 * formats them as zero-padded or sixteen-digit hex strings. Every stream and endian helper goes
 * through longToBytes or bytesToLong.
 */
package com.lornelix.commons.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ReadOnlyBufferException;

public class LongUtil {

	public static byte[] longToBytes(long value, ByteOrder order) {
		// For example, 1 in little endian is 01 followed by seven zero bytes.
		byte[] buf = new byte[8];
		try {
			ByteBuffer bb = ByteBuffer.wrap(buf);
			bb.order(order);
			bb.putLong(value);
		} catch (BufferOverflowException e) {
		} catch (ReadOnlyBufferException e) {
		}
		return buf;
	}

	public static byte[] longToLittleEndian(long value) {
		return longToBytes(value, ByteOrder.LITTLE_ENDIAN);
	}

	public static byte[] longToBigEndian(long value) {
		return longToBytes(value, ByteOrder.BIG_ENDIAN);
	}

	public static long bytesToLong(byte[] buf, ByteOrder order)
			throws IndexOutOfBoundsException {
		// getLong reads the first eight bytes, and any bytes after them are ignored.
		ByteBuffer bb = ByteBuffer.wrap(buf);
		bb.order(order);
		return bb.getLong();
	}

	public static long littleEndianToLong(byte[] buf)
			throws IndexOutOfBoundsException {
		return bytesToLong(buf, ByteOrder.LITTLE_ENDIAN);
	}

	public static long bigEndianToLong(byte[] buf)
			throws IndexOutOfBoundsException {
		return bytesToLong(buf, ByteOrder.BIG_ENDIAN);
	}

	public static long readLong(InputStream is, ByteOrder order)
			throws IOException {
		long ret = 0;
		try {
			byte[] buf = new byte[8];
			// readFully keeps reading until all eight bytes arrive and throws EOFException if the
			// stream ends first; DataInputStream adds no buffer, so nothing past those bytes is
			// consumed.
			new DataInputStream(is).readFully(buf);
			ret = bytesToLong(buf, order);
		} catch (IndexOutOfBoundsException e) {
		}
		return ret;
	}

	public static long readLittleEndian(InputStream is) throws IOException {
		return readLong(is, ByteOrder.LITTLE_ENDIAN);
	}

	public static long readBigEndian(InputStream is) throws IOException {
		return readLong(is, ByteOrder.BIG_ENDIAN);
	}

	public static void writeLong(OutputStream os, long value, ByteOrder order)
			throws IOException {
		byte[] buf = longToBytes(value, order);
		os.write(buf, 0, 8);
	}

	public static void writeLittleEndian(OutputStream os, long value)
			throws IOException {
		writeLong(os, value, ByteOrder.LITTLE_ENDIAN);
	}

	public static void writeBigEndian(OutputStream os, long value)
			throws IOException {
		writeLong(os, value, ByteOrder.BIG_ENDIAN);
	}

	public static String toFixedLengthString(long i, int radix, int length) {
		StringBuffer sb = new StringBuffer(Long.toString(i, radix));
		int size = sb.length();
		if (size < length) {
			// Pads with leading zeros only, and Long.toString gives lowercase digits, so (255, 16,
			// 4) gives "00ff".
			for (int j = 0; j < length - size; j++) {
				sb.insert(0, '0');
			}
		}
		return sb.toString();
	}

	public static long fromHexString(String s) throws NumberFormatException {
		if (!StringUtil.isHexString(s)) {
			throw new IllegalArgumentException("Illegal s: " + s);
		}
		// Sixteen hex digits fill 64 bits and longValue keeps them, so "FFFFFFFFFFFFFFFF" gives
		// -1.
		if (s.length() > 16) {
			throw new IllegalArgumentException("Illegal s: " + s);
		}
		BigInteger i = new BigInteger(s, 16);
		return i.longValue();
	}

	public static String toHexString(long l) {
		String s = Long.toHexString(l).toUpperCase();
		// Unlike toFixedLengthString, the result is uppercase and at least sixteen digits long;
		// for example, 255 gives "00000000000000FF".
		if (s.length() >= 16) {
			return s;
		}
		char[] pre = new char[16 - s.length()];
		for (int j = 0; j < pre.length; j++) {
			pre[j] = '0';
		}
		return String.valueOf(pre) + s;
	}
}
