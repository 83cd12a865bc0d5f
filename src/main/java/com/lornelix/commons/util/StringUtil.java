package com.lornelix.commons.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 字符串处理类.
 */
public class StringUtil {
	/**
	 * Align values are compared ignoring case. Only "left" is tested, so any other value acts as
	 * right.
	 */
	public static final String ALIGN_LEFT = "left";

	public static final String ALIGN_RIGHT = "right";

	public static final String EMPTY_STR = "";

	public static final char CR_CHAR = '\r';

	public static final char LF_CHAR = '\n';

	public static final char WHITESPACE_CHAR = ' ';

	public static final char ZERO_CHAR = '0';

	public static final String CR = String.valueOf(CR_CHAR);

	public static final String LF = String.valueOf(LF_CHAR);

	public static final String WHITESPACE = String.valueOf(WHITESPACE_CHAR);

	public static final String ZERO = String.valueOf(ZERO_CHAR);

	public static final String LINE_SEPARATOR = SystemUtil.LINE_SEPARATOR;

	/**
	 * 字符串填充.
	 *
	 * @param src
	 *            原字符串
	 * @param len
	 *            填充期望的长度
	 * @param c
	 *            填充字符
	 * @param align
	 *            填充的方向 : left , right
	 * @return 填充后的字符串
	 */
	public static String addChar(String src, int len, char c, String align) {
		// Nothing changes when len is not above the current length. Any align other than "left",
		// compared ignoring case and including null, pads in front: ("12", 5, '0', "right") gives
		// "00012".
		if (len > src.length()) {
			StringBuffer sb = new StringBuffer();

			if (ALIGN_LEFT.equalsIgnoreCase(align)) {
				sb.append(src);
			}

			for (int i = 0; i < len - src.length(); i++) {
				sb.append(c);
			}

			if (!ALIGN_LEFT.equalsIgnoreCase(align)) {
				sb.append(src);
			}

			src = sb.toString();
		}

		return src;
	}

	public static String addLeftSpace(String src, int len) {
		return addChar(src, len, ' ', ALIGN_RIGHT);
	}

	public static String addLeftZero(String src, int len) {
		return addChar(src, len, '0', ALIGN_RIGHT);
	}

	public static String addRightSpace(String src, int len) {
		return addChar(src, len, ' ', ALIGN_LEFT);
	}

	public static String addRightZero(String src, int len) {
		return addChar(src, len, '0', ALIGN_LEFT);
	}

	/**
	 * 将str字符串化为BCD.
	 *
	 * @param str
	 *            要转化的ASCII码串
	 * @return str转化后的BCD
	 *
	 *         当原来的字符串长度是奇数, 则在其末尾补0
	 */
	public static byte[] ascStringToBCD(String str) {
		return ascStringToBCD(str, ALIGN_LEFT);
	}

	/**
	 * 将str字符串化为BCD.
	 *
	 * @param str
	 *            要转化的ASCII码串
	 * @param padAlign
	 *            str为奇数长度时, right在前边补0, 否则在末尾补0
	 * @return str转化后的BCD
	 *
	 *         例 : $a = "34545" ; $b = StringUtil . ascStringToBCD ( $a , StringUtil
	 *         . ALIGN_LEFT); 输出: 34 54 50
	 */
	public static byte[] ascStringToBCD(String str, String padAlign) {
		// An odd length gets one '0' so the digits pair up. "345" becomes "0345" (bytes 03 45)
		// with right, and "3450" (bytes 34 50) with left or any other value, null included.
		if (str.length() % 2 == 1) {
			if (ALIGN_RIGHT.equalsIgnoreCase(padAlign)) {
				str = ZERO + str;
			} else {
				str += ZERO;
			}
		}

		int len = str.length();

		byte[] bcd = new byte[len / 2];

		int j = 0;

		for (int i = 0; i < len; i++) {
			if (i % 2 == 1) {
				String strs = str.substring(i - 1, i + 1);

				int n = Integer.parseInt(strs, 16);

				// Integer.parseInt yields 0 to 255, and values above 0x7f are shifted into the
				// signed byte range: "AB" is 171, which is stored as -85. A non-hex char throws
				// NumberFormatException.
				if (n <= 0x7f) {
					bcd[j] = (byte) n;
				} else {
					bcd[j] = (byte) (n - 0x100);
				}

				j++;
			}
		}

		return bcd;
	}

	public static String bcdToASCString(byte[] bcd) {
		return hexDump(bcd);
	}

	public static String bcdToASCString(byte[] bcd, int startIdx, int length) {
		if (startIdx < 0) {
			startIdx = 0;
		}

		// A negative start is treated as 0, and length is clamped to the bytes left after
		// startIdx.
		if (length > (bcd.length - startIdx)) {
			length = bcd.length - startIdx;
		}

		StringBuffer sb = new StringBuffer();

		for (int i = startIdx; i < (startIdx + length); i++) {
			sb.append(hexDump(bcd[i]));
		}

		return sb.toString();
	}

