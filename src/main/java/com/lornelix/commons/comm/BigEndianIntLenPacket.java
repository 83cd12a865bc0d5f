/*
 * Unchecked-status aside, a MyException subtype for a packet header that could not be accepted,
 * offering the usual four constructor forms.
 */
package com.lornelix.commons.comm;

import com.lornelix.commons.MyException;
import com.lornelix.commons.buffer.Buffer;
import com.lornelix.commons.buffer.BufferUtils;
import com.lornelix.commons.io.BlockingInputStream;
import com.lornelix.commons.util.HexDump;
import com.lornelix.commons.util.IntegerUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class BigEndianIntLenPacket extends LengthFieldBasedPacket {

    /**
     * Builds a new array on each call: 3 content bytes give 7 bytes, the first four holding the
     * length 3.
     */
    @Override
    public byte[] getBuffer() {
        Buffer buf = BufferUtils.buffer(content.length + 4);
        buf.writeInt(content.length);
        buf.writeBytes(content);
        return buf.array();
    }

    /**
     * Reads go through a BlockingInputStream, and a stream that already is one is used as is.
     */
    @Override
    public void receive(InputStream in) throws IOException, MyException {
        if (!(in instanceof BlockingInputStream)) {
            in = new BlockingInputStream(in);
        }
        byte[] lenBuf = new byte[4];
        int c = in.read(lenBuf);
        if (c < 0) {
            throw new EOFException("连接已断开，没收到任何数据");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("收到数据" + c + "字节");
            String raw = HexDump.toHexString(lenBuf, 0, c);
            logger.debug("数据内容(RAW)[" + raw + "]");
        }
        // A prefix read that returns fewer than 4 bytes is rejected, not retried, and ends the
        // receive with IllegalPacketFormatException.
        if (c < 4) {
            throw new IllegalPacketFormatException("长度数据不足4字节");
        }
        int contentLen = IntegerUtil.bigEndianToInteger(lenBuf);
        // A prefix whose top bit is set decodes to a negative int and is rejected here.
        if (contentLen < 0) {
            throw new IllegalPacketFormatException("内容数据长度非法:" + contentLen + "字节");
        }
        // Caps content at 10485760 bytes (10 MiB) before the array is allocated.
        if (contentLen > 1024 * 1024 * 10) {
            throw new IllegalPacketFormatException("内容数据太大:" + contentLen + "字节");
        }
        byte[] buf = new byte[contentLen];
        c = in.read(buf);
        if (c < 0) {
            throw new EOFException("连接已断开");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("收到数据" + c + "字节");
            String raw = HexDump.toHexString(buf, 0, c);
            logger.debug("数据内容(RAW)[" + raw + "]");
        }
        // content is replaced only after the whole body arrived, so on any exception it keeps its
        // previous value.
        if (c < contentLen) {
            throw new IllegalPacketFormatException("内容数据不足" + contentLen + "字节");
        }
        this.content = buf;
    }

}
