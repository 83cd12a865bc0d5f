/*
 * Listens on one address and port and passes each accepted socket to a clone of a prototype
 * TcpClientThread, which runs on a thread pool. run() loops: it replaces a shut-down pool, opens
 * the listening socket through init(), then polls accept() with a 50 ms timeout so that the
 * volatile stopping flag set by stop() is checked often. On an IOException it logs and gives up
 * only if no connection was ever accepted; otherwise it closes the socket, drains the pool and
 * reopens on the next outer pass. tryBindPort() can be called beforehand to probe the port.
 */
package com.lornelix.commons.server;

import com.lornelix.commons.StringManager;
import com.lornelix.commons.util.NetUtil;

import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;
import edu.emory.mathcs.backport.java.util.concurrent.ScheduledExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.SynchronousQueue;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 单端口监听程序
 */

public class TcpServerThread implements Runnable {
	/** 是否在停止过程中 */
	protected volatile boolean stopping = false;

	/**
	 * socket keeAlive 标志
	 */
	protected boolean keepAlive = false;

	/**
	 * 客户端连接是否永久连接
	 */
	protected boolean persistentConnection = false;

	/**
	 * 是否使用连接池
	 */
	protected boolean useSocketPool = false;

	/**
	 * 日志记录器
	 */
	protected Log logger = LogFactory.getLog(getClass());

	/**
	 * 调度线程池
	 */
	protected ScheduledExecutorService scheduler = Executors
			.newScheduledThreadPool(1);

	/**
	 * 连接管理器
	 */
	protected TcpConnectionManager connManager = new TcpConnectionManager();

	/** 错误信息类 */
	protected StringManager sm = StringManager.getManager(this.getClass());

	/** 监听的服务名 */
	protected String serverName;

	/** 监听端口号 */
	protected int port;

	/** 监听地址 */
	protected InetAddress bindAddr;

	/** 服务端监听套接字 */
	protected ServerSocket serverSocket;

	/** 超时时间 */
	protected int timeout;

	/** 处理客户端请求的线程 */
	protected TcpClientThread clientHandler;

	/** 最大连接数 */
	protected int maxConnection;

	/** 处理客户端请求的业务类的线程池 */
	protected ExecutorService exec;

	/** socket参数: socket在关闭时，残余的数据继续发送的时间 */
	protected int soLinger;

	/**
	 * 
	 * @param serverName
	 *            装载的服务名
	 * @param bindAddr
	 *            监听地址
	 * @param port
	 *            监听的端口号
	 * @param timeout
	 *            客户端socket超时时间
	 * @param maxConnection
	 *            线程连接池最大连接数
	 * @param clientHandler
	 *            处理客户端
	 * @throws IOException
	 *             解析监听地址失败时
	 */
	public TcpServerThread(String serverName, String bindAddr, int port,
			int timeout, int maxConnection, TcpClientThread clientHandler)
			throws IOException {
		// Defaults: not persistent, no socket pool, no keep-alive, and soLinger -1, which onAccept
		// leaves unapplied because it only sets values above 0.
		this(serverName, bindAddr, port, timeout, maxConnection, clientHandler,
				false, false, false, -1);
	}

	public TcpServerThread(String serverName, String bindAddr, int port,
			int timeout, int maxConnection, TcpClientThread clientHandler,
			boolean persistentConnection, boolean useSocketPool,
			boolean keepAlive, int soLinger) throws IOException {
		this.serverName = serverName;
		this.port = port;
		this.bindAddr = InetAddress.getByName(bindAddr);
		this.serverSocket = null;
		this.timeout = timeout;
		this.clientHandler = clientHandler;
		// The pool's core size is 10, so the maximum is raised to at least 10 to stay at or above
		// it; for example, a maxConnection of 5 becomes 10.
		if (maxConnection > 10) {
			this.maxConnection = maxConnection;
		} else {
			this.maxConnection = 10;
		}

		// 初始化线程池
		int initNum = 10;
		// A SynchronousQueue holds no tasks, so once maxConnection threads are busy, execute()
		// hands further connections to rejectHandler instead of queueing them.
		SynchronousQueue queue = new SynchronousQueue();
		TcpConnectionRejectHandler rejectHandler = new TcpConnectionRejectHandler();

		// Keeps 10 core threads; idle threads above the core end after 10 minutes.
		this.exec = new ThreadPoolExecutor(initNum, this.maxConnection, 10,
				TimeUnit.MINUTES, queue, rejectHandler);

		this.persistentConnection = persistentConnection;
		this.useSocketPool = useSocketPool;
		this.keepAlive = keepAlive;
		this.soLinger = soLinger;
	}