	/**
	 * 将bcd转成ASC串.
	 *
	 * @param startIdx
	 *            数据源bcd起始索引
	 * @param length
	 *            数据源bcd长度
	 * @param strLen
	 *            strData设置长度
	 * @param direction
	 *            超出strLen，取strData左边还是右边，left/right
	 * @return bcd转成的strData串
	 */
	public static String bcdToASCString(byte[] bcd, int startIdx, int length, int strLen, String direction) {
		String str = bcdToASCString(bcd, startIdx, length);
		if (ALIGN_RIGHT.equalsIgnoreCase(direction)) {
			// "right" keeps the last strLen chars and anything else keeps the first. strLen must
			// not exceed the dumped length.
			str = str.substring(str.length() - strLen);
		} else {
			str = str.substring(0, strLen);
		}
		return str;
	}

	/**
	 * 将bcd转成ASC串.
	 *
	 * @param strLen
	 *            strData设置长度
	 * @param direction
	 *            超出strLen，取strData左边还是右边，left/right
	 * @return bcd的ASC串，ASC分别为0-9，A-F
	 */
	public static String bcdToASCString(byte[] bcd, int strLen, String direction) {
		String str = bcdToASCString(bcd);
		// Shorter output is returned unchanged. For "001234" with strLen 4, right gives "1234" and
		// left gives "0012".
		if (str.length() <= strLen) {
			return str;
		} else {
			if (ALIGN_RIGHT.equalsIgnoreCase(direction)) {
				str = str.substring(str.length() - strLen);
			} else {
				str = str.substring(0, strLen);
			}
			return str;
		}

	}

	/**
	 * binaryString转换为byte,长度必须为8的倍数.
	 */
	public static byte[] binaryStringToBytes(String binaryStr) {
		int byteLen = binaryStr.length() / 8;

		byte[] bytes = new byte[byteLen];

		int offset = 0;

		while (offset < binaryStr.length()) {
			// The length must be a multiple of 8, otherwise the last substring throws. "11111111"
			// is 255, stored as byte -1.
			String binStr = binaryStr.substring(offset, offset + 8);
			int value = Integer.parseInt(binStr, 2);

			bytes[offset / 8] = (byte) value;

			offset += 8;
		}

		return bytes;
	}

	public static String bytesToBinaryString(byte[] bytes, int startIdx, int length) {
		StringBuffer binaryBuffer = new StringBuffer();

		for (int i = 0; i < length; i++) {
			// The hex round trip reads the byte as unsigned: 0x05 gives "101", padded to
			// "00000101".
			String s = Integer.toBinaryString(Integer.parseInt(hexDump(bytes[startIdx + i]), 16));
			s = addLeftZero(s, 8);

			binaryBuffer.append(s);
		}

		return binaryBuffer.toString();
	}

	public static String bytesToString(byte[] data, String charset) {
		if (data == null) {
			return null;
		}

		// A null array gives null, and an unknown charset gives "".
		return bytesToString(data, 0, data.length, charset);
	}

	public static String bytesToString(byte[] data, int offset, int length) {
		return new String(data, offset, length);
	}

	public static String bytesToString(byte[] data, int offset, int length, String charset) {
		return bytesToString(data, offset, length, charset, EMPTY_STR);
	}

	public static String bytesToString(byte[] data, int offset, int length, String charset, String defaultValue) {
		try {
			// An unknown charset returns defaultValue instead of throwing.
			return new String(data, offset, length, charset);
		} catch (UnsupportedEncodingException uEE) {
			return defaultValue;
		}
	}

	public static String nativeCharsToString(byte[] data) {
		return nativeCharsToString(data, 0, data.length);
	}

	/**
	 * 从/ data数据的offset位置开始，将length长度开始转成字符串， 如果遇到明显的0结尾，就只取0之前的数据 (nativeC
	 * characters)
	 */
	public static String nativeCharsToString(byte[] data, int offset, int length) {
		String retVal = new String(data, offset, length);
		// The string is cut at the first NUL char. A NUL at index 0 gives "", and no NUL keeps the
		// whole string.
		int idx = retVal.indexOf(0);

		if (idx > 0) {
			retVal = retVal.substring(0, idx);
		} else if (idx == 0) {
			retVal = EMPTY_STR;
		}

		return retVal;
	}

	public static String bytesToStringTerminalByZero(byte[] data) {
		if (data == null) {
			return null;
		}

		return bytesToStringTerminalByZero(data, 0, data.length);
	}

	public static String bytesToStringTerminalByZero(byte[] data, int offset, int length) {
		// data[offset] is read even when length is 0, so offset must be in range. A leading zero
		// byte gives "".
		if (data[offset] == 0) {
			return "";
		}

		int end = offset;

		// end stops at the first zero byte, or at offset + length if there is none.
		for (int i = offset, n = offset + length; i < n; i++) {
			if (data[i] == 0) {
				end = i;
				break;
			}

			end = i + 1;
		}

		return new String(data, offset, end - offset);
	}

