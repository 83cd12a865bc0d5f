/*
 * Turns raw bytes from a connection into a ServiceContext carrying one decoded message. Each
 * decode call builds a fresh connection, acceptor and context, and takes a Receiver from the
 * service's transport factory. For the known length-prefixed receiver types, it first checks
 * without consuming bytes that the header and the whole body are buffered. Returning null tells
 * FrameDecoder to wait for more bytes. Otherwise recv lets the receiver read the frame, and the
 * returned context travels on to the executor and work handler.
 */
package com.lornelix.commons.ssf.nio;

import com.lornelix.commons.ssf.BigEndianIntLenMessageReceiver;
import com.lornelix.commons.ssf.LittleEndianIntLenMessageReceiver;
import com.lornelix.commons.ssf.NumberStringLenMessageReceiver;
import com.lornelix.commons.ssf.ReceiveException;
import com.lornelix.commons.ssf.Receiver;
import com.lornelix.commons.ssf.ServiceContext;
import com.lornelix.commons.ssf.TcpService;
import com.lornelix.commons.ssf.UnsignedShortLenMessageReceiver;

import java.io.IOException;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferInputStream;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.CorruptedFrameException;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.jboss.netty.handler.logging.LoggingHandler;

class SimpleDecodeHandler extends FrameDecoder {

    private Log logger = LogFactory.getLog(getClass());

    /**
     * Shared by all connections; one decoder instance exists per channel, since the pipeline
     * factory creates a new one each time.
     */
    private final TcpService service;

    public SimpleDecodeHandler(TcpService service) {
        this.service = service;
    }

    /**
     * Reads one message through an InputStream view of the buffer, so the receiver's reads advance
     * the buffer's reader index. Returns the context on success; returns null when the receiver
     * yields nothing or any error occurs.
     */
    private Object recv(ChannelHandlerContext ctx, final Channel channel, ChannelBuffer buffer, ServiceContext serviceContext, Receiver receiver)
            throws Exception {
        Object msg = null;
        try {
            msg = receiver.receive(serviceContext, new ChannelBufferInputStream(buffer));
            if (msg == null) {
                return null;
            }
            // The work handler's dispatcher reads the message from here.
            serviceContext.setMessage(msg);

            // LoggingHandler在前, logger.isDebugEnabled()才有效
            if (ctx.getPipeline().get(LoggingHandler.class) == null) {
                // Message classes whose simple name starts with Heartbeat are logged only when the
                // service allows heartbeat logging; other messages are logged whenever debug is
                // on.
                if (msg.getClass().getSimpleName().startsWith("Heartbeat")) {
                    // 如果有心跳机制
                    if (service.isLogHeartbeat()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(channel + " RECEIVED");
                        }
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug(channel + " RECEIVED");
                    }
                }
            }

        } catch (ReceiveException e) {
            // A receive error is only logged and the channel stays open; I/O and other errors
            // below also close it.
            logger.error(e.getMessage());
            return null;
        } catch (IOException e) {
            ctx.getChannel().close();
            logger.error(e.getMessage(), e);
            return null;
        } catch (Exception e) {
            ctx.getChannel().close();
            logger.error(e.getMessage(), e);
            return null;
        }

        return serviceContext;
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
        // Created on every call, including calls that return null for an incomplete frame.
        NioConnection conn = new NioConnection(channel);
        NioAcceptor acceptor = new NioAcceptor();
        acceptor.setConnection(conn);
        acceptor.setService(service);

        // The factory supplies the context; service and acceptor are then set on it, so later
        // handlers can reach both.
        ServiceContext serviceContext = service.getServiceContextFactory().getServiceContext(acceptor);
        serviceContext.setService(service);
        serviceContext.setAcceptor(acceptor);

        Receiver receiver = service.getTransportFactory().getReceiver(serviceContext);

        // The length checks below use absolute reads at readIdx, which do not move the reader
        // index, so an incomplete frame leaves the buffer untouched for the next call.
        final int readIdx = buffer.readerIndex();
        // A 2-byte unsigned length that does not count the header itself.
        if (receiver instanceof UnsignedShortLenMessageReceiver) {
            // if there's not enough bytes in the buffer so we can decode the
            // length field, we return.
            if (buffer.readableBytes() < 2) {
                return null;
            }

            // extract the content length from the buffer
            int length = buffer.getUnsignedShort(readIdx);

            // if there's not enough bytes in the buffer to extract a full
            // frame, we return.
            if (buffer.readableBytes() < 2 + length) {
                // Waits for header plus body, so a length of 16 needs 18 readable bytes.
                return null;
            }

            return recv(ctx, channel, buffer, serviceContext, receiver);
        } else if (receiver instanceof BigEndianIntLenMessageReceiver) {
            // if there's not enough bytes in the buffer so we can decode the
            // length field, we return.
            if (buffer.readableBytes() < 4) {
                return null;
            }

            int frameLength = buffer.getInt(readIdx);
            // A 4-byte length is negative only when its top bit is set.
            if (frameLength < 0) {
                throw new CorruptedFrameException("negative frame length: " + frameLength);
            }
            // Written as a subtraction so that a length near Integer.MAX_VALUE cannot overflow, as
            // 4 + frameLength would.
            if (buffer.readableBytes() - 4 < frameLength) {
                return null;
            }

            return recv(ctx, channel, buffer, serviceContext, receiver);
        } else if (receiver instanceof LittleEndianIntLenMessageReceiver) {
            if (buffer.readableBytes() < 4) {
                return null;
            }

            int frameLength = buffer.getInt(readIdx);
            // getInt reads big-endian, so swapping gives the little-endian value: bytes 10 00 00
            // 00 read as 0x10000000 and become 16.
            frameLength = ChannelBuffers.swapInt(frameLength);
            if (frameLength < 0) {
                throw new CorruptedFrameException("negative frame length: " + frameLength);
            }
            if (buffer.readableBytes() - 4 < frameLength) {
                return null;
            }

            return recv(ctx, channel, buffer, serviceContext, receiver);
        } else if (receiver instanceof NumberStringLenMessageReceiver) {
            // The header is a fixed number of bytes holding the length as decimal text.
            NumberStringLenMessageReceiver _receiver = (NumberStringLenMessageReceiver) receiver;
            if (buffer.readableBytes() < _receiver.getLengthBytes()) {
                return null;
            }

            int byteCnt = _receiver.getLengthBytes();
            byte[] bytes = new byte[byteCnt];
            buffer.getBytes(readIdx, bytes);

            // Surrounding spaces are trimmed, so "  12" gives 12 and a 4-byte header then needs 16
            // readable bytes. Text that is not a number gives 0, which treats the body as empty.
            int length = NumberUtils.toInt(new String(bytes, "ISO-8859-1").trim(), 0);
            if (length < 0) {
                // Thrown out of decode, so Netty reports it as an exception event on the pipeline.
                throw new CorruptedFrameException("negative frame length: " + length);
            }
            if (buffer.readableBytes() - byteCnt < length) {
                return null;
            }

            return recv(ctx, channel, buffer, serviceContext, receiver);
        } else {
            // Other receivers get the buffer with no completeness check done here.
            return recv(ctx, channel, buffer, serviceContext, receiver);
        }
    }

}
