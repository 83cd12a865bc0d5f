/*
 * Response stream for one connection. It writes to its own socket first. If that socket is closed,
 * shut for output or throws, it writes the same bytes to the next usable socket in the pool from
 * the same client address. Only when no socket accepts the data does write throw.
 */
package com.lornelix.commons.server;

import com.lornelix.commons.io.BlockingOutputStream;

import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;

/**
 * 基于socket池的输出流包装类
 *
 */
public class SocketPoolOutputStream extends BlockingOutputStream {

    private Socket socket;
    private SocketPool socketPool;

    /**
     * 创建一个基于socket池的输出流，优先写入指定的socket，失败时改用池中其他socket
     */
    public SocketPoolOutputStream(Socket socket, SocketPool socketPool) {
        // No stream is fixed at construction; write sets the inherited out field to whichever
        // socket stream it uses.
        super(null);
        this.socket = socket;
        this.socketPool = socketPool;
    }

    /**
     * Synchronized so that handler threads sharing this stream do not interleave their bytes.
     * Example: the own socket A is closed and the pool holds A, B, C. A is skipped by identity, B
     * takes the bytes, the loop stops, and out is left pointing at B.
     */
    public synchronized void write(byte[] b, int off, int len)
                    throws IOException {
        boolean success = false;
        try {
            if (!socket.isClosed() && !socket.isOutputShutdown()) {
                out = socket.getOutputStream();
                out.write(b, off, len);
                out.flush();
                success = true;
            }
        } catch (IOException ex1) {
        }
        if (success) {
            return;
        }

        Socket s = null;
        Iterator iter = socketPool.iterator();
        while (iter.hasNext()) {
            s = (Socket)iter.next();
            if (s == socket) {
                continue;
            } else {
                try {
                    if (!s.isClosed() && !s.isOutputShutdown()) {
                        out = s.getOutputStream();
                        out.write(b, off, len);
                        out.flush();
                        success = true;
                    }
                } catch (IOException ex1) {
                }
            }
            if (success) {
                break;
            }
        }
        if (!success) {
            throw new IOException("write data failed");
        }
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte)b });
    }
}
