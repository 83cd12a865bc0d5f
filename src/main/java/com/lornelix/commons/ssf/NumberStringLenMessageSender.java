/*
 * Frames data with a text length header: encode produces the payload bytes, and send writes the
 * decimal length padded on the left with padChar to lengthBytes characters, then the payload, then
 * flushes. NumberStringLenMessageReceiver, when set to the same lengthBytes, reads such frames
 * back with trim and parseInt, so only '0' or whitespace padding parses there.
 */
package com.lornelix.commons.ssf;

import com.lornelix.commons.buffer.Buffer;
import com.lornelix.commons.buffer.BufferUtils;
import com.lornelix.commons.util.HexDump;
import com.lornelix.commons.util.StringUtil;

import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NumberStringLenMessageSender implements Sender {

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * 用多少个字节表示长度
	 */
	protected int lengthBytes = 8;

	/**
	 * 长度左侧填补字符
	 */
	protected char padChar = '0';

	public NumberStringLenMessageSender() {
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

	public void send(ServiceContext context, OutputStream out, Object data) throws Exception {
		byte[] packet = encode(context, data);
		if (packet != null) {
			// Capacity is header width plus payload, e.g. 8 + 120 = 128 bytes with the defaults.
			Buffer buf = BufferUtils.buffer(lengthBytes + packet.length);
			// The header text is the payload length in decimal, e.g. "120" for a 120-byte packet,
			// left-padded with padChar.
			buf.writeString(StringUtil.leftPadToBytes("" + packet.length, lengthBytes, padChar));
			buf.writeBytes(packet);
			byte[] msg = buf.array();
			if (logger.isDebugEnabled()) {
				int msgSize = msg.length;
				logger.debug("发送数据" + msgSize + "字节," + "含" + lengthBytes + "字节长度");
				String s = HexDump.toHexString(msg, 0, msgSize);
				logger.debug("完整报文(HEX)[" + s + "]");
				// Decoded with the platform default charset, for the text form in the debug log
				// only.
				String s2 = new String(msg);
				logger.debug("完整报文(ASC)[" + s2 + "]");
			}
			out.write(msg);
			out.flush();
		} else {
			logger.warn("数据为空");
		}
	}

	/**
	 * A null result makes send log a warning and write nothing; non-byte data is sent as its
	 * toString bytes in the platform default charset.
	 */
	protected byte[] encode(ServiceContext context, Object data) {
		if (data == null) {
			return null;
		}
		if (data instanceof byte[]) {
			return (byte[]) data;
		} else {
			return data.toString().getBytes();
		}
	}

}
