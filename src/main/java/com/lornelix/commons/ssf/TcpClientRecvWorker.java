/*
 * Reads messages from one client connection in a loop and puts each onto the daemon's receive
 * queue. Every message gets a new ServiceContext holding the connection endpoints, with the
 * connection and this worker stored as class-name attributes. The message is then wrapped in a
 * Message, either directly or by the configured converter. Receive errors and socket timeouts are
 * logged and the loop goes on, while any other failure closes the connection. The finally block
 * always closes the stream and the connection, even when the daemon simply stops.
 */
package com.lornelix.commons.ssf;

import com.lornelix.commons.StringManager;
import com.lornelix.commons.util.IOUtil;

import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TcpClientRecvWorker implements Runnable {
    protected final StringManager sm = StringManager.get(getClass());
    protected final Log logger = LogFactory.getLog(getClass());
    private TcpClientService daemon;
    private TcpConnection conn;

    public TcpClientRecvWorker(TcpClientService daemon, TcpConnection conn) {
        this.daemon = daemon;
        this.conn = conn;
    }

    public void run() {
        // If the stream cannot be opened, the connection is closed at once and none of the loop
        // setup runs.
        InputStream is = null;
        try {
            is = conn.getInputStream();
        } catch (Exception e) {
            conn.close();
            return;
        }
        try {
            final ServiceContextFactory serviceContextFactory = daemon.getServiceContextFactory();
            final TransportFactory transportFactory = daemon.getTransportFactory();
            final MessageQueue recvQueue = daemon.getRecvQueue();
            final MessageConverter messageConverter = daemon.getMessageConverter();
            final String serviceName = this.daemon.getName();
            final String remoteAddress = this.conn.getRemoteAddress();
            final int port = this.conn.getPort();

            ServiceContext context;
            Message outMessage;
            Object inMessage;

            while (this.daemon.isRunning() && !this.conn.isClosed()) {
                try {
                    context = serviceContextFactory.getServiceContext(this);
                    // StringMessageReceiver reads the timeout from this attribute when the context
                    // has no service, so it must be set before the receiver is called; it is found
                    // under the connection's runtime class name.
                    context.setAttribute(conn);
                    context.setLocalAddress(this.conn.getLocalAddress());
                    context.setLocalPort(this.conn.getLocalPort());
                    context.setClientAddress(remoteAddress);
                    context.setClientPort(port);
                    context.setAttribute(this);
                    context.setServiceName(serviceName);

                    Receiver receiver = transportFactory.getReceiver(context);
                    inMessage = receiver.receive(context, is);
                    if (inMessage == null) {
                        // A null read is skipped, and the next pass builds a fresh context, so no
                        // context is reused between messages.
                        continue;
                    } else {
                        context.setMessage(inMessage);
                    }

                    if (messageConverter == null) {
                        // Without a converter the Message takes the context id as its ID and
                        // carries the raw object as body, so the consumer can reach the context
                        // through the Message.
                        outMessage = new Message();
                        outMessage.setID(context.getId());
                        outMessage.setContext(context);
                        outMessage.setBody(inMessage);
                    } else {
                        outMessage = messageConverter.toMessage(context, inMessage);
                    }

                    // A converter may return null to drop a message, in which case nothing is
                    // queued.
                    if (outMessage != null) {
                        recvQueue.send(outMessage);
                    }
                } catch (Exception e) {
                    String[] params = {serviceName, remoteAddress, "" + port, e.getMessage()};
                    logger.error(sm.getString("tcpclient.worker.receive.error", params));
                    // Only these two exceptions keep the loop going; the while condition is
                    // checked again, so a stopped daemon or a closed connection still ends it.
                    if (e instanceof ReceiveException || e instanceof SocketTimeoutException) {
                        continue;
                    } else {
                        conn.close();
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        } finally {
            IOUtil.closeQuietly(is);
            conn.close();
        }
    }
}
