/*
 * Serves one accepted client socket. run reads each request as a header and then a body built by
 * the HandlerFactory, wraps it with a HandlerContext in a HandlerThread, and either runs that
 * inline or hands it to the executor. Without persistent connection one request is read and then
 * the socket is closed. With it, reading repeats until the server thread reports stop, and
 * handlers run concurrently through one shared stream, so responses can go out in completion
 * order. setSocket must be called before run; in persistent mode so must setServerThread and
 * setExecutorService, plus setSocketPool when the pool is used.
 */
package com.lornelix.commons.server;

import com.lornelix.commons.MyException;
import com.lornelix.commons.StringManager;
import com.lornelix.commons.comm.BadPacketHeaderException;
import com.lornelix.commons.comm.HandlerContext;
import com.lornelix.commons.comm.HandlerFactory;
import com.lornelix.commons.comm.IllegalRequestException;
import com.lornelix.commons.comm.Packet;
import com.lornelix.commons.comm.PacketHeader;
import com.lornelix.commons.io.BlockingInputStream;
import com.lornelix.commons.io.BlockingOutputStream;
import com.lornelix.commons.util.NetUtil;

import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TCP协议服务处理类，对于每一个接入的客户端，创建一个该对象实例并把该对象实例放到
 * 对应的线程中执行。每一次执行表示客户端发起一次请求。如果是短连接服务，则该处理结束后
 * 当前该客户端的连接释放。
 *
 * <p>当前类提供了接收请求、信息的处理框架，默认提供了包头过滤，直接过滤掉错误格式的请求，可以过滤掉
 * 部分攻击和无效请求。通过使用{@link #factory}提供的工厂类实现类，创建该服务对应的Packet
 * 实例和Handler实例，对应接收的请求结构化和业务处理。具体的业务逻辑在业务处理实现类中实现。</p>
 *
 */
public class TcpClientThread implements Runnable, Cloneable {

    /**
     * 服务工厂类
     */
    protected HandlerFactory factory;

    /**
     * 服务名称
     */
    protected String serviceName;

    /**
     * 新接入的socket，通过{@link #setSocket}设置
     */
    protected Socket socket;

    /**
     * 是否启用持久连接
     */
    protected boolean persistentConnection = false;

    /**
     * 是否使用socket池负责返回处理结果数据
     */
    protected boolean useSocketPool = false;

    /**
     * socket池，一般为{@link #useSocketPool}为true
     */
    protected SocketPool socketPool;

    /**
     * 对应的{@link TcpServerThread}实例
     */
    protected TcpServerThread serverThread;

    /**
     * 当{@link #persistentConnection}为true时，用于并发执行业务处理的线程池
     */
    protected ExecutorService exec;

    /**
     * 日志记录对象
     */
    protected Log logger = LogFactory.getLog(this.getClass());

    /**
     * 判断服务端线程是否已经退出，通过判断{@link #serverThread}得知
     * @return 如果返回true，表示服务端处理线程已经退出，否则返回false
     */
    protected boolean stopping() {
        // Called only in persistent mode, so serverThread must be set there and is never read
        // otherwise.
        return serverThread.isStop();
    }

    public TcpClientThread() {
    }

    /**
     * 创建一个多线程处理类的实例
     * @param serviceName 服务名称，用来记录日志信息
     * @param factory 服务工厂类实现对象
     */
    public TcpClientThread(String serviceName, HandlerFactory factory) {
        this.serviceName = serviceName;
        this.factory = factory;
    }

    /**
     * Builds a fresh instance carrying only serviceName and factory. The socket, pool, executor,
     * server thread and both flags keep their defaults and must be set on the copy.
     */
    public Object clone() {
        return new TcpClientThread(serviceName, factory);
    }

    public void run() {
        StringManager sm = StringManager.getManager(getClass());
        // Read before the try so that every error message below can name the client address.
        String remoteAddress = socket.getInetAddress().getHostAddress();

        try {
            BlockingInputStream in = null;
            OutputStream out = null;
            // Only persistent mode with the pool enabled writes through SocketPoolOutputStream;
            // every other case writes straight to this socket.
            if (persistentConnection) {
                if (useSocketPool) {
                    out = new SocketPoolOutputStream(socket, socketPool);
                } else {
                    out = new BlockingOutputStream(socket.getOutputStream());
                }
            } else {
                out = new BlockingOutputStream(socket.getOutputStream());
            }

            //处理一个客户连接，可以批量处理
            while (true) {
                String errMessage = null;
                try {
                    in = new BlockingInputStream(socket.getInputStream());
                    //创建请求报文对象
                    PacketHeader header = factory.createHeader();
                    // Blocks until a header arrives. A read timeout on the socket lands in the
                    // empty SocketTimeoutException catch, so in persistent mode the loop just
                    // checks for stop and reads again.
                    header.receive(in);

                    // The factory picks the packet type from the received header, and the body is
                    // then read from the same stream.
                    Packet packet = factory.createPacket(header);
                    packet.setHeader(header);
                    packet.receiveBody(in);

                    HandlerContext context = new HandlerContext();
                    context.setClientAddress(socket.getInetAddress());
                    context.setClientPort(socket.getPort());
                    context.setLocalAddress(socket.getLocalAddress());
                    context.setLocalPort(socket.getLocalPort());
                    context.setServiceName(serviceName);

                    HandlerThread handlerThread = new HandlerThread(factory,
                                    context, packet, out);

                    // In persistent mode the next request is read while this one may still be
                    // handled. Otherwise the handler runs on this thread and its response is sent
                    // before the loop decides whether to continue.
                    if (persistentConnection) {
                        exec.execute(handlerThread);
                    } else {
                        handlerThread.run();
                    }
                } catch (BadPacketHeaderException ex1) {
                    // A malformed header, an illegal request or an expected application error is
                    // only logged, and in persistent mode the connection stays open. Other
                    // IOExceptions leave the loop through the outer catch and close it.
                    errMessage = sm.getString("tcpclient.err.bad.request",
                                    serviceName, remoteAddress,
                                    ex1.getMessage());
                } catch (IllegalRequestException ex1) {
                    errMessage = sm.getString("tcpclient.err.illegal.request",
                                    serviceName, remoteAddress,
                                    ex1.getMessage());
                } catch (MyException ex1) {
                    errMessage = sm.getString("tcpclient.err.expected",
                                    serviceName, remoteAddress,
                                    ex1.getMessage());
                } catch (SocketTimeoutException ex1) {
                }

                if (errMessage != null) {
                    logger.error(errMessage);
                }

                // Checked after each request, so a short connection handles one request and a
                // persistent one keeps going until the server thread stops.
                if (!persistentConnection) {
                    break;
                }
                if (stopping()) {
                    break;
                }
            }
        } catch (IOException ex) {
            logger.error(sm.getString("tcpclient.err.io", serviceName,
                            remoteAddress, ex.getMessage()));
        } catch (Exception ex1) {
            logger.error(sm.getString("tcpclient.err.unexpected",
                            serviceName, remoteAddress), ex1);
        } catch (Throwable ex2) {
            logger.fatal(sm.getString("tcpclient.err.fatal",
                            serviceName, remoteAddress), ex2);
        } finally {
            // Failures while building the debug message are swallowed so they cannot prevent the
            // socket from being closed.
            try {
                if (logger.isDebugEnabled()) {
                    Object[] debugArgs = {socket.getInetAddress()
                            .getHostAddress(),
                            String.valueOf(socket.getPort())};
                    logger.debug(sm.getString("tcpclient.info.close",
                                    debugArgs));
                }
            } catch (Exception ex) {
            }
            NetUtil.closeSocketQuietly(socket);
        }
    }

    public void setExecutorService(ExecutorService exec) {
        this.exec = exec;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public void setSocketPool(SocketPool socketPool) {
        this.socketPool = socketPool;
    }

    public void setServerThread(TcpServerThread serverThread) {
        this.serverThread = serverThread;
    }

    public void setPersistentConnection(boolean persistentConnection) {
        this.persistentConnection = persistentConnection;
    }

    public void setUseSocketPool(boolean useSocketPool) {
        this.useSocketPool = useSocketPool;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Runs the business handler for one received packet and writes its response to the given
     * stream. Every exception, including the case of a null response, is logged and not rethrown,
     * so an executor thread is not lost to a handler error.
     */
    public static class HandlerThread implements Runnable {

        private Log logger = LogFactory.getLog(TcpClientThread.class);

        private StringManager sm =
                        StringManager.getManager(TcpClientThread.class);

        private HandlerFactory factory;

        private HandlerContext context;

        private Packet request;

        private OutputStream out;

        private String serviceName;

        private String remoteAddress;

        public HandlerThread(HandlerFactory factory, HandlerContext context,
                Packet request, OutputStream out) {
            this.factory = factory;
            this.context = context;
            this.request = request;
            this.out = out;

            // Requires the context's client address to be set, as run in TcpClientThread does
            // before constructing this.
            this.serviceName = context.getServiceName();
            this.remoteAddress = context.getClientAddress().getHostAddress();
        }

        public void run() {
            String errMessage = null;
            try {
                // A new handler is created from the factory for each request. A null response
                // sends nothing to the client and is logged instead.
                Packet response = factory.createHandler(request).handle(request, context);
                if (response != null) {
                    response.send(out);
                } else {
                    errMessage = sm.getString("tcpclient.err.empty.response",
                                    serviceName, remoteAddress);
                }
            } catch (IllegalRequestException ex1) {
                errMessage = sm.getString("tcpclient.err.illegal.request",
                                serviceName, remoteAddress, ex1.getMessage());
            } catch (MyException ex1) {
                errMessage =
                        sm.getString("tcpclient.err.expected", serviceName,
                                        remoteAddress, ex1.getMessage());
            } catch (Exception ex2) {
                errMessage =
                        sm.getString("tcpclient.err.expected", serviceName,
                                        remoteAddress, ex2.getMessage());
            } finally {
                if (errMessage != null) {
                    logger.error(errMessage);
                }
            }
        }
    }
}