	protected void init() throws IOException {
		// The accept backlog is twice the connection limit; for example, 20 connections allow 40
		// pending clients.
		this.serverSocket = new ServerSocket(port, (this.maxConnection * 2),
				this.bindAddr);
		// 设置超时时间为50毫秒
		this.serverSocket.setSoTimeout(50);

		Object[] logParamsIniServer = { serverName,
				this.bindAddr.getHostAddress(), ("" + port) };
		if (this.persistentConnection) {
			logger.info(sm.getString("tcpserver.listener.started.persistent",
					logParamsIniServer));
		} else {
			logger.info(sm.getString("tcpserver.listener.started",
					logParamsIniServer));
		}
	}

	/**
	 * Probes the port by binding a plain Socket to the same address. A BindException, or a
	 * SocketException whose message contains JVM_BIND, becomes a BindException carrying the
	 * port-in-use text; other failures are logged and rethrown as an IOException. The probe socket
	 * is closed in every case.
	 */
	public void tryBindPort() throws IOException {
		Socket tmpSock = null;
		try {

			tmpSock = new Socket();
			// As a ServerSocket does, so ports left in TIME_WAIT by served connections still probe free.
			tmpSock.setReuseAddress(true);
			tmpSock.bind(new InetSocketAddress(this.bindAddr.getHostAddress(),
					port));
		} catch (IOException ioexcn) {
			Object[] logParamsIniServer = { serverName,
					this.bindAddr.getHostAddress(), ("" + port) };
			if (ioexcn instanceof BindException) {
				throw new BindException(sm.getString(
						"tcpserver.listener.port.inuse", logParamsIniServer));
			} else if (ioexcn instanceof SocketException
					&& ioexcn.getMessage().toUpperCase().indexOf("JVM_BIND") > 0) {
				throw new BindException(sm.getString(
						"tcpserver.listener.port.inuse", logParamsIniServer));
			} else {

				String errorInfo = sm.getString(
						"tcpserver.listener.bind.error", logParamsIniServer);
				logger.error(errorInfo, ioexcn);
				throw new IOException(errorInfo);
			}

		} finally {
			// 清理掉测试过程中占用的资源。
			NetUtil.closeSocketQuietly(tmpSock);
		}
	}

	/**
	 * Only probes the port; the listening socket is opened later by run().
	 */
	public void firstInit() throws IOException {
		tryBindPort();
	}

