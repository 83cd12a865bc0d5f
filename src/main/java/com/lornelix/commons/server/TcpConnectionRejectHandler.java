/*
 * Called by a thread pool that refuses a task. A refused connection task is logged with the pool's
 * active thread count and the client's address and port, and its socket is closed so the client is
 * not left waiting. A refused handler task is only logged, so that request gets no response. Any
 * other task type is ignored.
 */
package com.lornelix.commons.server;

import com.lornelix.commons.StringManager;
import com.lornelix.commons.util.NetUtil;

import edu.emory.mathcs.backport.java.util.concurrent.RejectedExecutionHandler;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;

import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tcp连接拒绝动作处理类
 *
 */
public class TcpConnectionRejectHandler implements RejectedExecutionHandler {

    private Log logger = LogFactory.getLog(this.getClass());

    private StringManager sm = StringManager.getManager(this.getClass());

    /**
     * @param r the runnable task requested to be executed
     * @param e the executor attempting to execute this task
     */
    public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
        if (r instanceof TcpClientThread) {
            TcpClientThread client = (TcpClientThread)r;
            Socket socket = client.getSocket();
            // A connection task whose socket was never set has nothing to report or close.
            if (socket != null) {
                Object[] args = {String.valueOf(e.getActiveCount()),
                        socket.getInetAddress().getHostAddress(),
                        String.valueOf(socket.getPort())};
                logger.warn(sm.getString("tcpserver.reject.conection", args));
                NetUtil.closeSocketQuietly(socket, true, true);
            }
        } else if (r instanceof TcpClientThread.HandlerThread) {
            logger.warn(sm.getString("tcpclient.reject.task"));
        }
    }
}
