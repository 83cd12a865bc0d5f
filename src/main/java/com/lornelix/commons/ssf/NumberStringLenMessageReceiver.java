/*
 * Reads one frame whose header is lengthBytes bytes of decimal text, then a payload of that many
 * bytes, which goes to decode. The header is turned into a number with trim and Integer.parseInt,
 * range-checked against minPacketSize and maxPacketSize, and each read must return the full count
 * asked for. Debug output shows both hex and text forms of what arrived.
 */
package com.lornelix.commons.ssf;

import com.lornelix.commons.io.BlockingInputStream;
import com.lornelix.commons.util.HexDump;

import java.io.EOFException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NumberStringLenMessageReceiver implements Receiver {

	protected final Log logger = LogFactory.getLog(getClass());

	protected int minPacketSize = 0;

	protected int maxPacketSize = 10 * 1024 * 1024;

	/**
	 * 用多少个字节表示长度
	 */
	protected int lengthBytes = 8;

	/**
	 * 长度左侧填补字符
	 */
	protected char padChar = '0';

	public NumberStringLenMessageReceiver() {
	}

	public int getMinPacketSize() {
		return minPacketSize;
	}

	public void setMinPacketSize(int minPacketSize) {
		this.minPacketSize = minPacketSize;
	}

	public int getMaxPacketSize() {
		return maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize) {
		this.maxPacketSize = maxPacketSize;
	}

	public int getLengthBytes() {
		return lengthBytes;
	}

	public void setLengthBytes(int lengthBytes) {
		this.lengthBytes = lengthBytes;
	}

	public char getPadChar() {
		return padChar;
	}

	public void setPadChar(char padChar) {
		this.padChar = padChar;
	}

	public Object receive(ServiceContext context, InputStream in) throws Exception {
		if (!(in instanceof BlockingInputStream)) {
			in = new BlockingInputStream(in);
		}
		// The header width follows lengthBytes, so it must match the sender's setting or the
		// payload boundary shifts.
		byte[] lenBytes = new byte[lengthBytes];
		int lenRead = in.read(lenBytes);
		if (lenRead < 0) {
			throw new EOFException("连接已断开，没收到任何数据");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("收到数据" + lenRead + "字节");
			String s = HexDump.toHexString(lenBytes, 0, lenRead);
			logger.debug("数据内容(HEX)[" + s + "]");
			String s2 = new String(lenBytes, 0, lenRead);
			logger.debug("数据内容(ASC)[" + s2 + "]");
		}
		if (lenRead < lenBytes.length) {
			throw new ReceiveException("长度数据不足" + lenBytes.length + "字节");
		}
		// Trim removes leading and trailing whitespace before parsing, so "00000120" and "
		// 120" both give 120; any other pad character or non-digit text makes parseInt throw
		// NumberFormatException, which escapes instead of ReceiveException.
		int packetSize = Integer.parseInt(new String(lenBytes).trim());
		// With the default minimum of 0, a header like "-0000005" parses to -5 and is rejected
		// here.
		if (packetSize < this.minPacketSize) {
			throw new ReceiveException("内容数据太小:" + packetSize + "字节");
		}
		if (packetSize > this.maxPacketSize) {
			throw new ReceiveException("内容数据太大:" + packetSize + "字节");
		}
		byte[] packet = new byte[packetSize];
		// One read must deliver all packetSize bytes; a short count is logged and then rejected.
		int packetRead = in.read(packet);
		if (packetRead < 0) {
			throw new EOFException("连接已断开");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("收到数据" + packetRead + "字节");
			String s = HexDump.toHexString(packet, 0, packetRead);
			logger.debug("数据内容(HEX)[" + s + "]");
			String s2 = new String(packet, 0, packetRead);
			logger.debug("数据内容(ASC)[" + s2 + "]");
		}
		if (packetRead < packetSize) {
			throw new ReceiveException("内容数据不足" + packetSize + "字节");
		}
		if (logger.isDebugEnabled()) {
			// Header and payload hex are joined so the log shows the frame as received.
			String s = HexDump.toHexString(lenBytes, 0, lengthBytes);
			String s2 = HexDump.toHexString(packet, 0, packetSize);
			logger.debug("完整报文(HEX)[" + s + s2 + "]");
		}

		return decode(context, packet);
	}

	/**
	 * Subclass hook to interpret the payload; the default returns the raw bytes.
	 */
	protected Object decode(ServiceContext context, byte[] packet) {
		return packet;
	}

}
