/*
 * Prefixes each outbound buffer with its readable length written as zero-padded decimal digits of
 * a fixed width, the header StringLengthFieldBasedFrameDecoder reads. The shared empty buffer
 * passes through with no header, and errors are logged and rethrown.
 */
package com.lornelix.commons.nsf.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StringLengthFieldPrepender extends MessageToMessageEncoder<ByteBuf> {
    private final Log logger = LogFactory.getLog(getClass());

    private final int lengthFieldLength;

    public StringLengthFieldPrepender(int lengthFieldLength) {
        this.lengthFieldLength = lengthFieldLength;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
        try {
            if (msg == Unpooled.EMPTY_BUFFER) {
                out.add(msg);
            } else {
                int readableBytes = msg.readableBytes();
                String lengthString = String.valueOf(readableBytes);
                // leftPad never truncates, so a length with more digits than the width, e.g. width
                // 2 and 100 bytes, fails rather than going out under a header the decoder misreads.
                if (lengthString.length() > lengthFieldLength) {
                    throw new IllegalArgumentException("length does not fit into " + lengthFieldLength + " digits: " + readableBytes);
                }
                // Sized exactly for header plus body.
                ByteBuf result = ctx.alloc().buffer(lengthFieldLength + readableBytes);
                // E.g. width 4 and 12 bytes writes 0012; getBytes() uses the platform charset, and
                // in ASCII-compatible charsets each digit is one byte, matching the decoder's
                // ISO-8859-1 read.
                result.writeBytes(StringUtils.leftPad(lengthString, lengthFieldLength, '0').getBytes());
                result.writeBytes(msg);
                out.add(result);
            }
        } catch (Exception ex) {
            logger.error("encode error.", ex);
            throw ex;
        }
    }
}
