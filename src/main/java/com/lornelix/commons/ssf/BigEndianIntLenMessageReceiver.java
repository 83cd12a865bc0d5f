/*
 * Reads one length-prefixed frame from a stream: a four-byte header decoded with
 * IntegerUtil.bigEndianToInteger, then exactly that many payload bytes, which go to decode.
 * receive throws EOFException when the stream ends before a read and ReceiveException when a read
 * comes up short or the length falls outside minPacketSize..maxPacketSize.
 */
package com.lornelix.commons.ssf;

import com.lornelix.commons.io.BlockingInputStream;
import com.lornelix.commons.util.HexDump;
import com.lornelix.commons.util.IntegerUtil;

import java.io.EOFException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BigEndianIntLenMessageReceiver implements Receiver {

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Smallest accepted payload length; with the default 0 a negative decoded length is rejected
	 * before any array is allocated.
	 */
	protected int minPacketSize = 0;

	/**
	 * Largest accepted payload length, 10 * 1024 * 1024 = 10485760 bytes, which also bounds the
	 * array allocated for each frame.
	 */
	protected int maxPacketSize = 10 * 1024 * 1024;

	public BigEndianIntLenMessageReceiver() {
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

	public Object receive(ServiceContext context, InputStream in) throws Exception {
		if (!(in instanceof BlockingInputStream)) {
			in = new BlockingInputStream(in);
		}
		byte[] lenBytes = new byte[4];
		// The header is taken with a single read call; a count under four is treated as a broken
		// frame and is not retried here.
		int lenRead = in.read(lenBytes);
		if (lenRead < 0) {
			throw new EOFException("连接已断开，没收到任何数据");
		}
		// Logged before the short-read check, so a partial header still appears in the debug
		// output.
		if (logger.isDebugEnabled()) {
			logger.debug("收到数据" + lenRead + "字节");
			String s = HexDump.toHexString(lenBytes, 0, lenRead);
			logger.debug("数据内容(HEX)[" + s + "]");
		}
		if (lenRead < lenBytes.length) {
			throw new ReceiveException("长度数据不足" + lenBytes.length + "字节");
		}
		int packetSize = IntegerUtil.bigEndianToInteger(lenBytes);
		// Both bounds are inclusive: a length equal to minPacketSize or maxPacketSize passes.
		if (packetSize < this.minPacketSize) {
			throw new ReceiveException("内容数据太小:" + packetSize + "字节");
		}
		if (packetSize > this.maxPacketSize) {
			throw new ReceiveException("内容数据太大:" + packetSize + "字节");
		}
		byte[] packet = new byte[packetSize];
		// One read must fill the whole payload array; any shortfall ends in the ReceiveException
		// below.
		int packetRead = in.read(packet);
		if (packetRead < 0) {
			throw new EOFException("连接已断开");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("收到数据" + packetRead + "字节");
			String s = HexDump.toHexString(packet, 0, packetRead);
			logger.debug("数据内容(HEX)[" + s + "]");
		}
		if (packetRead < packetSize) {
			throw new ReceiveException("内容数据不足" + packetSize + "字节");
		}
		// Header and payload are logged back to back so the hex matches the frame as it came off
		// the wire.
		if (logger.isDebugEnabled()) {
			String s = HexDump.toHexString(lenBytes, 0, 4);
			String s2 = HexDump.toHexString(packet, 0, packet.length);
			logger.debug("完整报文(HEX)[" + s + s2 + "]");
		}

		return decode(context, packet);
	}

	/**
	 * Hook for subclasses to turn the payload into an object; by default the raw byte array is
	 * returned.
	 */
	protected Object decode(ServiceContext context, byte[] packet) {
		return packet;
	}

}
