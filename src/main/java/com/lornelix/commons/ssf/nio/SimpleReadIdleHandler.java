/*
 * Closes a connection when IdleStateHandler reports that nothing has been read for the configured
 * time. NioService sets only a reader timeout, and this handler ignores any other idle state.
 */
package com.lornelix.commons.ssf.nio;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.timeout.IdleState;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;

class SimpleReadIdleHandler extends IdleStateAwareChannelHandler {

    private Log logger = LogFactory.getLog(getClass());

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.jboss.netty.handler.timeout.IdleStateAwareChannelHandler#channelIdle
     * (org.jboss.netty.channel.ChannelHandlerContext,
     * org.jboss.netty.handler.timeout.IdleStateEvent)
     */
    @Override
    public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e) throws Exception {
        // Print out the idle state
        if(e.getState() == IdleState.READER_IDLE){
            // Logged at info because it ends the connection without any error being raised.
            logger.info(e.getChannel() + " " + e.getState() + ", CLOSE.");
            e.getChannel().close();
        }
    }

}
