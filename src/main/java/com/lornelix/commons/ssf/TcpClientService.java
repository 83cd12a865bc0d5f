/*
 * Keeps a configured number of TCP client connections open to one host and port, with send and
 * receive workers for each connection on a shared pool. start() runs this object on a named daemon
 * thread. Its run() calls init(), which builds or empties the connection group and creates the
 * pool, and then loops. While the group holds fewer than connectionNum connections the loop opens
 * another; otherwise it sleeps a second and checks the running flag again. A connection's close()
 * removes it from the group, so the loop replaces it; stop() only clears the volatile flag, and
 * the loop's finally block shuts the pool down.
 */
package com.lornelix.commons.ssf;

import com.lornelix.commons.StringManager;
import com.lornelix.commons.util.TcpUtil;

import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.LinkedBlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * TcpClient 启动类
 * 
 */
public class TcpClientService implements Runnable, Lifecycle {
    // 序号
    protected static final AtomicInteger seq = new AtomicInteger(1);
    // 线程名称
    protected final String threadName = "TcpClient-" + seq.getAndIncrement();
    protected final StringManager sm = StringManager.get(getClass());
    protected final Log logger = LogFactory.getLog(getClass());

    // 名称
    protected String name = "TcpClient";
    // 是否已启动
    protected volatile boolean running = false;
    // 服务地址
    protected String host = "127.0.0.1";
    // 服务端口
    protected int port = 9500;
    // 连接超时
    protected int connectTimeout = 10000;
    // 接收超时
    protected int receiveTimeout = 30000;
    // 并发连接数
    protected int connectionNum = 1;
    // 服务上下文工厂
    protected ServiceContextFactory serviceContextFactory = new DefaultServiceContextFactory();
    // 传输工厂
    protected TransportFactory transportFactory;
    // 发送队列
    protected MessageQueue sendQueue;
    // 接收队列
    protected MessageQueue recvQueue;
    // 消息转换器
    protected MessageConverter messageConverter;

    // 连接组
    protected TcpConnectionGroup connectionGroup;
    // 连接服务工作线程池
    protected ExecutorService workerExecutor;
    // 守护线程
    protected Thread daemon;

