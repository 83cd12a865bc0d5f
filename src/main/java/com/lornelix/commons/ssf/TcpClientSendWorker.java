/*
 * Drains the daemon's send queue onto one connection's output stream until the daemon stops or the
 * connection closes. Each queued Message is turned into a wire object, either its body or the
 * converter's result, and written by a Sender obtained for that message's own context. Unlike the
 * receive side, any exception during a send closes the connection and ends the loop. The stream
 * and the connection are also closed on normal exit.
 */
package com.lornelix.commons.ssf;

import com.lornelix.commons.StringManager;
import com.lornelix.commons.util.IOUtil;

import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TcpClientSendWorker implements Runnable {
    protected final StringManager sm = StringManager.get(getClass());
    protected final Log logger = LogFactory.getLog(getClass());
    private TcpClientService daemon;
    private TcpConnection conn;

    public TcpClientSendWorker(TcpClientService daemon, TcpConnection conn) {
        this.daemon = daemon;
        this.conn = conn;
    }

    public void run() {
        OutputStream os = null;
        try {
            os = conn.getOutputStream();
        } catch (Exception e) {
            conn.close();
            return;
        }
        try {
            final TransportFactory transportFactory = daemon.getTransportFactory();
            final MessageQueue sendQueue = daemon.getSendQueue();
            final MessageConverter messageConverter = daemon.getMessageConverter();
            final String serviceName = this.daemon.getName();
            final String remoteAddress = this.conn.getRemoteAddress();
            final int port = this.conn.getPort();

            Message inMessage;
            Object outMessage;

            while (this.daemon.isRunning() && !this.conn.isClosed()) {
                try {
                    // An empty poll returns null and simply loops, so the running and closed
                    // checks are repeated between waits.
                    inMessage = sendQueue.receive(1000);
                    if (inMessage == null) {
                        continue;
                    }
                    if (messageConverter == null) {
                        outMessage = inMessage.getBody();
                    } else {
                        outMessage = messageConverter.fromMessage(inMessage.getContext(), inMessage);
                    }
                    // A null from the body or from the converter skips the message without writing
                    // anything.
                    if (outMessage == null) {
                        continue;
                    }
                    ServiceContext context = inMessage.getContext();
                    // The sender is looked up per message from the context carried by the Message,
                    // which may come from the receive side or from whoever queued it.
                    Sender sender = transportFactory.getSender(context);
                    sender.send(context, os, outMessage);
                } catch (Exception e) {
                    String[] params = {serviceName, remoteAddress, "" + port, e.getMessage()};
                    logger.error(sm.getString("tcpclient.worker.send.error", params));

                    // Any failure, including one from the converter, drops the connection, and the
                    // message being sent is not put back on the queue.
                    conn.close();
                    break;
                }
            }
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        } finally {
            IOUtil.closeQuietly(os);
            conn.close();
        }
    }
}
