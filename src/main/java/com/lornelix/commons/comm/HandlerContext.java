/*
 * Mutable bean holding the addresses and ports of both ends of one request's connection and the
 * name of the service it reached, set through setters before a handler reads them.
 */
package com.lornelix.commons.comm;

import java.net.InetAddress;

/**
 * 一次请求的处理上下文
 */
public class HandlerContext {

    private InetAddress clientAddress;

    /**
     * Stays 0 until it is set, like localPort below.
     */
    private int clientPort;

    private InetAddress localAddress;

    private int localPort;

    /**
     * Null until it is set; nothing here checks it against the service the handler belongs to.
     */
    private String serviceName;

    public InetAddress getClientAddress() {
        return clientAddress;
    }

    public void setClientAddress(InetAddress clientAddress) {
        this.clientAddress = clientAddress;
    }

    public int getClientPort() {
        return clientPort;
    }

    public void setClientPort(int clientPort) {
        this.clientPort = clientPort;
    }

    public InetAddress getLocalAddress() {
        return localAddress;
    }

    public void setLocalAddress(InetAddress localAddress) {
        this.localAddress = localAddress;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
