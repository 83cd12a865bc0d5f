/*
 * Splits an inbound byte stream into frames, each preceded by a big-endian binary length of 1, 2,
 * 4 or 8 bytes that counts only the body. Each complete frame is passed on as a retained slice of
 * the input without its header. Frames longer than the limit are dropped. When such a frame is not
 * yet fully buffered, the bytesToDiscard counter carries the skipping across later calls, so each
 * instance holds per-channel state and must stay with one channel.
 */
package com.lornelix.commons.nsf.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.DecoderException;

import java.util.List;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 字节长度前缀编码收包处理器，长度域支持1、2、4、8字节。
 * <p>
 * 注意：
 * 该Decoder中，字节长度域的字节序为Big Endian。
 */
public class IntegerLengthFieldBasedFrameDecoder extends ByteToMessageDecoder {
    private final Log logger = LogFactory.getLog(getClass());

    private final int lengthFieldLength;
    private final int maxFrameLength;
    /**
     * Bytes of an oversized frame still to be skipped from data yet to arrive; while above zero,
     * decode consumes input and emits nothing.
     */
    private int bytesToDiscard;

    public IntegerLengthFieldBasedFrameDecoder(int lengthFieldLength, int maxFrameLength) {
        if (!isValidLengthFieldLength(lengthFieldLength))
            throw new IllegalArgumentException("lengthFieldLength:" + lengthFieldLength);
        if (maxFrameLength <= 0)
            throw new IllegalArgumentException("maxFrameLength:" + maxFrameLength);

        this.lengthFieldLength = lengthFieldLength;
        this.maxFrameLength = maxFrameLength;
    }

    /**
     * Defaults to a 4-byte length field and no practical size limit.
     */
    public IntegerLengthFieldBasedFrameDecoder() {
        this(4, Integer.MAX_VALUE);
    }

    public IntegerLengthFieldBasedFrameDecoder(int lengthFieldLength) {
        this(lengthFieldLength, Integer.MAX_VALUE);
    }

    /**
     * Widths 1, 2 and 4 are read unsigned; only the 8-byte field can come back negative.
     */
    private long getFrameLength(ByteBuf buf, int offset, int length) {
        long frameLength;
        switch (length) {
            case 1:
                frameLength = buf.getUnsignedByte(offset);
                break;
            case 2:
                frameLength = buf.getUnsignedShort(offset);
                break;
            case 4:
                frameLength = buf.getUnsignedInt(offset);
                break;
            case 8:
                frameLength = buf.getLong(offset);
                break;
            default:
                throw new DecoderException("unsupported lengthFieldLength: " + lengthFieldLength + " (expected: 1, 2, 4, or 8)");
        }
        return frameLength;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        final Object decoded = decode(ctx, in);
        if (decoded != null)
            out.add(decoded);
    }

    protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        if (bytesToDiscard > 0) {
            // Skips only what has arrived, e.g. 304 pending with 100 readable leaves 204 for later
            // calls.
            int localBytesToDiscard = Math.min(bytesToDiscard, in.readableBytes());
            in.skipBytes(localBytesToDiscard);
            bytesToDiscard -= localBytesToDiscard;
            return null;
        }

        if (in.readableBytes() < lengthFieldLength)
            return null;

        int startOffset = in.readerIndex();
        long frameLength = getFrameLength(in, startOffset, lengthFieldLength);

        // A zero length yields an empty buffer, so the receiver still sees a message.
        if (frameLength == 0) {
            in.skipBytes(lengthFieldLength);
            return Unpooled.buffer(0);
        }

        if (frameLength < 0) {
            in.skipBytes(lengthFieldLength);
            throw new CorruptedFrameException("negative pre-adjustment length field: " + frameLength);
        }

        // Keeps reader index plus header plus body within int range, so the index arithmetic below
        // cannot overflow.
        if (frameLength > Integer.MAX_VALUE - startOffset - lengthFieldLength) {
            in.skipBytes(lengthFieldLength);
            throw new CorruptedFrameException("too large length field: " + frameLength);
        }

        int frameLengthInt = (int) frameLength;
        // The frame is too long and not fully buffered, so the header and all readable bytes are
        // dropped now and the rest is remembered. E.g. with limit 100 and a 4-byte header
        // declaring 500 with 200 readable: 196 remain after the header, bytesToDiscard becomes
        // 304, and the 196 are skipped.
        if (frameLengthInt > maxFrameLength && in.readableBytes() < lengthFieldLength + frameLengthInt) {
            logger.warn("The frame too long, discarding. maxFrameLength:" + maxFrameLength + ", actual frameLength:" + frameLengthInt);
            in.skipBytes(lengthFieldLength);
            bytesToDiscard = frameLengthInt - in.readableBytes();
            in.skipBytes(in.readableBytes());
            return null;
        }

        // Waits for the whole frame; the reader index is untouched, so the header is read again on
        // the next call.
        if (in.readableBytes() < lengthFieldLength + frameLengthInt) {
            return null;
        }

        // The retained slice shares memory with the input and must be released by the receiver.
        ByteBuf frame = in.retainedSlice(startOffset + lengthFieldLength, frameLengthInt);
        in.readerIndex(startOffset + lengthFieldLength + frameLengthInt);

        // An oversized frame that arrived whole is logged in hex and released here instead of
        // being passed on.
        if (frame.readableBytes() > maxFrameLength) {
            logger.warn("The frame too long, discarding. maxFrameLength:" + maxFrameLength + ", actual frameLength:" + frame.readableBytes());
            logger.warn("discarded data:" + SystemUtils.LINE_SEPARATOR + ByteBufUtil.prettyHexDump(frame));
            frame.release();
            return null;
        }

        return frame;
    }

    private boolean isValidLengthFieldLength(int lengthFieldLength) {
        return lengthFieldLength == 1 || lengthFieldLength == 2 || lengthFieldLength == 4 || lengthFieldLength == 8;
    }
}