	public static String trimToEmpty(String srcStr) {
		String retStr = EMPTY_STR;

		// Null gives "" rather than null.
		if ((srcStr != null) && (srcStr.length() != 0)) {
			retStr = srcStr.trim();
		}

		return retStr;
	}

	/**
	 * 取字符串的第一行.
	 *
	 * @param buf
	 * @return buf的第一行
	 */
	public static String getFirstLine(String buf) {
		if (isEmpty(buf)) {
			return buf;
		}

		return getFirstLine(buf, buf.length());
	}

	/**
	 * 取字符串buf的第一行，若第一行长度超过minLenBuf，取前minLenBuf个字符.
	 *
	 * @param buf
	 * @param minLenBuf
	 * @return 字符串的第一行
	 */
	public static String getFirstLine(String buf, int minLenBuf) {
		if (isEmpty(buf) || (minLenBuf <= 0)) {
			return EMPTY_STR;
		}

		final StringBuffer retBuf = new StringBuffer();
		final int len = Math.min(buf.length(), minLenBuf);
		char c;

		for (int i = 0; i < len; i++) {
			c = buf.charAt(i);

			// Stops at the first CR or LF, so "ab\r\ncd" gives "ab".
			if ((c == CR_CHAR) || (c == LF_CHAR)) {
				break;
			}

			retBuf.append(c);
		}

		return retBuf.toString();
	}

	public static boolean containsSeparator(String buf) {
		return (buf.indexOf('\\') >= 0) || (buf.indexOf('/') >= 0);
	}

	public static String getCanonicalPath(String path) {
		return path.replace('\\', '/');
	}

	public static String getLocalPath(String path) {
		String retVal;

		// Slashes are converted to the separator of the running platform.
		if (File.separatorChar == '\\') {
			retVal = path.replace('/', '\\');
		} else {
			retVal = path.replace('\\', '/');
		}

		return retVal;
	}

	public static byte[] getBytes(String str) {
		if (isEmpty(str)) {
			return new byte[0];
		}

		// The platform default charset is used. Null or empty input gives an empty array.
		return str.getBytes();
	}

	public static byte[] getBytesGBK(String str) {
		if (isEmpty(str)) {
			return new byte[0];
		}

		try {
			return str.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			// Turns the checked encoding error into an unchecked one.
			throw new RuntimeException("JVM unsupport GBK!!!", e);
		}
	}

	public static byte[] getBytesUTF8(String str) {
		if (isEmpty(str)) {
			return new byte[0];
		}

		try {
			return str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("JVM unsupport UTF-8!!!", e);
		}
	}

	/**
	 * 每个字节转成2个字符.
	 * <p/>
	 * 如 : (byte)0x06 返回 "06"
	 */
	public static String hexDump(byte byt) {
		final int mask = 0xff;
		// The mask drops sign extension, so (byte)0xAB is read as 171 rather than -85. High nibble
		// 10 gives 'A', low nibble 11 gives 'B'.
		final int value = mask & byt;

		final int highPart = value >> 4;

		// 当前字节的高位字节
		int digit = highPart;
		final char highChar = Character.toUpperCase(Character.forDigit(digit, 16)); // int
		// 转16进制后取高位字节

		// 当前字节的低位字节
		digit = value - (highPart << 4);
		final char lowChar = Character.toUpperCase(Character.forDigit(digit, 16));

		char[] targets = { highChar, lowChar };

		return new String(targets);
	}

	/**
	 * 把byte数组转为大写的字符串.
	 *
	 * @param bytes
	 * @return 转出的字符串
	 */
	public static String hexDump(byte[] bytes) {
		final StringBuffer retInternalBuf = new StringBuffer();

		for (int i = 0; i < bytes.length; i++) {
			retInternalBuf.append(hexDump(bytes[i]));
		}

		return retInternalBuf.toString();
	}

	/**
	 * 把数据源bytes的startIdx为起始索引，长度为length的数据以大写16进制的字符串形式输出
	 *
	 * @param bytes
	 * @param startIdx
	 * @param length
	 * @return 数据字符串
	 */
	public static String hexDump(byte[] bytes, int startIdx, int length) {
		if (startIdx < 0) {
			startIdx = 0;
		}

		if (length > (bytes.length - startIdx)) {
			length = bytes.length - startIdx;
		}

		StringBuffer sb = new StringBuffer();

		for (int i = startIdx; i < (startIdx + length); i++) {
			sb.append(hexDump(bytes[i]));
		}

		return sb.toString();
	}

	/**
	 * 判断字符串是否为16进制字符串.
	 *
	 * @param str
	 *            待判断字符串
	 * @return 当为16进制字符串时，返回true
	 */
	public static boolean isHexString(String str) {
		if (isEmpty(str)) {
			return false;
		}

		// Only ASCII hex digits match, in either case. Empty and null input are rejected above.
		return str.matches("^[0-9a-fA-F]+$");
	}

