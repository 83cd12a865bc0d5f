/*
 * Runs tasks on a ThreadPoolExecutor that is built on the first execute call and built again
 * whenever the previous one has been shut down, always with the sizes given to the constructor.
 */
package com.example.appstore.appstore.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool made on first use, with the sizes ThreadPoolFactory hands in.
 */
public class ThreadPoolProxy {
    private final int corePoolSize;
    private final int maximumPoolSize;
    private final long keepAliveTime;
    private ThreadPoolExecutor executor;

    public ThreadPoolProxy(int corePoolSize, int maximumPoolSize, long keepAliveTime) {
        this.corePoolSize = corePoolSize;
        this.maximumPoolSize = maximumPoolSize;
        this.keepAliveTime = keepAliveTime;
    }

    /**
     * Synchronized so that two threads calling execute at once cannot each build their own
     * executor.
     */
    private synchronized ThreadPoolExecutor getExecutor() {
        if (executor == null || executor.isShutdown()) {
            // With an unbounded queue, tasks beyond corePoolSize busy threads wait in the queue,
            // so the pool never grows toward maximumPoolSize; keepAliveTime is read as
            // milliseconds.
            executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime,
                    TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        }
        return executor;
    }

    public void execute(Runnable task) {
        getExecutor().execute(task);
    }
}
