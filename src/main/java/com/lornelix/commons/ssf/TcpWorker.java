/*
 * Handles one request held in a ServiceContext: the service's dispatcher picks a handler, and its
 * result, if any, is written back on the acceptor's connection through the sender from the
 * service's transport factory. Any Throwable is logged, not rethrown, so the pool thread keeps
 * running.
 */
package com.lornelix.commons.ssf;

import com.lornelix.commons.StringManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * TCP工作线程
 * 
 */
public class TcpWorker implements Runnable {
    protected final StringManager sm = StringManager.get(TcpWorker.class);
    protected final Log logger = LogFactory.getLog(getClass());

    protected ServiceContext context;

    public TcpWorker(ServiceContext context) {
        this.context = context;
    }

    public ServiceContext getServiceContext() {
        return context;
    }

    @Override
    public void run() {
        String serviceName = context.getService().getName();
        TcpConnection connection = context.getAcceptor().getConnection();
        // Built up front so that the success, no-response and error messages share the same
        // arguments.
        Object[] args = new Object[] { serviceName, connection.getRemoteAddress(), "" + connection.getPort() };
        try {
            Object response = context.getService().getDispatcher().dispatch(context).handle(context);
            if (response != null) {
                // 发送响应
                context.getService().getTransportFactory().getSender(context)
                        .send(context, connection.getOutputStream(), response);
                // 成功发送消息
                if (response.getClass().getSimpleName().startsWith("Heartbeat")) {
                    // Replies whose class simple name starts with Heartbeat are logged only when
                    // the service enables heartbeat logging.
                    if (context.getService().isLogHeartbeat() && logger.isDebugEnabled()) {
                        String message = sm.getString("tcpclient.worker.send.heartbeat.ok", args);
                        logger.debug(message);
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        String message = sm.getString("tcpclient.worker.send.ok", args);
                        logger.debug(message);
                    }
                }
            } else {
                // A missing response is expected for async services, so only synchronous ones log
                // it.
                if (!context.getService().isHandleAsync()) {
                    String message = sm.getString("worker.info.no.response", args);
                    logger.info(message);
                }
            }
        } catch (Throwable e) {
            String message = sm.getString("worker.error", args);
            logger.error(message, e);
        } finally {
            // Runs on failure too: the connection is closed after each request unless the service
            // is persistent or handles requests asynchronously.
            if (!context.getService().isPersistent() && !context.getService().isHandleAsync()) {
                connection.close();
            }
        }
    }
}
