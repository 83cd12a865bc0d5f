/*
 * Encodes outbound writes. A ServiceContext written by the work handler is replaced by the result
 * stored under "~RET_OBJ". A result that is already a ChannelBuffer passes through as is; any
 * other result is serialised by the service's Sender into bytes. Messages that are not a
 * ServiceContext pass through unchanged.
 */
package com.lornelix.commons.ssf.nio;

import com.lornelix.commons.ssf.ServiceContext;

import java.io.ByteArrayOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.jboss.netty.handler.logging.LoggingHandler;

class SimpleEncodeHandler extends OneToOneEncoder {

    private Log logger = LogFactory.getLog(getClass());

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        if (msg instanceof ServiceContext) {
            ServiceContext context = (ServiceContext) msg;
            // SimpleWorkHandler sets this key, always with a non-null result, just before writing.
            Object o = context.get("~RET_OBJ");
            if (o instanceof ChannelBuffer) {
                return o;
            }

            // LoggingHandler在前, logger.isDebugEnabled()才有效
            if (ctx.getPipeline().get(LoggingHandler.class) == null) {
                if (o.getClass().getSimpleName().startsWith("Heartbeat")) {
                    // 如果有心跳机制
                    if (context.getService().isLogHeartbeat()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(channel + " WRITE");
                        }
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug(channel + " WRITE");
                    }
                }
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // The Sender writes into memory first; the resulting byte array is then wrapped as a
            // buffer for the channel.
            context.getService().getTransportFactory().getSender(context).send(context, baos, o);

            return ChannelBuffers.wrappedBuffer(baos.toByteArray());
        } else {
            return msg;
        }
    }

}
