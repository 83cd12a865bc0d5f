/*
 * Splits an inbound byte stream into frames whose header is the body length written as fixed-width
 * ASCII decimal digits, e.g. width 4 with header 0012 for a 12-byte body. Frames are passed on as
 * retained slices without their header. Oversized frames are skipped, across calls if needed via
 * bytesToDiscard, the same way as in IntegerLengthFieldBasedFrameDecoder. A header that is not all
 * digits is dropped, and decoding resumes at the byte after it.
 */
package com.lornelix.commons.nsf.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StringLengthFieldBasedFrameDecoder extends ByteToMessageDecoder {
    private final Log logger = LogFactory.getLog(getClass());

    /**
     * Number of digit bytes in the header.
     */
    private final int lengthFieldLength;
    private final int maxFrameLength;
    private int bytesToDiscard;

    public StringLengthFieldBasedFrameDecoder(int lengthFieldLength, int maxFrameLength) {
        if (maxFrameLength <= 0)
            throw new IllegalArgumentException("maxFrameLength:" + maxFrameLength);

        this.lengthFieldLength = lengthFieldLength;
        this.maxFrameLength = maxFrameLength;
    }

    public StringLengthFieldBasedFrameDecoder(int lengthFieldLength) {
        this(lengthFieldLength, Integer.MAX_VALUE);
    }

    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        final Object decoded = decode(ctx, in);
        if (decoded != null) {
            out.add(decoded);
        }
    }

    protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        if (bytesToDiscard > 0) {
            int localBytesToDiscard = Math.min(bytesToDiscard, in.readableBytes());
            in.skipBytes(localBytesToDiscard);
            bytesToDiscard -= localBytesToDiscard;
            return null;
        }

        if (in.readableBytes() < lengthFieldLength)
            return null;

        int startOffset = in.readerIndex();
        byte[] frameLengthBytes = new byte[lengthFieldLength];
        in.getBytes(startOffset, frameLengthBytes);
        // ISO-8859-1 maps each byte to one character, so the string has exactly lengthFieldLength
        // characters and non-ASCII bytes fail the digit check.
        String frameLengthString = new String(frameLengthBytes, "ISO-8859-1");
        // Signs, spaces and letters all fail, so a header such as 00-5 or 0 12 is discarded along
        // with only the header bytes, not any body that may follow.
        if (!StringUtils.isNumeric(frameLengthString)) {
            logger.warn("lengthField not valid numeric, discarding: " + frameLengthString);
            in.skipBytes(lengthFieldLength);
            return null;
        }

        // Digits beyond long range make toLong return its 0 default, which the next check treats
        // as an empty frame.
        long frameLength = NumberUtils.toLong(frameLengthString, 0L);
        if (frameLength == 0L) {
            in.skipBytes(lengthFieldLength);
            return Unpooled.buffer(0);
        }

        if (frameLength < 0L) {
            in.skipBytes(lengthFieldLength);
            throw new CorruptedFrameException("negative pre-adjustment length field: " + frameLength);
        }

        // Bounds reader index plus header plus body within int range, so the offsets below cannot
        // overflow.
        if (frameLength > Integer.MAX_VALUE - lengthFieldLength - startOffset) {
            in.skipBytes(lengthFieldLength);
            throw new CorruptedFrameException("too large length field: " + frameLength);
        }

        int frameLengthInt = (int) frameLength;
        // Same deferred discard as the binary decoder, e.g. limit 10 and header 0050 with 24
        // readable leaves bytesToDiscard at 50 - 20 = 30.
        if (frameLengthInt > maxFrameLength && in.readableBytes() < lengthFieldLength + frameLengthInt) {
            logger.warn("The frame too long, discarding. maxFrameLength:" + maxFrameLength + ", actual frameLength:" + frameLengthInt);
            in.skipBytes(lengthFieldLength);
            bytesToDiscard = frameLengthInt - in.readableBytes();
            in.skipBytes(in.readableBytes());
            return null;
        }

        if (in.readableBytes() < lengthFieldLength + frameLengthInt) {
            return null;
        }

        // Slice retained for the receiver, which must release it.
        ByteBuf frame = in.retainedSlice(startOffset + lengthFieldLength, frameLengthInt);
        in.readerIndex(startOffset + lengthFieldLength + frameLengthInt);

        if (frame.readableBytes() > maxFrameLength) {
            logger.warn("The frame too long, discarding. maxFrameLength:" + maxFrameLength + ", actual frameLength:" + frame.readableBytes());
            logger.warn("discarded data:" + SystemUtils.LINE_SEPARATOR + ByteBufUtil.prettyHexDump(frame));
            frame.release();
            return null;
        }

        return frame;
    }
}
