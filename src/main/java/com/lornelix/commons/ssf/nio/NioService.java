/*
 * Runs a TCP service on Netty 3 NIO in place of the socket-based path of TcpService, whose accept,
 * init and server-socket hooks are overridden here to only log. run builds an SSL context when SSL
 * is configured. It then creates a server bootstrap whose per-connection pipeline holds optional
 * SSL, optional logging, optional read-idle closing, the frame decoder, the encoder, a hand-off to
 * an ordered worker pool, and the work handler. After binding it polls isRunning every three
 * seconds. When the loop ends it closes the server channel, releases the I/O pools and stops the
 * timer, and the finally block shuts down the worker executor.
 */
package com.lornelix.commons.ssf.nio;

import com.lornelix.commons.ssf.LifecycleException;
import com.lornelix.commons.ssf.TcpService;
import com.lornelix.commons.util.ExecutorUtil;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;
import org.jboss.netty.handler.logging.LoggingHandler;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.logging.CommonsLoggerFactory;
import org.jboss.netty.logging.InternalLogLevel;
import org.jboss.netty.logging.InternalLoggerFactory;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.ThreadNameDeterminer;
import org.jboss.netty.util.ThreadRenamingRunnable;

public class NioService extends TcpService {

    static {
        // Routes Netty's internal logging through Commons Logging; this happens once, when the
        // class is loaded, and affects all Netty use in the JVM.
        InternalLoggerFactory.setDefaultFactory(new CommonsLoggerFactory());
    }

    public NioService() {
        // Goes through the override below, which passes false to the superclass whatever value it
        // is given.
        setWorkInSameThread(false);
        // run below never reads maxConnection or readTimeout, so these values matter only to
        // TcpService code.
        setMaxConnection(-1);
        setReadTimeout(-1); // 不需要启用SO_TIMEOUT机制
    }

    /**
     * The socket-based hooks are final no-ops, so subclasses cannot restore a per-socket accept
     * path; connections arrive only through the Netty pipeline built in run.
     */
    @Override
    protected final void accept(Socket socket) {
        logger.info("NioService.accept(Socket): NOP");
    }

    @Override
    protected final void initServerSocket() {
        logger.info("NioService.initServerSocket(): NOP");
    }

    @Override
    protected final void initInternal() throws Exception {
        logger.info("NioService.initInternal(): NOP");
    }

