/*
 * Converts between 16-bit values and two-byte arrays in either byte order, and between 16-bit
 * values and four-digit hex text. Signed conversions go through a ByteBuffer set to the requested
 * ByteOrder, while the unsigned ones mask and shift by hand and take or return ints from 0 to
 * 65535. The endian-named signed methods are thin wrappers that fix the order for shortToBytes or
 * bytesToShort. No state is kept, so calls can come in any order.
 */
package com.lornelix.commons.util;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ReadOnlyBufferException;

/**
 * 2 bytes工具类
 */
public class ShortUtil {

	/**
	 * 映射为bytes(2 bytes)
	 * @param value
	 * @param order 字节序
	 * @return
	 */
	public static byte[] shortToBytes(short value, ByteOrder order) {
		byte[] bytes = new byte[2];
		try {
			// Wrapping writes straight into the returned array, and a fresh two-byte array holds
			// exactly one short.
			ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
			byteBuffer.order(order);
			byteBuffer.putShort(value);
		} catch (BufferOverflowException e) {
		} catch (ReadOnlyBufferException e) {
		}
		return bytes;
	}

	/**
	 * 映射为bytes(2 bytes,little endian)
	 * @param value
	 * @return
	 */
	public static byte[] shortToLittleEndian(short value) {
		return shortToBytes(value, ByteOrder.LITTLE_ENDIAN);
	}
	
	/**
	 * 映射为bytes(2 bytes,big endian)
	 * @param value
	 * @return
	 */
	public static byte[] shortToBigEndian(short value) {
		return shortToBytes(value, ByteOrder.BIG_ENDIAN);
	}
	
	/**
	 * 映射为bytes(2 bytes,big endian),unsigned 
	 * @param value < 65536(0xFFFF)
	 * @return
	 */
	public static byte[] unsignedShortToBigEndian(int value) {
		if (value > 65535) {
			throw new IllegalArgumentException(value + " large than 65535(0xFFFF)");
		}
		byte[] bytes = new byte[2];
		// 65280 is 0xFF00, so the high byte goes first; for example 0x1234 gives bytes 0x12 then
		// 0x34.
		bytes[0] = (byte) ((value & 65280) >> 8);
		bytes[1] = (byte) (value & 255);
		return bytes;
	}
	
	
	/**
	 * 映射为bytes(2 bytes,little endian),unsigned 
	 * @param value < 65536(0xFFFF)
	 * @return
	 */
	public static byte[] unsignedShortToLittleEndian(int value) {
		if (value > 65535) {
			throw new IllegalArgumentException(value + " large than 65535(0xFFFF)");
		}
		byte[] bytes = new byte[2];
		// Low byte first, so 0x1234 gives bytes 0x34 then 0x12.
		bytes[0] = (byte) (value & 255);
		bytes[1] = (byte) ((value & 65280) >> 8);
		return bytes;
	}
	
	/**
	 * 将2 bytes转为short 
	 * @param bytes 2 bytes
	 * @return
	 * @throws IndexOutOfBoundsException
	 */
	public static short bytesToShort(byte[] bytes, ByteOrder order) throws IndexOutOfBoundsException {
		// Only the first two bytes are read; any further bytes in the array are ignored.
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
		byteBuffer.order(order);
		return byteBuffer.getShort();
	}
	
	public static short littleEndianToShort(byte[] bytes) throws IndexOutOfBoundsException {
		return bytesToShort(bytes, ByteOrder.LITTLE_ENDIAN);
	}
	
	public static short bigEndianToShort(byte[] bytes) throws IndexOutOfBoundsException {
		return bytesToShort(bytes, ByteOrder.BIG_ENDIAN);
	}
	
	/**
	 * 将2 bytes(big endian)转为unsigned short 
	 * @param bytes 2 bytes
	 * @return
	 * @throws IndexOutOfBoundsException
	 */
	public static int bigEndianToUnsignedShort(byte[] bytes) throws IndexOutOfBoundsException {
		// Masking with 255 undoes sign extension, so byte 0xFF counts as 255 rather than -1;
		// {0x12, 0x34} yields 0x1234, which is 4660.
		int firstByte = bytes[0] & 255;
		int secondByte = bytes[1] & 255;
		return firstByte << 8 | secondByte << 0;
	}
	
	/**
	 * 将2 bytes(little endian)转为unsinged short 
	 * @param bytes 2 bytes
	 * @return
	 * @throws IndexOutOfBoundsException
	 */
	public static int littleEndianToUnsignedShort(byte[] bytes) throws IndexOutOfBoundsException {
		int firstByte = bytes[0] & 255;
		int secondByte = bytes[1] & 255;
		return firstByte << 0 | secondByte << 8;
	}

	/**
	 * short(big endian) 转为字节流输出
	 * @param out
	 * @param value
	 * @throws IOException
	 */
	public static void writeShortBigEndian(OutputStream out, short value) throws IOException {
		// Both bytes go out in one write, high byte first.
		out.write(shortToBigEndian(value));
	}
	
	public static int fromHexString(String s) throws NumberFormatException {
		if (!StringUtil.isHexString(s))
            throw new IllegalArgumentException("Illegal s: " + s);
		// Capping at four hex digits keeps the result within 0 to 65535; "FFFF" gives 65535, and
		// "1FFFF" is rejected.
		if (s.length() > 4) {
			throw new IllegalArgumentException("Illegal s: " + s);
		}
		return new BigInteger(s, 16).intValue();
	}
	
	public static String toHexString(int i) {
		// The mask keeps only the low 16 bits, so -1 prints as "FFFF"; shorter results are
		// zero-padded on the left, so 10 becomes "000A".
		String s = Integer.toHexString(i & 65535).toUpperCase();
		if (s.length() >= 4) {
			return s;
		} else {
			int dif = 4 - s.length();
			char[] chars = new char[dif];
			for (int index = 0; index < dif; index++) {
				chars[index] = '0';
			}
			String difS = String.valueOf(chars);
			return difS + s;
		}
	}
	
}
