/*
 * Last upstream handler; it runs on the worker executor because an ExecutionHandler sits before
 * it. It logs channel open and close unless a LoggingHandler is present. It hands each decoded
 * ServiceContext to the Handler chosen by the service's dispatcher and writes the result back
 * through the encoder. For short-lived connections it closes the channel after replying, and it
 * closes the channel on any exception event.
 */
package com.lornelix.commons.ssf.nio;

import com.lornelix.commons.ssf.Handler;
import com.lornelix.commons.ssf.ServiceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.logging.LoggingHandler;

class SimpleWorkHandler extends SimpleChannelUpstreamHandler {

    private Log logger = LogFactory.getLog(getClass());

    /*
     * (non-Javadoc)
     * 
     * @see org.jboss.netty.channel.SimpleChannelUpstreamHandler#channelOpen(org.jboss.netty.channel.ChannelHandlerContext,
     * org.jboss.netty.channel.ChannelStateEvent)
     */
    @Override
    public void channelOpen(final ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        // 没有LoggingHandler时才记录
        if (ctx.getPipeline().get(LoggingHandler.class) == null) {
            logger.info(e.getChannel() + " OPEN");
        }

        super.channelOpen(ctx, e);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.jboss.netty.channel.SimpleChannelUpstreamHandler#channelClosed(org
     * .jboss.netty.channel.ChannelHandlerContext,
     * org.jboss.netty.channel.ChannelStateEvent)
     */
    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        // 没有LoggingHandler时才记录
        if (ctx.getPipeline().get(LoggingHandler.class) == null) {
            logger.info(e.getChannel() + " CLOSED");
        }

        super.channelClosed(ctx, e);
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // 此消息已由Decoder解码
        ServiceContext serviceContext = (ServiceContext) e.getMessage();

        Handler handler = serviceContext.getService().getDispatcher().dispatch(serviceContext);

        if (handler == null) {
            // Nothing is written, and the channel stays open even when the service is not
            // persistent.
            return;
        }

        Object o = handler.handle(serviceContext);

        boolean persistent = serviceContext.getService().isPersistent();
        // Persistent connections stay open; a null result writes nothing.
        if (persistent) {
            if (o != null) {
                // The encoder reads this key to find what to send.
                serviceContext.set("~RET_OBJ", o);
                ctx.getChannel().write(serviceContext);
            }
        } else {
            if (o != null) {
                // 如果是短连接, 直接关闭
                serviceContext.set("~RET_OBJ", o);
                // The channel closes once the write completes, so the reply is flushed before the
                // connection ends; a null result closes it at once.
                ctx.getChannel().write(serviceContext).addListener(ChannelFutureListener.CLOSE);
            } else {
                ctx.getChannel().close();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.jboss.netty.channel.SimpleChannelUpstreamHandler#exceptionCaught(org
     * .jboss.netty.channel.ChannelHandlerContext,
     * org.jboss.netty.channel.ExceptionEvent)
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        // Closes first, then logs, so the connection ends even if logging fails.
        ctx.getChannel().close();

        Throwable cause = e.getCause();
        logger.error(cause.getMessage(), cause);
    }

}
