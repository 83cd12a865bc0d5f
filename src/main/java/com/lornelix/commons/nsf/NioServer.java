/*
 * Runs a Netty TCP server on the configured port. One event loop group accepts connections,
 * another serves them, and the supplied channel initializer sets up each accepted channel. start
 * builds the bootstrap, binds it and blocks until the bind completes. stop closes the listening
 * channel and shuts both groups down; destroy only calls stop, and init does nothing. The port and
 * the channel initializer must be set before start.
 */
package com.lornelix.commons.nsf;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

public class NioServer extends AbstraceServer{
	
	protected EventLoopGroup bossGroup = null;	
	
	protected EventLoopGroup workerGroup = null;
	
	protected ChannelFuture channelFuture;
	
	//安全建议一下设置为非标准端口
	protected int port = -1;
	
	protected ChannelInitializer channelInitializer = null;

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	public ChannelInitializer getChannelInitializer() {
		return channelInitializer;
	}

	public void setChannelInitializer(ChannelInitializer channelInitializer) {
		this.channelInitializer = channelInitializer;
	}

	@Override
	public void start() throws Exception {
		
		bossGroup = new NioEventLoopGroup();	
		
		workerGroup = new NioEventLoopGroup();
		
		try	{	
		    ServerBootstrap b = new ServerBootstrap();
		    
		    b.group(bossGroup, workerGroup);
		    
		    b.channel(NioServerSocketChannel.class);	
		    
		    // The logging handler is attached to the listening channel, not to accepted channels,
		    // and only if debug logging is enabled when start runs.
		    if(logger.isDebugEnabled()) {
		    	b.handler(new LoggingHandler(LogLevel.DEBUG));
		    }
		    
		    b.childHandler(this.channelInitializer);
		    
		    // The accept backlog allows up to 1024 pending connections to queue.
		    b.option(ChannelOption.SO_BACKLOG, 1024);
		    b.childOption(ChannelOption.SO_KEEPALIVE, true); 
		    b.childOption(ChannelOption.SO_REUSEADDR, true);

		    //服务器绑定端口监听
	        this.channelFuture = b.bind(this.port).sync();
	        
	        // This line runs only after sync has returned, meaning the bind succeeded; a bind
	        // failure is thrown by sync, logged and rethrown below.
	        logger.info(String.format("[%s] bind @ [0.0.0.0:%d]", this.name, this.port));
        }
        catch(Exception e) {
        	logger.error(e.getMessage(), e);
        	throw e;
        }
	}

	@Override
	public void stop() throws Exception {
		// Every step checks for null, so stop can be called more than once, or before start,
		// without error.
		if(this.channelFuture != null) {
			this.channelFuture.channel().close();
			this.channelFuture = null;
		}
		
		if(this.bossGroup != null && !this.bossGroup.isShutdown()) {
			// shutdownGracefully returns without waiting; clearing the field lets a later start
			// create fresh groups.
			this.bossGroup.shutdownGracefully();
			this.bossGroup = null;
		}
		
		if(this.workerGroup != null && !this.workerGroup.isShutdown()) {
			this.workerGroup.shutdownGracefully();
			this.workerGroup = null;
		}
	}

	@Override
	public void destroy() throws Exception {
		this.stop();
	}

	@Override
	public void init() throws Exception {
		
	}

}