	public static boolean isHexString(String str, int maxlen) {
		// The length must equal maxlen exactly, not merely stay within it.
		return isHexString(str) && (str.length() == maxlen);
	}

	public static boolean isHexDump(String str) {
		return isHexString(str);
	}

	public static boolean isHexDump(String str, int maxlen) {
		return isHexDump(str) && (str.length() == maxlen);
	}

	public static boolean isNumeric(String str) {
		if (isEmpty(str)) {
			return false;
		}

		// Only ASCII digits 0-9 match. Signs, points and spaces fail.
		return str.matches("^[0-9]+$");
	}

	public static boolean isNumeric(String str, int maxlen) {
		return isNotEmpty(str) && isNumeric(str) && (str.length() == maxlen);
	}

	public static String md5sum(byte[] buf) {
		String retVal = null;

		try {
			MessageDigest algor = MessageDigest.getInstance("MD5");
			// MD5 is returned as 32 upper-case hex chars. If the algorithm is missing, the result
			// is null.
			byte[] digest = algor.digest(buf);

			// 前边并没有直接使用MessageDigest.digest()后的byte数组来当str输出，而是将其
			// 转为16进制
			retVal = hexDump(digest).toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			// should not occur ,ignore it
		}

		return retVal;
	}

	/**
	 * 函数计算以_strAsc为标的md5值
	 *
	 * @param _strAsc
	 *            源字符串
	 */
	public static String md5sum(String _strAsc) {
		if (_strAsc == null) {
			_strAsc = "";
		}

		// A null input is hashed as "", and the string is encoded with the platform default
		// charset.
		return md5sum(_strAsc.getBytes());
	}

	/**
	 * 从流中读出指定字节数的数据，转成字符串, 以charset为字符集.
	 *
	 * @param in
	 * @param length
	 * @param charset
	 * @return 转成的字符串
	 */
	public static String readString(InputStream in, int length, String charset) throws IOException {
		if (length <= 0) {
			return EMPTY_STR;
		}

		String retVal = null;
		byte buf[] = new byte[length];

		try {
			// Only one read is made, so fewer than length bytes may come back and the rest stay in
			// the stream. End of stream (-1) gives an empty string.
			int readBytes = in.read(buf);

			if (readBytes <= 0) {
				retVal = EMPTY_STR;
			} else {
				retVal = new String(buf, 0, readBytes, charset);
			}
		} catch (IOException e) {
			throw e;
		}

		return retVal;
	}

	public static String readln(InputStream in) throws IOException {
		// A new reader is made on every call. It may read ahead past the line, so later bytes can
		// be taken from the stream and lost to the caller.
		InputStreamReader br = new InputStreamReader(in);
		return new LineNumberReader(br).readLine();
	}

	public static String readln(InputStream in, int maxLineLen) throws IOException {
		int c = 0;
		int i = 0;
		byte[] buf = new byte[maxLineLen];

		// Reads one byte at a time so nothing past the line is taken from the stream. The line
		// ends at LF or after maxLineLen stored bytes, or at end of stream.
		while (c > -1) {
			c = in.read(buf, i, 1);

			if (c > -1) {
				i++;

				if ((buf[i - 1] == LF_CHAR) || (i == maxLineLen)) {
					if (buf[i - 1] == LF_CHAR) {
						i--;
					}

					break;
				}

				// A CR anywhere in the line is overwritten by the next byte, so it never appears
				// in the result. The LF is dropped the same way above.
				if (buf[i - 1] == CR_CHAR) {
					i--;
				}
			}
		}

		// The bytes are decoded with the platform default charset.
		return new String(buf, 0, i);
	}

	public static String trim(String buf) {
		String retVal = EMPTY_STR;

		if (buf != null) {
			retVal = buf.trim();
		}

		return retVal;
	}

	public static String trim(String buf, char c) {
		String retVal = EMPTY_STR;

		if (buf != null) {
			int len = buf.length();
			int startIdx = 0;

			// If every char equals c, startIdx passes endIdx and "" is returned. Null input also
			// gives "".
			for (; (startIdx < len) && (buf.charAt(startIdx) == c); startIdx++) {
				;
			}

			int endIdx = buf.length();

			for (; (endIdx > 0) && (buf.charAt(endIdx - 1) == c); endIdx--) {
				;
			}

			if (startIdx < endIdx) {
				retVal = buf.substring(startIdx, endIdx);
			}
		}

		return retVal;
	}

	public static String trimLeft(String str, char c) {
		String retVal = EMPTY_STR;

		if (str != null) {
			int len = str.length();
			int startIdx = 0;

			for (; (startIdx < len) && (str.charAt(startIdx) == c); startIdx++) {
				;
			}

			if (startIdx < len) {
				retVal = str.substring(startIdx, len);
			}
		}

		return retVal;
	}

