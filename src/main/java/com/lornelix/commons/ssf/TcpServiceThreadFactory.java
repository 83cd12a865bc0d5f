/*
 * Implements the ThreadFactory interface from backport-util-concurrent rather than the
 * java.util.concurrent one.
 */
package com.lornelix.commons.ssf;

import edu.emory.mathcs.backport.java.util.concurrent.ThreadFactory;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

/**
 * 服务线程工厂，线程名为前缀加序号，守护线程
 */
public class TcpServiceThreadFactory implements ThreadFactory {

    /**
     * Starts at 1, and getAndIncrement is atomic, so concurrent calls never get the same number:
     * prefix "tcp-" gives tcp-1, then tcp-2.
     */
    private final AtomicInteger seq = new AtomicInteger(1);

    private final String namePrefix;

    public TcpServiceThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, namePrefix + seq.getAndIncrement());
        t.setDaemon(true);
        return t;
    }
}
