/*
 * Writes one frame: encode turns the data into bytes, send puts their length in front as a
 * four-byte int and writes and flushes the result. When encode returns null, nothing is written
 * and only a warning is logged.
 */
package com.lornelix.commons.ssf;

import com.lornelix.commons.buffer.Buffer;
import com.lornelix.commons.buffer.BufferUtils;
import com.lornelix.commons.util.HexDump;

import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BigEndianIntLenMessageSender implements Sender {

	protected final Log logger = LogFactory.getLog(getClass());

	public BigEndianIntLenMessageSender() {
	}

	public void send(ServiceContext context, OutputStream out, Object data) throws Exception {
		byte[] packet = encode(context, data);
		if (packet != null) {
			// Sized for the header plus payload, e.g. 9 bytes for a 5-byte packet.
			Buffer buf = BufferUtils.buffer(packet.length + 4);
			// The length prefix covers the payload only, not the four header bytes.
			buf.writeInt(packet.length);
			buf.writeBytes(packet);
			byte[] msg = buf.array();
			if (logger.isDebugEnabled()) {
				int msgSize = msg.length;
				logger.debug("发送数据" + msgSize + "字节,含4字节长度");
				String s = HexDump.toHexString(msg, 0, msgSize);
				logger.debug("完整报文(HEX)[" + s + "]");
			}
			out.write(msg);
			out.flush();
		} else {
			logger.warn("数据为空");
		}
	}

	/**
	 * A byte[] is passed through as the same array; any other object becomes its toString bytes in
	 * the platform default charset.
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
