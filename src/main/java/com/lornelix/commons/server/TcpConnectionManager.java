package com.lornelix.commons.server;

import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantLock;

import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Groups accepted sockets by client IP address, with one SocketPool per address.
 */
public class TcpConnectionManager {
    private final ReentrantLock mainLock = new ReentrantLock();

    private Map tcpConnectionPool = new HashMap();

    /**
     * Looking up or creating the pool and adding the socket happen under one lock. Two sockets
     * from the same address arriving together therefore land in the same pool. Returns the pool
     * the socket joined.
     */
    public SocketPool addSocket(Socket s) {
        if (s == null) {
            throw new IllegalArgumentException("the socket can not be null");
        }
        String ip = s.getInetAddress().getHostAddress();
        SocketPool sp;
        mainLock.lock();
        try {
            sp = (SocketPool)tcpConnectionPool.get(ip);
            if (sp == null) {
                sp = new SocketPool();
                tcpConnectionPool.put(ip, sp);
            }
            sp.add(s);
        } finally {
            mainLock.unlock();
        }
        return sp;
    }

    /**
     * Drops pools with no sockets left, so the map does not keep an entry for every address ever
     * seen. It holds the same lock as addSocket, so a pool just receiving a socket is not dropped.
     */
    public void clearEmptySocketPool() {
        mainLock.lock();
        try {
            Iterator iter = tcpConnectionPool.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                SocketPool sp = (SocketPool)entry.getValue();
                if (sp.size() == 0) {
                    iter.remove();
                }
            }
        } finally {
            mainLock.unlock();
        }
    }
}
