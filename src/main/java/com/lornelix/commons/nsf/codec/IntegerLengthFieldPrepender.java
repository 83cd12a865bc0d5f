/*
 * Prefixes each outbound buffer with its readable length as a big-endian binary field of 1, 2, 4
 * or 8 bytes, the format IntegerLengthFieldBasedFrameDecoder reads. The shared empty buffer passes
 * through with no header, and encoding errors are logged and rethrown.
 */
package com.lornelix.commons.nsf.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntegerLengthFieldPrepender extends MessageToMessageEncoder<ByteBuf> {
    private final Log logger = LogFactory.getLog(getClass());

    private final int lengthFieldLength;

    public IntegerLengthFieldPrepender(int lengthFieldLength) {
        if (!isValidLengthFieldLength(lengthFieldLength))
            throw new IllegalArgumentException("lengthFieldLength:" + lengthFieldLength);

        this.lengthFieldLength = lengthFieldLength;
    }

    /**
     * Defaults to a 4-byte field.
     */
    public IntegerLengthFieldPrepender() {
        this(4);
    }

    /**
     * Writes a length that fits the width; encode refuses a body too long for a 1- or 2-byte field.
     */
    private void writeFrameLength(ByteBuf out, int length) {
        switch (lengthFieldLength) {
            case 1:
                out.writeByte(length);
                break;
            case 2:
                out.writeShort(length);
                break;
            case 4:
                out.writeInt(length);
                break;
            case 8:
                out.writeLong(length);
                break;
            default:
        }
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
        try {
            // Identity check against the shared constant; any other zero-length buffer still gets
            // a header of 0.
            if (msg == Unpooled.EMPTY_BUFFER) {
                out.add(msg);
            } else {
                final int length = msg.readableBytes();
                // Widths below 4 bytes cap the length at 2^(8*width)-1, e.g. width 2 rejects 65536
                // bytes or more; an int length always fits 4 or 8 bytes.
                if (lengthFieldLength < 4 && length >= 1 << (lengthFieldLength * 8)) {
                    throw new IllegalArgumentException("length does not fit into " + lengthFieldLength + " bytes: " + length);
                }
                // Sized exactly for header plus body, so the writes below need no growth.
                final ByteBuf result = ctx.alloc().buffer(lengthFieldLength + length);
                writeFrameLength(result, length);
                result.writeBytes(msg);
                out.add(result);
            }
        } catch (Exception ex) {
            logger.error("encode error.", ex);
            throw ex;
        }
    }

    private boolean isValidLengthFieldLength(int lengthFieldLength) {
        return lengthFieldLength == 1 || lengthFieldLength == 2 || lengthFieldLength == 4 || lengthFieldLength == 8;
    }
}
