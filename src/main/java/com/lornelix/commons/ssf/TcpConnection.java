/*
 * Wraps one socket, tracking when it was last read and which group holds it. close() is
 * synchronized and does nothing on an already closed socket; otherwise it closes the socket
 * quietly and drops the connection from its group, which is how group sizes fall when a connection
 * ends.
 */
package com.lornelix.commons.ssf;

import com.lornelix.commons.StringManager;
import com.lornelix.commons.io.BlockingInputStream;
import com.lornelix.commons.io.BlockingOutputStream;
import com.lornelix.commons.util.NetUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Tcp 连接
 * 
 */
public class TcpConnection {
    // 连接组
    protected TcpConnectionGroup group;
    // 消息
    protected final StringManager sm = StringManager.get(TcpConnection.class);
    // 日志
    protected final Log logger = LogFactory.getLog(getClass());
    // Socket
    protected final Socket socket;
    // 最近读时间
    protected volatile long lastReadTime;
    
    public TcpConnection() {
        this.socket = null;
    }
    
    /**
     * lastReadTime starts at construction, so a connection that has read nothing measures its idle
     * time from its creation.
     */
    public TcpConnection(Socket socket) {
        if (socket == null) {
            throw new IllegalArgumentException("Socket is null");
        }
        this.socket = socket;
        this.lastReadTime = System.currentTimeMillis();
    }

    /**
     * Each call returns a new BlockingInputStream around the socket stream rather than reusing
     * one.
     */
    public InputStream getInputStream() throws IOException {
        return new BlockingInputStream(socket.getInputStream());
    }

    public OutputStream getOutputStream() throws IOException {
        return new BlockingOutputStream(socket.getOutputStream());
    }
    
    public int getLocalPort() {
        return socket.getLocalPort();
    }
    
    public String getLocalAddress() {
        return socket.getLocalAddress().getHostAddress();
    }
    
    public int getPort() {
        return socket.getPort();
    }

    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }
    
    public String getRemoteAddress() {
        return getInetAddress().getHostAddress();
    }

    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }
   
    public void close() {
        close(true);
    }
    
    /**
     * Because of the isClosed check, a second close neither logs nor touches the group again;
     * printLog false skips only the debug message.
     */
    synchronized void close(boolean printLog) {
        if (socket.isClosed()) {
            return;
        }
        if (printLog && logger.isDebugEnabled()) {
            Object[] args = new Object[] {
                    socket.getInetAddress().getHostAddress(),
                    String.valueOf(socket.getPort()) };
            logger.debug(sm.getString("tcpclient.info.close", args));
        }
        NetUtil.closeSocketQuietly(socket);
        // Removal lowers the group size, which is what lets TcpClientService's loop open a
        // replacement.
        if (group != null) {
            group.remove(this);
        }
    }
    
    public boolean isClosed() {
        return socket.isClosed();
    }

    public TcpConnectionGroup getGroup() {
        return group;
    }

    public void setGroup(TcpConnectionGroup group) {
        this.group = group;
    }

    public void touchRead() {
        this.lastReadTime = System.currentTimeMillis();
    }
    
    /**
     * Milliseconds since the last touchRead() or construction; e.g. touched at 1000 and asked at
     * 4500 gives 3500.
     */
    public long getReadIdleTime() {
        return System.currentTimeMillis() - lastReadTime;
    }
}
