/*
 * Routes tasks refused by a backport ThreadPoolExecutor to a typed handler by runtime type,
 * TcpAcceptor or TcpWorker. The entry point is final, so subclasses supply only the two typed
 * methods; any other Runnable is dropped without a log.
 */
package com.lornelix.commons.ssf;

import com.lornelix.commons.StringManager;

import edu.emory.mathcs.backport.java.util.concurrent.RejectedExecutionHandler;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class TcpServiceRejectHandler implements
        RejectedExecutionHandler {
    protected final Log logger = LogFactory.getLog(getClass());
    protected StringManager sm = StringManager.getManager(getClass());

    @Override
    public final void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        if (r instanceof TcpAcceptor) {
            TcpAcceptor acceptor = (TcpAcceptor) r;
            rejectedExecution(acceptor, executor);
        } else if (r instanceof TcpWorker) {
            TcpWorker worker = (TcpWorker) r;
            rejectedExecution(worker, executor);
        }
    }

    protected abstract void rejectedExecution(TcpAcceptor acceptor,
            ThreadPoolExecutor executor);

    protected abstract void rejectedExecution(TcpWorker worker,
            ThreadPoolExecutor executor);
    
    /**
     * 默认拒绝执行策略
     *
     */
    public static class DefaultRejectHandler extends TcpServiceRejectHandler {
        @Override
        protected void rejectedExecution(TcpAcceptor acceptor,
                ThreadPoolExecutor executor) {
            // An acceptor without a connection is dropped silently; otherwise the pool's active
            // thread count and the peer address and port go into the warning.
            TcpConnection connection = acceptor.getConnection();
            if (connection != null) {
                Object[] args = new Object[] {
                        String.valueOf(executor.getActiveCount()),
                        connection.getRemoteAddress(),
                        String.valueOf(connection.getPort()) };
                logger.warn(sm.getString("tcpserver.reject.conection", args));
                // 拒绝工作线程执行时关闭连接
                connection.close();
            }
        }

        @Override
        protected void rejectedExecution(TcpWorker worker,
                ThreadPoolExecutor executor) {
            // 拒绝执行的消息
            logger.warn(sm.getString("tcpclient.reject.task"));
            
            ServiceContext context = worker.getServiceContext();
            // The connection is closed only for non-persistent services; a persistent connection
            // stays open and just loses this task.
            if (!context.getService().isPersistent()) {
                context.getAcceptor().getConnection().close();
            }
        }
    }
}
