/*
 * Frames each response as a two-byte length written with Buffer.writeShort, followed by the bytes,
 * the layout the receiver reads. A heartbeat sends its own buffer, or an empty one, and logs only
 * when the service enables heartbeat logging; anything else goes through encode(), which
 * subclasses may override.
 */
package com.lornelix.commons.ssf;

import com.lornelix.commons.buffer.Buffer;
import com.lornelix.commons.buffer.BufferUtils;
import com.lornelix.commons.comm.HeartbeatPacket;
import com.lornelix.commons.util.HexDump;

import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * 消息发送器，以无符号短整数的值为消息长度
 * </p>
 * 
 */
public class UnsignedShortLenMessageSender implements Sender {
    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public void send(ServiceContext context, OutputStream stream, Object response) throws Exception {
        // 编码
        byte[] temp = null;
        if (response instanceof HeartbeatPacket) {
            if (((HeartbeatPacket) response).getBuffer() == null) {
                // A null buffer gives an empty payload, so the frame is just two zero bytes, which
                // the receiver reads as a heartbeat.
                temp = new byte[0];
            } else {
                temp = ((HeartbeatPacket) response).getBuffer();
            }
            // 组包
            Buffer buffer = BufferUtils.buffer(temp.length + 2);
            buffer.writeShort(temp.length);
            buffer.writeBytes(temp);
            temp = buffer.array();

            // 发送
            stream.write(temp);
            stream.flush();

            if (context != null && context.getService() != null && context.getService().isLogHeartbeat()) {
                if (logger.isDebugEnabled()) {
                    int size = temp.length;
                    logger.debug("发送数据" + size + "字节,含2字节长度");
                    String s = HexDump.toHexString(temp, 0, size);
                    logger.debug("完整报文(HEX)[" + s + "]");
                }
            }
        } else {
            temp = encode(context, response);
            if (temp != null) {
                // The same 65535-byte limit applies to encoded payloads. A longer one fails here,
                // since its length would wrap and put the peer out of step with the stream.
                if (temp.length > 65535) {
                    throw new IllegalArgumentException("内容数据太大:" + temp.length + "字节");
                }
                // 组包
                Buffer buffer = BufferUtils.buffer(temp.length + 2);
                // E.g. a 3-byte payload gives a 5-byte frame: two length bytes, then the payload.
                buffer.writeShort(temp.length);
                buffer.writeBytes(temp);
                temp = buffer.array();

                if (logger.isDebugEnabled()) {
                    int size = temp.length;
                    logger.debug("发送数据" + size + "字节,含2字节长度");
                    String s = HexDump.toHexString(temp, 0, size);
                    logger.debug("完整报文(HEX)[" + s + "]");
                }
                stream.write(temp);
                stream.flush();
            } else {
                // With the default encode() only a null response gets here; nothing is written and
                // a warning is logged.
                logger.warn("数据为空");
            }
        }
    }

    protected byte[] encode(ServiceContext context, Object response) {
        if (response == null) {
            return null;
        }

        // A byte array is sent as is; any other object becomes toString() encoded in the platform
        // default charset.
        if (response instanceof byte[]) {
            return (byte[]) response;
        }
        return response.toString().getBytes();
    }

}
