/*
 * Reads one frame: a two-byte length, then that many payload bytes, returned as a byte array
 * unless decode() is overridden. A length of two zero bytes is treated as a heartbeat and returns
 * a HeartbeatPacket without reading further. End of stream, short reads and lengths outside
 * minPacketSize..maxPacketSize raise exceptions instead of returning partial data.
 */
package com.lornelix.commons.ssf;

import com.lornelix.commons.comm.HeartbeatPacket;
import com.lornelix.commons.io.BlockingInputStream;
import com.lornelix.commons.util.HexDump;
import com.lornelix.commons.util.ShortUtil;

import java.io.EOFException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * 消息接收器，以无符号短整数的值为消息长度
 * </p>
 * 
 */
public class UnsignedShortLenMessageReceiver implements Receiver {
    protected final Log logger = LogFactory.getLog(getClass());
    // 最小报文长度
    protected int minPacketSize = 0;
    // 最大报文长度
    protected int maxPacketSize = 1024 * 1024 * 5;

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

    @Override
    public Object receive(ServiceContext context, InputStream stream) throws Exception {
        // Any other stream is wrapped, so both reads below go through BlockingInputStream.
        if (!(stream instanceof BlockingInputStream)) {
            stream = new BlockingInputStream(stream);
        }
        // 长度
        byte[] lenBytes = new byte[2];

        // 头
        int n = stream.read(lenBytes);
        // A negative count means the stream ended before any length byte arrived.
        if (n < 0) {
            throw new EOFException("连接已断开，没收到任何数据");
        }
        // Checked before the range test, so a zero length never reaches minPacketSize, even when
        // that limit is above zero.
        if (n == 2 && Arrays.equals(lenBytes, new byte[2])) {
            if (context.getService() != null && context.getService().isLogHeartbeat()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("收到数据" + n + "字节");
                    String s = HexDump.toHexString(lenBytes, 0, n);
                    logger.debug("数据内容(HEX)[" + s + "]");
                }
            }
            return new HeartbeatPacket();
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("收到数据" + n + "字节");
                String s = HexDump.toHexString(lenBytes, 0, n);
                logger.debug("数据内容(HEX)[" + s + "]");
            }
        }

        // A single byte cannot form a length, so a one-byte read fails here.
        if (n < 2) {
            throw new ReceiveException("长度数据不足2字节");
        }
        // The range check uses 0 and 5 MiB unless the setters changed them.
        int packetLen = ShortUtil.bigEndianToUnsignedShort(lenBytes);
        if (packetLen < minPacketSize) {
            throw new ReceiveException("内容数据太小:" + packetLen + "字节");
        }
        if (packetLen > maxPacketSize) {
            throw new ReceiveException("内容数据太大:" + packetLen + "字节");
        }

        // 报文
        byte[] buffer = new byte[packetLen];
        n = stream.read(buffer);
        if (n < 0) {
            throw new EOFException("连接已断开");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("收到数据" + n + "字节");
            String s = HexDump.toHexString(buffer, 0, n);
            logger.debug("数据内容(HEX)[" + s + "]");
        }
        // A payload shorter than its length field is rejected, not read again.
        if (n < packetLen) {
            throw new ReceiveException("内容数据不足" + packetLen + "字节");
        }
        if (logger.isDebugEnabled()) {
            String s = HexDump.toHexString(lenBytes, 0, 2) + HexDump.toHexString(buffer, 0, packetLen);
            logger.debug("完整报文(HEX)[" + s + "]");
        }
        return decode(context, buffer);
    }

    protected Object decode(ServiceContext context, byte[] buffer) {
        return buffer;
    }
}
