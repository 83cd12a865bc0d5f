/*
 * Netty handler that closes a channel once an idle-state event reaches it, logging the channel and
 * idle state first; any other user event is passed on down the pipeline.
 */
package com.lornelix.commons.nsf.timeout;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleStateEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 关闭空闲链接
 */
public class CloseIdleChannelHandler extends ChannelDuplexHandler {

    protected final Log logger = LogFactory.getLog(getClass());

    protected final Log loggingLogger =LogFactory.getLog(LoggingHandler.class);

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Logs under the LoggingHandler category when that handler is in this pipeline, so the
        // close line appears among the wire logs.
        Log log = ctx.pipeline().get(LoggingHandler.class) == null ? logger : loggingLogger;
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent ise = (IdleStateEvent) evt;
            log.info(ctx.channel() + " " + ise.state().name() + ", CLOSE");
            ctx.close();
        }else{
            super.userEventTriggered(ctx, evt);
        }
    }

}