	public void run() {
		this.stopping = false;
		// Stays true until the first successful accept; while it is true, an IOException ends
		// run() for good instead of retrying.
		boolean firstBusinessRun = true;

		while (!stopping) {
			try {
				// A pool shut down by an earlier pass of this loop is replaced, so a retry or a
				// restart accepts connections again.
				if (this.exec.isShutdown()) {
					this.exec = new ThreadPoolExecutor(10, this.maxConnection, 10,
							TimeUnit.MINUTES, new SynchronousQueue(), new TcpConnectionRejectHandler());
				}
				// Each outer pass opens a fresh ServerSocket, because the finally block closed the
				// previous one.
				init();
				while (!stopping) {
					Socket clientSock = null;
					try {
						// Returns within about 50 ms through SocketTimeoutException, which leaves
						// clientSock null, so the stopping check runs regularly.
						clientSock = this.serverSocket.accept();
						if (firstBusinessRun) {
							// 将首次启动成功的标志设置为false
							firstBusinessRun = false;
						}
					} catch (SocketTimeoutException e) {
						// ignore
					}

					if (clientSock != null) {
						onAccept(clientSock);
					}
				}
			} catch (IOException ioexcn) {
				Object[] logParamsIniServer = { serverName,
						this.bindAddr.getHostAddress(), ("" + port) };
				if (ioexcn instanceof BindException) {
					logger.error(sm.getString(
							"tcpserver.listener.port.inuse", logParamsIniServer), ioexcn);
				}  else if (ioexcn instanceof SocketException
						&& ioexcn.getMessage().toUpperCase().indexOf("JVM_BIND") >= 0) {
					logger.error(sm.getString(
							"tcpserver.listener.port.inuse", logParamsIniServer), ioexcn);
				} else {
					logger.error(sm.getString(
							"tcpserver.listener.error", logParamsIniServer), ioexcn);
				}

				// 首次启动即失败时不再重试
				if (firstBusinessRun) {
					// For example, a port already taken at startup ends the listener here; the
					// finally block still closes the socket and the pool.
					return;
				}
			} catch (Throwable ex) {
				// Any other Throwable is logged, and the outer loop tries again whether or not a
				// connection was ever accepted.
				logger.fatal(sm.getString("tcpserver.listener.fatal", serverName), ex);
			} finally {

				// 在程序异常的情况下将流关闭
				try {
					if (serverSocket != null) {
						serverSocket.close();
					}

				} catch (IOException e) {
					// ignore
				}

				// shutdown() lets running handlers finish, the wait lasts up to twice the socket
				// timeout (a timeout of 30000 ms waits 60 s), and then shutdownNow() interrupts
				// whatever remains.
				try {
					this.exec.shutdown();
					this.exec.awaitTermination(timeout * 2,
							TimeUnit.MILLISECONDS);
					this.exec.shutdownNow();
				} catch (Exception e) {
					// ignore
				}
			} // try

		}
	}

	/**
	 * 接收连接并处理
	 */
	protected void onAccept(Socket clientSocket) {
		if (logger.isDebugEnabled()) {
			Object[] params = new Object[] {
					clientSocket.getInetAddress().getHostAddress(),
					("" + clientSocket.getPort()),
					clientSocket.getLocalAddress().getHostAddress(),
					("" + clientSocket.getLocalPort()) };
			logger.debug(sm.getString("tcpserver.connected.with.client", params));
		}

		try {
			// 设置socket选项
			clientSocket.setKeepAlive(this.keepAlive);
			// Each read on the client socket blocks for at most timeout ms; 0 means no limit.
			clientSocket.setSoTimeout(this.timeout);

			if (this.soLinger > 0) {
				clientSocket.setSoLinger(true, this.soLinger);
			}

			// Each connection gets its own clone of the prototype handler, so per-connection
			// settings are placed on the clone.
			TcpClientThread clientHandlerInstance = (TcpClientThread) clientHandler
					.clone();
			clientHandlerInstance.setSocket(clientSocket);
			clientHandlerInstance.setServerThread(this);
			clientHandlerInstance
					.setPersistentConnection(this.persistentConnection);
			clientHandlerInstance.setUseSocketPool(this.useSocketPool);
			// Only persistent connections receive the executor, plus a SocketPool from connManager
			// when pooling is on.
			if (this.persistentConnection) {
				clientHandlerInstance.setExecutorService(this.exec);

				// 更新连接管理器
				if (this.useSocketPool) {
					SocketPool socketPool = connManager.addSocket(clientSocket);
					clientHandlerInstance.setSocketPool(socketPool);
				}
			}

			// If all pool threads are busy, the reject handler decides what happens to this
			// connection.
			this.exec.execute(clientHandlerInstance);
		} catch (SocketException e) {
			// Errors are logged here rather than thrown, so the accept loop keeps running.
			logger.error("client.socket.exception", e);
		} catch (Exception e) {
			logger.error("handle.socket.exception", e);
		}
	}

	public void stop() {
		// run() notices this within about one accept timeout, then closes the socket and shuts
		// down the pool.
		this.stopping = true;
	}

	public boolean isStop() {
		return this.stopping;
	}

	public String getServerName() {
		return this.serverName;
	}
}