    /**
     * Does not call super.init, so TcpService's own initialisation is skipped; run reads the
     * configured fields directly.
     */
    @Override
    public final void init() throws LifecycleException {
        logger.info("NioService.init(): NOP");
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lornelix.commons.ssf.TcpService#setWorkInSameThread(boolean)
     */
    @Override
    public void setWorkInSameThread(boolean flag) {
        // Ignores flag, so messages are always handled on worker threads, consistent with
        // isWorkInSameThread below.
        super.setWorkInSameThread(false);
    }

    @Override
    public void run() {
        // Declared outside the try so that finally can shut down the worker pool; it stays null if
        // setup fails before the pool is created.
        ThreadPoolExecutor executor = null;
        try {
            // Set before binding so the wait loop below does not exit at once.
            running = true;

            SSLContext sslContext = null;
            if (sslServiceConfigInfo != null) {
                // Without SSL configuration sslContext stays null and the pipeline gets no SSL
                // handler.
                sslContext = buildSSLContext(sslServiceConfigInfo);
            }

            // Configure the server.
            final HashedWheelTimer timer = new HashedWheelTimer(3, TimeUnit.SECONDS);
            // Runs everything after the ExecutionHandler and keeps each channel's events in order.
            // It is sized to the larger pool setting, so acceptor 4 and worker 16 give 16 threads.
            // Zero channel and total memory sizes mean no memory limit in Netty, and idle threads
            // are kept for 60 seconds.
            final ThreadPoolExecutor workerExecutor = new OrderedMemoryAwareThreadPoolExecutor(
                    Math.max(acceptorPoolSize, workerPoolSize), 0, 0, 60, TimeUnit.SECONDS, new NioServiceThreadFactory(threadName + "-bz-worker-"));
            executor = workerExecutor;

            // Makes Netty keep the names given by NioServiceThreadFactory instead of renaming its
            // I/O threads; this is a static, JVM-wide setting.
            ThreadRenamingRunnable.setThreadNameDeterminer(ThreadNameDeterminer.CURRENT);
            // Boss threads accept connections and I/O worker threads do socket reads and writes;
            // both cached pools grow as needed.
            ExecutorService bossPool = Executors.newCachedThreadPool(new NioServiceThreadFactory(threadName + "-io-boss-"));
            final ExecutorService workerPool = Executors.newCachedThreadPool(new NioServiceThreadFactory(threadName + "-io-worker-"));

            final NioServerSocketChannelFactory serverSocketFactory = new NioServerSocketChannelFactory(bossPool, workerPool);
            ServerBootstrap bootstrap = new ServerBootstrap(serverSocketFactory);

            // Final copies so the anonymous pipeline factory can capture them.
            final SSLContext pipelineSslContext = sslContext;

            final NioService owner = this;

            // Called for each accepted connection, so every handler is a new instance per channel,
            // while the timer and worker executor are shared. The order of addLast calls is the
            // order data moves through the pipeline.
            bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
                @Override
                public ChannelPipeline getPipeline() {
                    ChannelPipeline p = Channels.pipeline();

                    // SSL goes first so that every later handler sees plaintext.
                    if (pipelineSslContext != null) {
                        // Add SSL handler first to encrypt and decrypt
                        // everything.
                        SSLEngine engine = pipelineSslContext.createSSLEngine();
                        engine.setUseClientMode(false);

                        if (sslServiceConfigInfo.isNeedClientAuth()) {
                            engine.setNeedClientAuth(true);
                        }

                        SslHandler sslHandler = new SslHandler(engine);
                        // Any SSL failure closes the connection instead of leaving it half-open.
                        sslHandler.setCloseOnSSLException(true);
                        p.addLast("ssl", sslHandler);
                    }

                    // Added only at debug level; the decoder, encoder and work handler check for
                    // this handler and skip their own logging when it is present.
                    if (logger.isDebugEnabled()) {
                        p.addLast("logger", new LoggingHandler(InternalLogLevel.INFO));
                    }

                    // Idle closing applies only to persistent connections with a positive limit.
                    if (persistent && maxReadIdleTime > 0) {
                        // Converts milliseconds to whole seconds by truncation, so 90500 becomes
                        // 90. Values under 1000 give 0, which IdleStateHandler treats as disabled.
                        int readIdleTime = (int) (maxReadIdleTime / 1000);
                        p.addLast("idleState", new IdleStateHandler(timer, readIdleTime, 0, 0));
                        p.addLast("readIdle", new SimpleReadIdleHandler());
                    }
                    p.addLast("decoder", new SimpleDecodeHandler(owner));
                    p.addLast("encoder", new SimpleEncodeHandler());
                    // Upstream events past this point run on workerExecutor, so blocking work in
                    // the handlers does not hold Netty's I/O threads.
                    p.addLast("exec", new ExecutionHandler(workerExecutor));
                    p.addLast("work", new SimpleWorkHandler());
                    return p;
                }
            });

            // The child prefix applies these options to each accepted socket, not to the listening
            // socket.
            bootstrap.setOption("child.tcpNoDelay", true);
            bootstrap.setOption("child.reuseAddress", reuseAddress);
            bootstrap.setOption("child.keepAlive", keepAlive);
            // SO_LINGER is left at the platform default unless a positive value is set.
            if (soLinger > 0) {
                bootstrap.setOption("child.soLinger", soLinger);
            }

            // Bind and start to accept incoming connections.
            final InetSocketAddress bindSocketAddress = new InetSocketAddress(bindAddr, port);
            // If binding fails, Netty throws an exception, which the catch below logs.
            final Channel c = bootstrap.bind(bindSocketAddress);

            if (persistent) {
                logger.info(sm.getString("tcpservice.started.persistent", new Object[] { name, bindAddr, String.valueOf(port) }));
            } else {
                logger.info(sm.getString("tcpservice.started", new Object[] { name, bindAddr, String.valueOf(port) }));
            }

            // Polls rather than blocks, so shutdown can lag the change of isRunning by up to three
            // seconds.
            while (isRunning()) {
                Thread.sleep(3000);
            }

            // Closes the listening channel, then releases the boss and I/O worker pools, then
            // stops the timer. These steps run only when the loop exits normally; on an exception
            // only the finally block runs.
            c.close().awaitUninterruptibly();
            serverSocketFactory.releaseExternalResources();
            timer.stop();
        } catch (Exception e) {
            logger.error("Run service failed.", e);
        } finally {
            // Runs on every exit path and shuts down the worker executor, passing 30L.
            ExecutorUtil.shutdown(executor, 30L);
        }
    }

    @Override
    public void start() throws LifecycleException {
        super.start();
    }

    @Override
    public void stop() throws LifecycleException {
        super.stop();
    }

    @Override
    public void destroy() throws LifecycleException {
        super.destroy();
    }

    /**
     * Always false, matching the setter override.
     */
    @Override
    public boolean isWorkInSameThread() {
        return false;
    }

}