	public static String trimRight(String str, char c) {
		String retVal = EMPTY_STR;

		if (str != null) {
			int endIdx = str.length();

			for (; (endIdx > 0) && (str.charAt(endIdx - 1) == c); endIdx--) {
				;
			}

			if (endIdx > 0) {
				retVal = str.substring(0, endIdx);
			}
		}

		return retVal;
	}

	/**
	 * 计算MAC.
	 *
	 * @param inData
	 *            MAC数据源
	 * @param startIdx
	 *            开始计算的索引
	 * @param endIdx
	 *            结束计算的索引
	 * @return MAC算出来的值
	 */
	public static String mac(byte[] inData, int startIdx, int endIdx) {
		byte[] macBuf = new byte[8];

		for (int i = startIdx; i < endIdx; i++) {
			// XOR fold into 8 bytes; the slot is the offset from startIdx.
			macBuf[(i - startIdx) % 8] ^= inData[i];
		}

		return hexDump(macBuf).toUpperCase();
	}

	// ============================================
	// pad string
	// ============================================

	/**
	 * Pad to the right edge, the char is space(0x20). If the string is already
	 * long enough, it is returned unchanged.
	 *
	 * @see #rightPadToBytes(String, int, char)
	 */
	public static String rightPadToBytes(String str, int totalBytes) {
		return rightPadToBytes(str, totalBytes, ' ');
	}

	/**
	 * Pad to the right edge, the char is 0(0x30). If the string is already
	 * long enough, it is returned unchanged.
	 *
	 * @see #rightPadToBytes(String, int, char)
	 */
	public static String rightPad0ToBytes(String str, int totalBytes) {
		return rightPadToBytes(str, totalBytes, '0');
	}

	/**
	 * Pad to the right edge with the special char. If the string is already
	 * long enough, it is returned unchanged.
	 *
	 * @param str
	 *            source string
	 * @param totalBytes
	 *            total bytes of the new string
	 * @param c
	 *            pad char <B>notice</B>: no multi byte char
	 */
	public static String rightPadToBytes(String str, int totalBytes, char c) {
		return padToBytes(str, totalBytes, c, true);
	}

	/**
	 * Pad to the left edge , the char is space(0x20). If the string is already
	 * long enough, it is returned unchanged.
	 *
	 * @see #leftPadToBytes(String, int, char)
	 */
	public static String leftPadToBytes(String str, int totalBytes) {
		return leftPadToBytes(str, totalBytes, ' ');
	}

	/**
	 * Pad to the left edge, the char is 0(0x30). If the string is already long
	 * enough, it is returned unchanged.
	 *
	 * @see #leftPadToBytes(String, int, char)
	 */
	public static String leftPad0ToBytes(String str, int totalBytes) {
		return leftPadToBytes(str, totalBytes, '0');
	}

	/**
	 * Pad to the left edge with the special char. If the string is already
	 * long enough, it is returned unchanged.
	 *
	 * @param str
	 *            source string
	 * @param totalBytes
	 *            total bytes of the new string
	 * @param c
	 *            pad char <B>notice</B>: no multi byte char
	 */
	public static String leftPadToBytes(String str, int totalBytes, char c) {
		return padToBytes(str, totalBytes, c, false);
	}

	private static String padToBytes(String str, int totalBytes, char c, boolean rightPad) {
		// Sizes must lie in 0..0xffff.
		if ((totalBytes < 0) || (totalBytes > 0xffff)) {
			throw new IllegalArgumentException("size:" + totalBytes);
		}

		// The pad char must encode to a single byte in the default charset, so each pad char adds
		// exactly one byte.
		if (String.valueOf(c).getBytes().length > 1) {
			throw new IllegalArgumentException("padChar:" + c);
		}

		String result;
		String string = str;
		if (string == null) {
			string = "";
		}

		// Length is counted in bytes of the default charset, so multi-byte characters count more
		// than once. "ab" padded left to 5 with '0' gives "000ab".
		int curLen = string.getBytes().length;

		if (curLen >= totalBytes) {
			result = string;
		} else {
			char[] pads = new char[totalBytes - curLen];
			Arrays.fill(pads, c);

			if (rightPad) {
				result = string.concat(String.valueOf(pads));
			} else {
				result = String.valueOf(pads).concat(string);
			}
		}

		return result;
	}

	// ============================================
	// substring by bytes
	// ============================================

	public static String left(String str, int totalBytes) {
		if (str == null) {
			return str;
		}

		int len = str.getBytes().length;

		if (len <= totalBytes) {
			return str;
		}

		// The cut is made on raw bytes of the default charset and may fall inside a multi-byte
		// character. leftChars keeps whole characters.
		return new String(str.getBytes(), 0, totalBytes);
	}

	public static String right(String str, int totalBytes) {
		if (str == null) {
			return str;
		}

		int len = str.getBytes().length;

		if (len <= totalBytes) {
			return str;
		}

		// Keeps the last totalBytes bytes and decodes them with the default charset.
		return new String(str.getBytes(), len - totalBytes, totalBytes);
	}

