/*
 * Builds daemon threads named by a fixed prefix plus a counter that starts at 1, so the prefix
 * "io-" gives "io-1", then "io-2", and so on.
 */
package com.lornelix.commons.ssf.nio;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * NioService 线程工厂，线程名为前缀加序号，守护线程
 */
public class NioServiceThreadFactory implements ThreadFactory {

    /**
     * getAndIncrement makes each number unique even when threads are created from several threads
     * at once.
     */
    private final AtomicInteger seq = new AtomicInteger(1);

    private final String namePrefix;

    public NioServiceThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, namePrefix + seq.getAndIncrement());
        // Daemon threads do not keep the JVM running once the other threads have ended.
        t.setDaemon(true);
        return t;
    }
}
