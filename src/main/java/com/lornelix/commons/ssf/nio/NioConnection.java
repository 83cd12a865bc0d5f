/*
 * Adapts a Netty 3 Channel to TcpConnection. Addresses and ports are read from the channel's local
 * and remote socket addresses, close and isClosed map to the channel's close call and open state,
 * and the stream getters throw UnsupportedOperationException. Callers must therefore send and
 * receive through the channel rather than through getInputStream or getOutputStream.
 */
package com.lornelix.commons.ssf.nio;

import com.lornelix.commons.ssf.TcpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.jboss.netty.channel.Channel;

/**
 * Netty 通道上的连接。数据经由通道的编解码器收发，不提供流。
 */
public class NioConnection extends TcpConnection {

    private final Channel channel;

    public NioConnection(Channel channel) {
        this.channel = channel;
        touchRead();
    }

    public Channel getChannel() {
        return channel;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        throw new UnsupportedOperationException("NioConnection has no stream");
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        throw new UnsupportedOperationException("NioConnection has no stream");
    }

    @Override
    public int getLocalPort() {
        // The cast assumes an InetSocketAddress; a channel bound to another kind of address would
        // throw ClassCastException here and in the other address getters.
        return ((InetSocketAddress) channel.getLocalAddress()).getPort();
    }

    @Override
    public String getLocalAddress() {
        return ((InetSocketAddress) channel.getLocalAddress()).getAddress().getHostAddress();
    }

    @Override
    public int getPort() {
        return ((InetSocketAddress) channel.getRemoteAddress()).getPort();
    }

    @Override
    public InetAddress getInetAddress() {
        return ((InetSocketAddress) channel.getRemoteAddress()).getAddress();
    }

    @Override
    public int getSoTimeout() {
        // Always 0, because reads arrive through the channel pipeline rather than through a
        // blocking socket read.
        return 0;
    }

    @Override
    public void close() {
        // Netty's close is asynchronous, so isClosed can still return false just after this call
        // returns.
        channel.close();
    }

    @Override
    public boolean isClosed() {
        return !channel.isOpen();
    }
}
