/*
 * Handles one read on an accepted connection. Each run builds a ServiceContext, lets the
 * transport's Receiver read one message, and then uses two flags to decide whether to close the
 * connection and whether to hand itself back to the acceptor executor for the next read. Any
 * message that was read is then passed to a TcpWorker, either run in place or on the worker
 * executor. Because resubmission happens in the finally block before the worker starts, the next
 * read on a persistent connection can run alongside the processing of the current message.
 */
package com.lornelix.commons.ssf;

import com.lornelix.commons.StringManager;

import java.io.EOFException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>默认的socket面向连接有状态服务Acceptor实现。Acceptor负责管理单个连接的所有行为。
 * Acceptor将获取的数据包交给Worker来处理。</p>
 */
public class TcpAcceptor implements Runnable {
    protected TcpConnection connection;
    protected TcpService service;
    protected final StringManager sm = StringManager.get(TcpAcceptor.class);
    protected final Log logger = LogFactory.getLog(getClass());

    public TcpConnection getConnection() {
        return connection;
    }

    public void setConnection(TcpConnection connection) {
        this.connection = connection;
    }

    public TcpService getService() {
        return service;
    }

    public void setService(TcpService service) {
        this.service = service;
    }

    public void run() {
        // A stopped service closes the connection without reading, and the acceptor is not
        // resubmitted, so the connection's loop ends here.
        if (!service.isRunning()) {
            connection.close();
            return;
        }

        String peerHost = connection.getRemoteAddress();
        String peerPort = String.valueOf(connection.getPort());
        String serviceName = service.getName();
        boolean persistent = service.isPersistent();
        ServiceContext context = null;

        // close: 结束后关闭连接；error: 结束后不再继续接收
        boolean close = true;
        boolean error = true;
        try {
            InputStream is = connection.getInputStream();
            context = service.getServiceContextFactory().getServiceContext(this);
            context.setClientAddress(connection.getRemoteAddress());
            context.setClientPort(connection.getPort());
            context.setLocalAddress(connection.getLocalAddress());
            context.setLocalPort(connection.getLocalPort());
            context.setServiceName(serviceName);
            context.setService(service);

            // The acceptor is stored in the context as well as the service, so code holding only
            // the context can reach this connection's acceptor.
            context.setAcceptor(this);
            if (!persistent && logger.isDebugEnabled()) {
                String[] params = {serviceName, peerHost, peerPort};
                logger.debug(sm.getString("acceptor.receive.begin", params));
            } else if (persistent && logger.isTraceEnabled()) {
                String[] params = {serviceName, peerHost, peerPort};
                logger.trace(sm.getString("acceptor.receive.begin", params));
            }
            Receiver receiver = service.getTransportFactory().getReceiver(context);
            Object message = receiver.receive(context, is);
            this.connection.touchRead();

            if (message != null) {
                context.setMessage(message);
                String[] params = {serviceName, peerHost, peerPort};
                // Any message whose class simple name starts with Heartbeat is logged only when
                // the service asks for heartbeat logging, so keep-alive traffic stays out of the
                // debug log.
                if (message.getClass().getSimpleName().startsWith("Heartbeat")) {
                    if (service.isLogHeartbeat() && logger.isDebugEnabled()) {
                        logger.debug(sm.getString("acceptor.receive.heartbeat.ok", params));
                    }
                } else if (logger.isDebugEnabled()) {
                    logger.debug(sm.getString("acceptor.receive.ok", params));
                }
            }

            close = false;
            // After a good read, the connection stays open either way, but only a persistent
            // service schedules another read; a non-persistent connection is left open with no
            // further reads queued.
            error = !persistent;
        } catch (SocketTimeoutException e) {
            // A timeout is normal idle time on a persistent connection: it stays open and is read
            // again. On a non-persistent one, close stays true, so the connection is closed with
            // no retry.
            if (persistent) {
                close = false;
                error = false;
            } else {
                String[] params = {serviceName, peerHost, peerPort};
                logger.warn(sm.getString("acceptor.receive.timeout", params));
                error = true;
            }
        } catch (SocketException e) { // 网络异常
            String[] params = {serviceName, peerHost, peerPort, e.getMessage()};
            logger.warn(sm.getString("acceptor.receive.error", params));
        } catch (EOFException e) { // IO 提前结束
            String[] params = {serviceName, peerHost, peerPort, e.getMessage()};
            logger.warn(sm.getString("acceptor.receive.error", params));
        } catch (ReceiveException e) {
            // A receiver-level failure keeps a persistent connection open and reads again, while a
            // non-persistent one is closed. touchRead still records the activity because bytes did
            // arrive.
            close = !persistent;
            error = !persistent;
            connection.touchRead();
            String[] params = {serviceName, peerHost, peerPort, e.getMessage()};
            logger.warn(sm.getString("acceptor.receive.error", params));
        } catch (Throwable e) {
            // 发生未知异常
            String[] params = {serviceName, peerHost, peerPort, e.getMessage()};
            if (logger.isDebugEnabled()) {
                logger.error(sm.getString("acceptor.receive.error", params), e);
            } else {
                logger.error(sm.getString("acceptor.receive.error", params));
            }
        } finally {
            if (close) {
                connection.close();
            }
            if (!error) {
                // Resubmitting this same object means later reads reuse its connection and service
                // fields, so they must not be changed between runs.
                service.getAcceptorExecutor().execute(this);
            }
        }

        // The context is null when getting the stream or the context failed, and the message is
        // null when the read failed or returned nothing; in either case there is no work to
        // dispatch.
        if (context != null && context.getMessage() != null) {
            TcpWorker worker = new TcpWorker(context);
            if (service.isWorkInSameThread()) {
                worker.run();
            } else {
                service.getWorkerExecutor().execute(worker);
            }
        }
    }
}