	/**
	 * 根据字节长度截取字符串 字节长度中文占2个字节，英文占一个字节
	 *
	 * @param str
	 * @param totalBytes
	 * @return
	 */
	public static String leftChars(String str, int totalBytes) {
		if (str == null) {
			return str;
		}

		int len = str.getBytes().length;

		if (len <= totalBytes) {
			return str;
		}

		StringBuffer result = new StringBuffer();
		int totalLen = 0;

		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Characters are kept while the running byte total stays within totalBytes. With
			// 2-byte characters and a limit of 3, one character is kept.
			totalLen += String.valueOf(c).getBytes().length;

			if (totalLen > totalBytes) {
				break;
			}

			result.append(c);
		}

		return result.toString();
	}

	public static String rightChars(String str, int totalBytes) {
		if (str == null) {
			return str;
		}

		int len = str.getBytes().length;

		if (len <= totalBytes) {
			return str;
		}

		char[] cs = str.toCharArray();
		int startIdx = cs.length - 1;
		int curLen = 0;
		for (int i = cs.length - 1; i > 0; i--) {
			char c = cs[i];
			curLen += String.valueOf(c).getBytes().length;

			if (curLen > totalBytes) {
				break;
			}

			startIdx = i;
		}

		return new String(cs, startIdx, cs.length - startIdx);
	}

	// ========================================
	// 判断字符串是否为null或是否为空
	// ========================================

	/**
	 * 检查是否是null或空字符串 <BR>
	 * <P>
	 * isEmpty("") = true<BR>
	 * isEmpty(null) = true<BR>
	 * isEmpty(" ") = false
	 */
	public static boolean isEmpty(String str) {
		// Whitespace-only strings are not empty.
		return (str == null) || (str.length() == 0);
	}

	/**
	 * 检查是否不是null或空字符串 <BR>
	 * <P>
	 * isNotEmpty("") = false<BR>
	 * isNotEmpty(null) = false<BR>
	 * isNotEmpty(" ") = true
	 */
	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * 获取字符串长度，如果为null返回0.
	 */
	public static int length(String str) {
		if (isEmpty(str)) {
			return 0;
		} else {
			return str.length();
		}
	}

	/**
	 * 获取以字节为单位的长度
	 *
	 * @param str
	 * @return
	 */
	public static int byteLength(String str) {
		if (isEmpty(str)) {
			return 0;
		} else {
			return str.getBytes().length;
		}
	}

	/**
	 * byteLen must be positive. Null gives an empty array, and input that fits gives a single
	 * element.
	 */
	public static String[] splitByLength(String str, int byteLen) {
		if (byteLen <= 0) {
			throw new IllegalArgumentException("invalid len=" + byteLen);
		}

		if (str == null) {
			return new String[0];
		}

		// Splitting is by bytes of the default charset, so a chunk edge may fall inside a
		// multi-byte character.
		byte[] tmpBytes = str.getBytes();
		if (tmpBytes.length <= byteLen) {
			return new String[] { str };
		}

		// size is the remainder and becomes the length of the last chunk. "abcde" with 2 gives
		// ["ab", "cd", "e"]. A zero remainder means the last chunk is full.
		int size = tmpBytes.length % byteLen;
		String[] array;
		if (size == 0) {
			array = new String[tmpBytes.length / byteLen];
		} else {
			array = new String[(tmpBytes.length / byteLen) + 1];
		}

		for (int i = 0; i < array.length; i++) {
			if (i < (array.length - 1)) {
				array[i] = new String(tmpBytes, i * byteLen, byteLen);
			} else {
				if (size == 0) {
					size = byteLen;
				}

				array[i] = new String(tmpBytes, i * byteLen, size);
			}
		}

		return array;
	}

	/**
	 * <p>
	 * Splits the provided text into an array, using whitespace as the
	 * separator.
	 * </p>
	 * <p/>
	 * <p>
	 * The separator is not included in the returned String array. Adjacent
	 * separators are treated as one separator.
	 * </p>
	 * <p/>
	 * <p>
	 * A <code>null</code> input String returns <code>null</code>.
	 * </p>
	 * <p/>
	 * <pre>
	 * StringUtil.split(null)       = null
	 * StringUtil.split(&quot;&quot;)         = []
	 * StringUtil.split(&quot;abc def&quot;) = [&quot;abc&quot;, &quot;def&quot;]
	 * StringUtil.split(&quot;abc  def&quot;) = [&quot;abc&quot;, &quot;def&quot;]
	 * StringUtil.split(&quot; abc &quot;)    = [&quot;abc&quot;]
	 * </pre>
	 *
	 * @param str
	 *            the String to parse, may be null
	 * @return an array of parsed Strings, <code>null</code> if null String
	 *         input
	 */
	public static String[] split(String str) {
		return splitWorker(str, null, -1, false);
	}

	/**
	 * <p>
	 * Splits the provided text into an array, separator string specified.
	 * </p>
	 * <p/>
	 * <p>
	 * The separator(s) will not be included in the returned String array.
	 * Adjacent separators are treated as one separator.
	 * </p>
	 * <p/>
	 * <p>
	 * A <code>null</code> input String returns <code>null</code>.
	 * </p>
	 * <p/>
	 * <pre>
	 * StringUtil.split(null, *)         = null
	 * StringUtil.split(&quot;&quot;, *)           = []
	 * StringUtil.split(&quot;a.b.c&quot;, &quot;.&quot;)    = [&quot;a&quot;, &quot;b&quot;, &quot;c&quot;]
	 * StringUtil.split(&quot;a..b.c&quot;, &quot;.&quot;)   = [&quot;a&quot;, &quot;b&quot;, &quot;c&quot;]
	 * StringUtil.split(&quot;a:b:c&quot;, &quot;.&quot;)    = [&quot;a:b:c&quot;]
	 * StringUtil.split(&quot;a\tb\nc&quot;, null) = [&quot;a&quot;, &quot;b&quot;, &quot;c&quot;]
	 * StringUtil.split(&quot;a b c&quot;, &quot; &quot;)    = [&quot;a&quot;, &quot;b&quot;, &quot;c&quot;]
	 * </pre>
	 *
	 * @param str
	 *            the String to parse, may be null
	 * @param separatorChars
	 *            the characters used as the delimiters, <code>null</code>
	 *            splits on whitespace
	 * @return an array of parsed Strings, <code>null</code> if null String
	 *         input
	 */
	public static String[] split(String str, String separatorChars) {
		return splitWorker(str, separatorChars, -1, false);
	}

	/**
	 * <p>
	 * Splits the provided text into an array, using whitespace as the
	 * separator, preserving all tokens, including empty tokens created by
	 * adjacent separators.
	 * </p>
	 * <p/>
	 * <p>
	 * The separator is not included in the returned String array.
	 * </p>
	 * <p/>
	 * <p>
	 * A <code>null</code> input String returns <code>null</code>.
	 * </p>
	 * <p/>
	 * <pre>
	 * StringUtil.splitPreserveAllTokens(null)       = null
	 * StringUtil.splitPreserveAllTokens(&quot;&quot;)         = []
	 * StringUtil.splitPreserveAllTokens(&quot;abc def&quot;) = [&quot;abc&quot;, &quot;def&quot;]
	 * StringUtil.splitPreserveAllTokens(&quot;abc  def&quot;) = [&quot;abc&quot;, &quot;&quot;, &quot;def&quot;]
	 * StringUtil.splitPreserveAllTokens(&quot; abc &quot;)    = [&quot;&quot;, &quot;abc&quot;, &quot;&quot;]
	 * </pre>
	 *
	 * @param str
	 *            the String to parse, may be null
	 * @return an array of parsed Strings, <code>null</code> if null String
	 *         input
	 */
	public static String[] splitPreserveAllTokens(String str) {
		return splitWorker(str, null, -1, true);
	}

	/**
	 * <p>
	 * Splits the provided text into an array, separator string specified,
	 * preserving all tokens, including empty tokens created by adjacent
	 * separators.
	 * </p>
	 * <p/>
	 * <p>
	 * The separator is not included in the returned String array.
	 * </p>
	 * <p/>
	 * <p>
	 * A <code>null</code> input String returns <code>null</code>.
	 * </p>
	 * <p/>
	 * <pre>
	 * StringUtil.splitPreserveAllTokens(null, *)         = null
	 * StringUtil.splitPreserveAllTokens(&quot;&quot;, *)           = []
	 * StringUtil.splitPreserveAllTokens(&quot;abc def&quot;, null) = [&quot;abc&quot;, &quot;def&quot;]
	 * StringUtil.splitPreserveAllTokens(&quot;abc  def&quot;, null) = [&quot;abc&quot;, &quot;&quot;, &quot;def&quot;]
	 * StringUtil.splitPreserveAllTokens(&quot; abc &quot;, null)    = [&quot;&quot;, &quot;abc&quot;, &quot;&quot;]
	 * </pre>
	 *
	 * @param str
	 *            the String to parse, may be null
	 * @param separatorChars
	 *            the characters used as the delimiters, <code>null</code>
	 *            splits on whitespace
	 * @return an array of parsed Strings, <code>null</code> if null String
	 *         input
	 */
	public static String[] splitPreserveAllTokens(String str, String separatorChars) {
		return splitWorker(str, separatorChars, -1, true);
	}

	/**
	 * Performs the logic for the <code>split</code> and
	 * <code>splitPreserveAllTokens</code> methods that return a maximum array
	 * length.
	 *
	 * @param str
	 *            the String to parse, may be <code>null</code>
	 * @param separatorChars
	 *            the separate character
	 * @param max
	 *            the maximum number of elements to include in the array. A zero
	 *            or negative value implies no limit.
	 * @param preserveAllTokens
	 *            if <code>true</code>, adjacent separators are treated as empty
	 *            token separators; if <code>false</code>, adjacent separators
	 *            are treated as one separator.
	 * @return an array of parsed Strings, <code>null</code> if null String was
	 *         input
	 */
	private static String[] splitWorker(String str, String separatorChars, int max, boolean preserveAllTokens) {
		// 1. 对str进行检查

		if (str == null) {
			return null;
		}

		int len = str.length();

		if (len == 0) {
			return new String[0];
		}

		List list = new ArrayList();
		int sizePlus1 = 1;
		int i = 0;
		int start = 0;
		boolean match = false;
		boolean lastMatch = false;

		if (separatorChars == null) {
			// Null separator means use whitespace

			// 2. 对分隔符为NULL的处理
			while (i < len) {
				if (Character.isWhitespace(str.charAt(i))) {
					// match means the current token holds at least one non-separator char. Without
					// preserveAllTokens, a run of separators therefore adds nothing.
					if (match || preserveAllTokens) {
						lastMatch = true;

						// sizePlus1 is always one more than the number of tokens added so far.
						// When it reaches max, i is set to len, so the current token runs to the
						// end of the string, separators included. lastMatch is cleared so no empty
						// token is added after it. Every public caller passes -1, so this branch
						// never fires from them.
						if (sizePlus1++ == max) {
							i = len;
							lastMatch = false;
						}

						list.add(str.substring(start, i));
						match = false;
					}

					// start always moves past the separator, whether or not a token was added.
					start = ++i;

					continue;
				}

				lastMatch = false;
				match = true;
				i++;
			}
		} else if (separatorChars.length() == 1) {
			// Optimise 1 character case

			// 3. 对分隔符长度为1的处理
			char sep = separatorChars.charAt(0);

			while (i < len) {
				if (str.charAt(i) == sep) {
					if (match || preserveAllTokens) {
						lastMatch = true;

						if (sizePlus1++ == max) {
							i = len;
							lastMatch = false;
						}

						list.add(str.substring(start, i));
						match = false;
					}

					start = ++i;

					continue;
				}

				lastMatch = false;
				match = true;
				i++;
			}
		} else {
			// Standard case

			// 4. 一般情况的处理
			while (i < len) {
				if (separatorChars.indexOf(str.charAt(i)) >= 0) {
					if (match || preserveAllTokens) {
						lastMatch = true;

						if (sizePlus1++ == max) {
							i = len;
							lastMatch = false;
						}

						list.add(str.substring(start, i));
						match = false;
					}

					start = ++i;

					continue;
				}

				lastMatch = false;
				match = true;
				i++;
			}
		}

		// A token still open at the end is added here. With preserveAllTokens, a trailing
		// separator also adds an empty token: "a," split on "," gives ["a", ""].
		if (match || (preserveAllTokens && lastMatch)) {
			list.add(str.substring(start, i));
		}

		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * 字符串转换成Unicode编码
	 *
	 * @param str
	 * @return
	 */
	public static String strToUnicode(String str) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < str.length(); i++) {
			String s = Integer.toHexString(str.charAt(i));

			while (s.length() < 4) {
				s = "0" + s;
			}

			sb.append("\\u" + s);
		}

		return sb.toString();
	}

	/**
	 * Unicode 转换成 字符串
	 *
	 * @param unicode
	 * @return
	 */
	public static String unicodeToStr(String unicode) {
		// Only whole six-char groups are read, so trailing chars beyond a multiple of six are
		// dropped.
		int n = unicode.length() / 6;
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < n; i++) {
			String str = unicode.substring(i * 6, (i + 1) * 6);
			String h1 = str.substring(2, 4) + "00";
			String h2 = str.substring(4);
			int i1 = Integer.parseInt(h1, 16);
			int i2 = Integer.parseInt(h2, 16);
			sb.append(String.valueOf(toChars(i1 | i2)));
		}

		return sb.toString();
	}

	private static char[] toChars(int codePoint) {
		if ((codePoint < 0) || (codePoint > 0x10ffff)) {
			throw new IllegalArgumentException("codePoint");
		}

		// Values from unicodeToStr never exceed 0xFFFF, so they always take this one-char branch.
		if (codePoint < Character.MIN_SUPPLEMENTARY_CODE_POINT) {
			return new char[] { (char) codePoint };
		} else {
			char[] c = new char[2];
			// Code points above 0xFFFF become a surrogate pair. For 0x1F600 the offset is 0xF600,
			// the high char is 0xD800 + 0x3D = 0xD83D and the low char is 0xDC00 + 0x200 = 0xDE00.
			int offset = codePoint - Character.MIN_SUPPLEMENTARY_CODE_POINT;

			c[1] = (char) ((offset & 1023) + Character.MIN_LOW_SURROGATE); // 低10位
			c[0] = (char) ((offset >>> 10) + Character.MIN_HIGH_SURROGATE); // 高10位

			return c;
		}
	}
}
