/*
 * A Netty inbound handler that turns channel activation, reads and deactivation into ChannelEvents
 * and processes each one on the injected executor instead of the event loop thread. Processing
 * builds a context holding the channel context, the event and any InboundMessage. It asks the
 * dispatcher for a handler, runs it, and writes the result back for active and read events; the
 * result of an inactive event is discarded. The message is released in every case afterwards, so
 * handlers must not keep it beyond their call. The executor and dispatcher must be set before the
 * first event arrives.
 */
package com.lornelix.commons.nsf;

import com.lornelix.commons.Context;
import com.lornelix.commons.DefaultContext;
import com.lornelix.commons.Dispatcher;
import com.lornelix.commons.Handler;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.util.concurrent.Executor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleChannelInboundHandler extends ChannelInboundHandlerAdapter {

	protected final Log logger = LogFactory.getLog(getClass());
	
	protected Executor executor;
	
	protected Dispatcher dispatcher;
	
	/**
	 * When false, a read event closes the channel after the reply, unless the handler returns an
	 * OutboundMessage that says otherwise.
	 */
	protected boolean persistent = false;
	
	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	public void setDispatcher(Dispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}


	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
		
		ChannelEvent e = new ChannelEvent(ctx.channel(), ChannelEvent.CHANNEL_ACTIVE);
		this.processEventAsync(ctx, e);
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) 
			throws Exception {
		
        ChannelEvent e = new ChannelEvent(ctx.channel(), ChannelEvent.CHANNEL_READ);
		e.setMessage(msg);
		
		// The message is not passed on to later handlers in the pipeline; processEvent takes it
		// over and releases it.
		this.processEventAsync(ctx, e);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) 
			throws Exception {
		// The event is queued on the executor, so its handler may run after the channel has
		// already closed.
		ChannelEvent e = new ChannelEvent(ctx.channel(), ChannelEvent.CHANNEL_INACTIVE);
		
		this.processEventAsync(ctx, e);
		
        super.channelInactive(ctx);
	}

	protected void processEvent(ChannelHandlerContext ctx, ChannelEvent e) {

		try {
			Context context = new DefaultContext();
			context.set(ChannelHandlerContext.class.getName(), ctx);
			context.set(ChannelEvent.class.getName(), e);
			
			// Only an InboundMessage is stored in the context under its class name; any other
			// message type is reachable only through the event.
			if(e.getMessage() instanceof InboundMessage) {
				context.set(InboundMessage.class.getName(), e.getMessage());
			}
	      
	        Handler handler = this.dispatcher.dispatch(context);
	        // When no handler is found, nothing is written, but the finally block still releases
	        // the message.
	        if(handler == null)
	        	return;
	        
	        Object res = handler.handle(context);
			
			// For an active event, the channel is closed only when the result is an
			// OutboundMessage with its flag set. For example, returning OutboundMessage(null,
			// true) closes the channel without writing anything.
			if(ChannelEvent.CHANNEL_ACTIVE.equals(e.getEventType())) {
				boolean closeafterwrite = false;
			    if(res instanceof OutboundMessage) {
			    	OutboundMessage msg = (OutboundMessage)res;
			    	res = msg.getMessage();
			    	closeafterwrite = msg.isCloseChannelAfterWrite();
			    }
			    
			    if(closeafterwrite) {
					if(res != null)
						ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
					else
						ctx.close();
				}
				else {
					if(res != null)
						ctx.writeAndFlush(res);
				}
			}
			else if(ChannelEvent.CHANNEL_READ.equals(e.getEventType())) {
				// The handler ran asynchronously, so the channel may have closed in the meantime;
				// in that case the result is dropped and only logged.
				if(ctx.channel().isActive()) {
					boolean closeafterwrite = false;
					//persistent为false时，自动关闭连接
					if(false == this.persistent) {
						closeafterwrite = true;
					}
					
					// The OutboundMessage flag replaces the persistent-based default in both
					// directions.
					if(res instanceof OutboundMessage) {
				    	OutboundMessage msg = (OutboundMessage)res;
				    	res = msg.getMessage();
				    	closeafterwrite = msg.isCloseChannelAfterWrite();
				    }
				    
				    if(closeafterwrite) {
						if(res != null)
							ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
						else
							ctx.close();
					}
					else {
						if(res != null)
							ctx.writeAndFlush(res);
					}
				}
				else {
					this.logger.error(ctx.channel().localAddress() + " <--> " + ctx.channel().remoteAddress() + " disconnected.");
				}
			}
		}
		catch(Throwable t) {
			this.logger.error(t.getMessage(), t);
		}
		finally{
			// Both the raw and the decoded objects are released; ReferenceCountUtil.release does
			// nothing to objects that are not reference counted.
			if(e.getMessage() instanceof InboundMessage) {
				InboundMessage inmessage = (InboundMessage)e.getMessage();
				ReferenceCountUtil.release(inmessage.getRawMessage());
				ReferenceCountUtil.release(inmessage.getMessage());
			}
			else {
				ReferenceCountUtil.release(e.getMessage());
			}
		}
	}
	
	protected void processEventAsync(final ChannelHandlerContext ctx, 
			final ChannelEvent e) {
		
		// On an executor with several threads, events from the same channel may run at the same
		// time or out of order.
		this.executor.execute(new Runnable(){
			@Override
			public void run() {
				processEvent(ctx, e);
			}
		});
	}
	
}
