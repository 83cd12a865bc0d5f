/*
 * An abstract channel initializer that holds a dispatcher and owns a bounded thread pool, leaving
 * pipeline setup to subclasses. init creates the pool only when there is none or the existing one
 * is shut down. destroy shuts the pool down through ExecutorUtil and clears it, so init can create
 * a new one later.
 */
package com.lornelix.commons.nsf;

import com.lornelix.commons.Dispatcher;
import com.lornelix.commons.util.ExecutorUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor.CallerRunsPolicy;
import java.util.concurrent.TimeUnit;

public abstract class SimpleChannelInitializer extends ChannelInitializer<Channel> 
		implements Lifecycle {

	protected Dispatcher dispatcher;
	
	protected ExecutorService executor;
	
	protected int coreThreadSize = 16;
	
	public void setCoreThreadSize(int coreThreadSize) {
		this.coreThreadSize = coreThreadSize;
	}

	public void setDispatcher(Dispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	@Override
	public void init() throws Exception {
		if(this.executor == null || this.executor.isShutdown()) {
			int coreSize = this.coreThreadSize;
			// With the default of 16, the pool has 16 core threads, at most 64 threads, a 512-slot
			// queue, and extra threads exit after 5 idle minutes. coreThreadSize must be between 1
			// and 128, or the ThreadPoolExecutor constructor throws IllegalArgumentException.
			int maxSize = Math.min(coreSize*4, 128);
			TimeUnit unit = TimeUnit.MINUTES;
			BlockingQueue<Runnable> workQueue = new LinkedBlockingDeque<Runnable>(coreSize*32);
			// When the queue is full and all threads are busy, the submitting thread runs the task
			// itself, so tasks are not dropped.
			RejectedExecutionHandler handler = new CallerRunsPolicy();
			this.executor = new ThreadPoolExecutor(coreSize, maxSize, 5L, unit, workQueue, handler);
		}
	}

	@Override
	public void destroy() throws Exception {
		if(this.executor != null) {
			ExecutorUtil.shutdown(executor, 30L);
			this.executor = null;
		}
	}

}