    /**
     * On the thread from start() the flag is already set; setting it again here lets run() also be
     * called directly.
     */
    @Override
    public void run() {
        running = true;
        try {
            // If init() fails, the flag is cleared so that isRunning() reports false and a later
            // start() can try again.
            init();
        } catch (Exception e) {
            running = false;
            logger.error("Init error!!!", e);
            return;
        }

        try {
            // 守护
            while (running) {
                // 建立连接
                if (connectionGroup.size() < connectionNum) {
                    try {
                        // One connection is opened per pass, and the continue below skips the
                        // sleep, so with connectionNum 3 and an empty group three connects happen
                        // back to back, each given connectTimeout (10000 ms by default).
                        Socket socket = TcpUtil.connect(host, port, connectTimeout);
                        // A read with no data for receiveTimeout ms (30000 by default) throws
                        // SocketTimeoutException instead of blocking forever.
                        socket.setSoTimeout(receiveTimeout);
                        TcpConnection tcpConnection = new TcpConnection(socket);
                        connectionGroup.add(tcpConnection);
                        TcpClientSendWorker newSendWorker = new TcpClientSendWorker(this, tcpConnection);
                        TcpClientRecvWorker newRecvWorker = new TcpClientRecvWorker(this, tcpConnection);
                        // Both workers are built, but only those whose queue is set are submitted;
                        // init() requires at least one queue.
                        if (sendQueue != null) {
                            workerExecutor.submit(newSendWorker);
                        }
                        if (recvQueue != null) {
                            workerExecutor.submit(newRecvWorker);
                        }
                    } catch (Exception e) {
                        // The continue still follows a failed connect, so the next attempt comes
                        // without the one-second pause.
                        logger.error("TcpConnection init failed!!!", e);
                    }
                    continue;
                } else {
                    try {
                        // With a full group the loop rechecks once a second, so stop() takes
                        // effect within about a second when no connect is in progress.
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        // 退出
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("TcpClientDaemon error!!!", e);
        } finally {
            running = false;
            if (this.workerExecutor != null) {
                try {
                    // Queued and running workers get up to 60 seconds to finish, then shutdownNow
                    // interrupts the rest; the field is nulled and the next init() makes a new
                    // pool.
                    workerExecutor.shutdown();
                    workerExecutor.awaitTermination(60, TimeUnit.SECONDS);
                } catch (Exception e) {
                    logger.error("Shutdown workerExecutor error!!!", e);
                } finally {
                    workerExecutor.shutdownNow();
                    workerExecutor = null;
                }
            }
        }
    }

    @Override
    public void addLifecycleListener(LifecycleListener listener) {
    }

    @Override
    public LifecycleListener[] findLifecycleListeners() {
        // No listeners are kept: registering does nothing and this always returns an empty array.
        return new LifecycleListener[0];
    }

    @Override
    public void removeLifecycleListener(LifecycleListener listener) {
    }

    @Override
    public void destroy() throws LifecycleException {
        // Like stop(), this only clears the flag and waits for nothing.
        stop();
    }

    /**
     * Pool core size is connectionNum * 2, one send and one receive worker per connection (6
     * threads for connectionNum 3), with a maximum of 32. With an unbounded queue the pool grows
     * no threads past the core size, and CallerRunsPolicy runs a refused task on the submitting
     * thread.
     */
    @Override
    public void init() throws LifecycleException {
        if (this.sendQueue == null && this.recvQueue == null) {
            throw new IllegalStateException("sendQueue and recvQueue is null");
        }
        // A group already present is reused, emptied of an earlier run's connections: their
        // workers have ended, and one closed through its stream stays in the group, which would
        // keep the new run from connecting.
        if (this.connectionGroup == null) {
            this.connectionGroup = new TcpConnectionGroup();
        } else {
            this.connectionGroup.clear();
        }
        // 创建默认工作线程池
        this.workerExecutor = new ThreadPoolExecutor(connectionNum * 2, 32, 10, TimeUnit.MINUTES,
                new LinkedBlockingQueue(), new TcpServiceThreadFactory(threadName + "-worker-"),
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    @Override
    public void start() throws LifecycleException {
        if (!isRunning()) {
            // A thread still winding down after stop() is waited for, so its cleanup cannot shut
            // down the pool or clear the running flag of the new one. running is set before the
            // new thread starts, so a second start() meanwhile neither waits for it nor adds one.
            if (daemon != null) {
                try {
                    daemon.join();
                } catch (InterruptedException e) {
                    throw new LifecycleException(e);
                }
            }
            running = true;
            daemon = new Thread(this);
            daemon.setName(threadName);
            // The daemon thread does not keep the JVM alive; its name comes from the static seq
            // counter, so instances get TcpClient-1, TcpClient-2 and so on.
            daemon.setDaemon(true);
            daemon.start();
        }
    }

    @Override
    public void stop() throws LifecycleException {
        // The loop sees the cleared flag at its next check; stop() neither closes connections nor
        // waits for the thread.
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReceiveTimeout() {
        return receiveTimeout;
    }

    public void setReceiveTimeout(int receiveTimeout) {
        this.receiveTimeout = receiveTimeout;
    }

    public int getConnectionNum() {
        return connectionNum;
    }

    public void setConnectionNum(int connectionNum) {
        // The loop reads this on every pass, but init() uses it only once to size the pool, so a
        // change while running moves the connection target without resizing the pool.
        this.connectionNum = connectionNum;
    }

    public ServiceContextFactory getServiceContextFactory() {
        return serviceContextFactory;
    }

    public void setServiceContextFactory(ServiceContextFactory serviceContextFactory) {
        this.serviceContextFactory = serviceContextFactory;
    }

    public TransportFactory getTransportFactory() {
        return transportFactory;
    }

    public void setTransportFactory(TransportFactory transportFactory) {
        this.transportFactory = transportFactory;
    }

    public MessageQueue getSendQueue() {
        return sendQueue;
    }

    public void setSendQueue(MessageQueue sendQueue) {
        this.sendQueue = sendQueue;
    }

    public MessageQueue getRecvQueue() {
        return recvQueue;
    }

    public void setRecvQueue(MessageQueue recvQueue) {
        this.recvQueue = recvQueue;
    }

    public MessageConverter getMessageConverter() {
        return messageConverter;
    }

    public void setMessageConverter(MessageConverter messageConverter) {
        this.messageConverter = messageConverter;
    }

    /**
     * Setting false acts like stop(); setting true starts no thread.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }
}
