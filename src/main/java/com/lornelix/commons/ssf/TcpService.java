/*
 * Runs a TCP server. It binds a plain or TLS server socket, accepts clients on a daemon thread and
 * caps open connections at maxConnection. Each connection is registered in a TcpConnectionGroup
 * and handed to a TcpAcceptor on the acceptor pool. start() calls initInternal on the caller's
 * thread, so bind and SSL errors reach the caller; run() then calls it again as a no-op. The 50 ms
 * accept timeout lets run() see the running flag cleared by stop(), and its finally block closes
 * the socket, shuts down the pools and resets initialized so the service can be initialized again.
 */
package com.lornelix.commons.ssf;

import com.lornelix.commons.StringManager;
import com.lornelix.commons.util.IOUtil;
import com.lornelix.commons.util.NetUtil;
import com.lornelix.commons.util.StringUtil;

import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.LinkedBlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.ScheduledThreadPoolExecutor;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * tcp服务，默认情况下Acceptor，worker共用线程池，可以配置。
 */
public class TcpService implements Runnable, Lifecycle {
	//用来控制线程名序号
	protected static final AtomicInteger seq = new AtomicInteger(1);
	//服务的线程名
	protected final String threadName = "TcpService-" + seq.getAndIncrement();
	//字符管理器
	protected final StringManager sm = StringManager.get(TcpService.class);
	//日志
	protected final Log logger = LogFactory.getLog(getClass());
	//服务是否启动
	protected volatile boolean running = false;
	///是否已经初始化
	private volatile boolean initialized = false;
	
	///配置选项
	//服务名称
	protected String name = "TcpService";
	//监听端口
	protected  int port = 9500;
	//绑定监听端口的IP
	protected  String bindAddr = "0.0.0.0";
	//最多可以建立多少个连接
	protected  int maxConnection = 500;
	//Acceptor线程池大小
	protected  int acceptorPoolSize = 32;
	//Acceptor线程池队列深度
	protected  int acceptorQueueSize = 1024;
	//工具线程池大小
	protected  int workerPoolSize = 32;
	//工具线程池队列深度
	protected  int workerQueueSize = 1024;
	//是否使用一个线程池是Acceptor/worker模式
	protected  boolean workInSameThread = true;
	//连接读取超时时间
	protected  int readTimeout = 10000;
	//处理超时时间
	protected  int handleTimeout = 50000;
	//连接最大空闲时间（毫秒）
	protected long maxReadIdleTime = 180000;
	//是否异步调用
	protected  boolean handleAsync = false;
	
	///socket相关选项
	//长连接
	protected  boolean keepAlive = true;
	//LINGER选项
	protected  int soLinger = -1;
	//是否重用地址
	protected  boolean reuseAddress = true;
	//是否长连接
	protected  boolean persistent = false;
	//是否记录心跳
	protected  boolean logHeartbeat = false;
	
	///服务运行时需要的组件
	//ServerSocket
	protected ServerSocket serverSocket;
	//SSl配置信息
	protected SSLServiceConfigInfo sslServiceConfigInfo;
	//acceptorExecutor
	protected ExecutorService acceptorExecutor;
	//workerExecutor
	protected ExecutorService workerExecutor;
	//拒绝策略
	protected TcpServiceRejectHandler rejectedHandler;
	//管理连接的组件
	protected TcpConnectionGroup connectionGroup;
	//空闲checker
	protected ScheduledThreadPoolExecutor monitorExecutor;
	//服务线程
	protected Thread daemon;
	
	///服务所需的外部依赖
	//工厂类
	protected TransportFactory transportFactory;
	//分发类
	protected Dispatcher dispatcher;
	//服务上下文工厂
	protected ServiceContextFactory serviceContextFactory = new DefaultServiceContextFactory();
	
	/**
	 * 根据配置信息创建一个ssl socket的上下文.
	 */
	protected SSLContext buildSSLContext(SSLServiceConfigInfo conf)
			throws IOException {
		///创建上下文需要的组件
		SSLContext serverContext = null;
		// Both streams are declared outside the try so the finally block can close whichever was
		// opened, including when loading or init fails part way.
		InputStream keyStoreIn = null;
		InputStream trustStoreIn = null;
		///构建服务上下文
		try {
			// A null sslType selects "TLS"; an empty-but-non-null value is passed to
			// SSLContext.getInstance as is.
			logger.info(sm.getString("tcpserver.ssl.init"));
			//构建ssl上下文
			serverContext = SSLContext.getInstance(conf.getSslType() == null ? "TLS" : conf.getSslType());
			//构建KeyManagerFactory
			String configured = conf.getKeyManagerAlgorithm();
			// When StringUtil.isEmpty reports the configured algorithm empty, the platform default
			// KeyManagerFactory algorithm is used; the store type below follows the same rule.
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(StringUtil.isEmpty(configured) ? KeyManagerFactory.getDefaultAlgorithm() : configured);
			//构建KeyStore
			configured = conf.getKeyStoreType();
			KeyStore ks = KeyStore.getInstance(StringUtil.isEmpty(configured) ? KeyStore.getDefaultType() : configured);
			//提取key file
			if (conf.getKeyStoreFile().startsWith("classpath:")) {
				// "classpath:" is 10 characters, so "classpath:/certs/server.jks" becomes
				// "/certs/server.jks" and then "certs/server.jks", because system class loader
				// resource names take no leading slash. A missing resource yields a null stream,
				// and KeyStore.load with a null stream creates an empty store instead of failing.
				String f = conf.getKeyStoreFile().substring(10);
				if (f.startsWith("/")) {
					f = f.substring(1);
				}
				keyStoreIn = ClassLoader.getSystemResourceAsStream(f);
			} else {
				keyStoreIn = new FileInputStream(new File(conf.getKeyStoreFile()));
			}
			//加载证书
			ks.load(keyStoreIn, conf.getKeyStorePassword() == null ? null : conf.getKeyStorePassword().toCharArray());
			//初始化
			kmf.init(ks, conf.getKeyPassword() == null ? null : conf.getKeyPassword().toCharArray());
			//取出key manager
			KeyManager[] kms = kmf.getKeyManagers();
			//构建trust
			TrustManager[] tms = null;
			// The trust store is optional; with none configured tms stays null and SSLContext.init
			// falls back to the installed default trust managers.
			if (StringUtil.isNotEmpty(conf.getTrustStoreFile())) {
				//提取trust file
				if (conf.getTrustStoreFile().startsWith("classpath:")) {
					String f = conf.getTrustStoreFile().substring(10);
					if (f.startsWith("/")) {
						f = f.substring(1);
					}
					// Same classpath-prefix stripping as the key store above.
					trustStoreIn = ClassLoader.getSystemResourceAsStream(f);
				} else {
					trustStoreIn = new FileInputStream(new File(conf.getTrustStoreFile()));
				}
				//创建TrustManagerFactory
				configured = conf.getTrustManagerAlgorithm();
				TrustManagerFactory tmf  = TrustManagerFactory.getInstance(StringUtil.isEmpty(configured) ? TrustManagerFactory.getDefaultAlgorithm() : configured);
				configured = conf.getTrustStoreType();
				KeyStore ts = KeyStore.getInstance(StringUtil.isEmpty(configured) ? KeyStore.getDefaultType() : configured);
				ts.load(trustStoreIn, conf.getTrustStorePassword() == null ? null : conf.getTrustStorePassword().toCharArray());
				// The trust store is loaded with its own password, while the key store also needs
				// the separate key password passed to kmf.init.
				tmf.init(ts);
				tms = tmf.getTrustManagers();
			}
			//初始化
			serverContext.init(kms, tms, null);
			// The null third argument to init makes the context use the default SecureRandom.
			return serverContext;
		
		} catch (Exception e) {
			// Every failure, including unknown algorithms, bad passwords and a null key store path
			// (which throws NullPointerException), reaches the caller as an IOException carrying
			// the original cause.
			throw new IOException(e.getMessage(), e);
			
		} finally {
			IOUtil.closeQuietly(keyStoreIn);
			IOUtil.closeQuietly(trustStoreIn);
		}
	}
	
	/**
	 * 创建服务socket.
	 * @throws IOException 
	 */
	protected void initServerSocket() throws IOException {
		//创建socket
		int backlog = Math.min(maxConnection * 10, 5000);
		InetAddress addr = InetAddress.getByName(bindAddr);
		
		if (sslServiceConfigInfo != null) {
			SSLContext serverContext = buildSSLContext(sslServiceConfigInfo);
			SSLServerSocket sslServerSocket = (SSLServerSocket) serverContext
					.getServerSocketFactory().createServerSocket(port,
							backlog, addr);
			// When enabled, clients must present a certificate accepted by the trust managers
			// built in buildSSLContext.
			sslServerSocket.setNeedClientAuth(sslServiceConfigInfo
					.isNeedClientAuth());
			serverSocket = sslServerSocket;
			
		} else {
			serverSocket = new ServerSocket(port, backlog, addr);
		}
		//设置超时时间
		serverSocket.setSoTimeout(50);
		// The 50 ms timeout set above makes accept() throw SocketTimeoutException every 50 ms,
		// which is how run() gets back to check the running flag.
		serverSocket.setReuseAddress(this.reuseAddress);
		//记录日志
		Object[] args = new Object[]{name, bindAddr, String.valueOf(port)};
		// The persistent flag only chooses which startup message key is logged here.
		if (persistent) {
			logger.info(sm.getString("tcpservice.started.persistent", args));
			
		} else {
			logger.info(sm.getString("tcpservice.started", args));
		}
	}
	
	/**
	 * 在子线程中进行服务初始化动作.
	 * @throws Exception 
	 */
	protected void initInternal() throws Exception {
		//已经初始化过
		if (initialized) {
			// start() calls this and then the daemon thread calls it again from run(); the guard
			// makes the second call return at once.
			return ;
		}
		//标记初始化
		initialized = true;
		// initialized is set before the work starts and reset on failure, so a failed attempt can
		// be retried by a later call.
		try {
			//创建serversocket
			initServerSocket();
			
			//管理连接的组件
			if (connectionGroup == null) {
				//创建connectiongroup
				connectionGroup = new TcpConnectionGroup();
				//设置该group的名称
				connectionGroup.setName(name);
				
			} else {
				//清空已有的连接
				connectionGroup.clear();
			}
			
			//决绝策略
			TcpServiceRejectHandler rejectedHandler = this.rejectedHandler == null ? new TcpServiceRejectHandler.DefaultRejectHandler() : this.rejectedHandler ;
			// In shared mode one pool serves both roles, sized by the larger setting: the defaults
			// 32/32 threads and 1024/1024 queue give 32 core threads and a 1024-slot queue. Extra
			// threads up to 256 are created only once the bounded queue is full; idle extras end
			// after 10 minutes. The reject handler runs when both queue and threads are exhausted.
			if (workInSameThread) {
				//同一个线程池
				int size = Math.max(acceptorPoolSize, workerPoolSize);
				int queue = Math.max(acceptorQueueSize, workerQueueSize);
				//创建一个共用的线程池
				workerExecutor = acceptorExecutor = new ThreadPoolExecutor(
						size, 256, 10, TimeUnit.MINUTES, new LinkedBlockingQueue(queue), 
						new TcpServiceThreadFactory(threadName+"-worker-"), rejectedHandler);
				
			} else {
				//创建acceptor线程池
				acceptorExecutor = new ThreadPoolExecutor(acceptorPoolSize, 256, 10, TimeUnit.MINUTES, 
						new LinkedBlockingQueue(acceptorQueueSize), new TcpServiceThreadFactory(threadName+"-acceptor-"), 
						rejectedHandler);
				//创建工具线程池
				workerExecutor = new ThreadPoolExecutor(workerPoolSize, 256, 10, TimeUnit.MINUTES, 
						new LinkedBlockingQueue(workerQueueSize), new TcpServiceThreadFactory(threadName+"-worker-"), 
						rejectedHandler);
			}
			
			//空闲检测
			if (persistent && maxReadIdleTime > 0) {
				// The idle monitor exists only for persistent services with a positive
				// maxReadIdleTime, and uses a single thread.
				monitorExecutor = new ScheduledThreadPoolExecutor(1, new TcpServiceThreadFactory(threadName + "-monitor-"));
				// The first pass runs after 60 s and then every 10 s, so a connection can stay
				// open up to about 10 s past the limit. With the default 180000, a connection
				// whose getReadIdleTime() returns 180001 is closed.
				monitorExecutor.scheduleAtFixedRate(new Runnable(){
					public void run() {
						// While the service is stopped, passes do nothing until the executor is
						// shut down in run().
						if (isRunning()) {
							TcpConnection[] conns = connectionGroup.getArray();
							for (int i = 0; i < conns.length; i++) {
								TcpConnection conn = conns[i];
								if (conn.getReadIdleTime() > maxReadIdleTime) {
									Object[] args = new Object[]{maxReadIdleTime, conn.getInetAddress().getHostAddress(), String.valueOf(conn.getPort())};
									logger.debug(sm.getString("tcpclient.info.idle.close", args));
									conn.close(false);
								}
							}
						}
					}
				}, 60, 10, TimeUnit.SECONDS
				);
			}
			
		} catch (Exception e) {
			// Clears the flag so the next start() or run() pass retries the full initialization;
			// the exception still reaches the caller.
			initialized = false;
			throw e;
		}
	}
	
	/**
	 * 接收到链接.
	 * @param dataSocket
	 */
	protected void accept(Socket dataSocket) {
		// Stays null until the TcpConnection is built, so the catch blocks close only a connection
		// that exists; a socket rejected earlier is closed directly.
		TcpConnection connection = null;
		try {
			// The guard avoids building the address array when debug logging is off.
			if (logger.isDebugEnabled()) {
				Object[] args = new Object[]{dataSocket.getInetAddress().getHostAddress(), String.valueOf(dataSocket.getPort()), dataSocket.getLocalAddress().getHostAddress(), String.valueOf(dataSocket.getLocalPort())};
				logger.debug(sm.getString("tcpserver.connected.with.client", args));
			}
			//取得当前所有client socket的数量
			int num = connectionGroup.size();
			// The count is taken before this connection is added: with 500 open, the 501st is refused.
			if (num >= maxConnection) {
				//抛弃该连接
				Object[] args = new Object[]{String.valueOf(num), dataSocket.getInetAddress().getHostAddress(), String.valueOf(dataSocket.getPort())};
				logger.warn(sm.getString("tcpservice.reject.connection", args));
				//关闭连接
				NetUtil.closeSocketQuietly(dataSocket, true, true);
				// A refused socket is never added to the group and no task is submitted for it.
				return ;
			}
			
			//创建连接
			connection = new TcpConnection(dataSocket);
			//设置选项
			connectionGroup.add(connection);
			// The connection is added to the group before the options are set and the task is
			// submitted, so it counts toward maxConnection at once. If an option call throws
			// SocketException, the catch below closes it.
			dataSocket.setKeepAlive(keepAlive);
			// readTimeout defaults to 10000 ms for each read on the client socket.
			dataSocket.setSoTimeout(readTimeout);
			dataSocket.setReuseAddress(reuseAddress);
			// Only a positive soLinger is applied; the default -1 and also 0 leave the socket's
			// linger setting untouched.
			if (soLinger > 0) {
				dataSocket.setSoLinger(true, soLinger);
			}
			//提交给工具线程池
			TcpAcceptor acceptorTask = new TcpAcceptor();
			acceptorTask.setConnection(connection);
			acceptorTask.setService(this);
			// Submission happens on the listener thread; when the pool cannot take the task, the
			// configured reject handler decides its fate.
			acceptorExecutor.execute(acceptorTask);
			
		} catch (SocketException e) {
			// Both catch blocks log a fixed text with the exception and close the half-set-up
			// connection.
			logger.error("client.socket.exception", e);
			if (connection != null) {
				connection.close();
			}
			
		} catch (Exception e) {
			logger.error("handle.socket.exception", e);
			if (connection != null) {
				connection.close();
			}
		}
	}
	
	/**
	 * Probes the port by binding with backlog 1 and closing again. A BindException, or an
	 * upper-cased message containing JVM_BIND at an index above 0, becomes a BindException with
	 * the port-in-use message; any other IOException is logged and rethrown as a plain
	 * IOException.
	 */
	@Deprecated
	public void tryBindPort() throws IOException {
		ServerSocket ss = null;
		try {
			InetAddress addr = InetAddress.getByName(bindAddr);
			ss = new ServerSocket(port, 1, addr);
			
		} catch (IOException e) {
			Object[] args = new Object[]{name, bindAddr, String.valueOf(port)};
			if ((e instanceof BindException) || 
					e.getMessage().toUpperCase().indexOf("JVM_BIND") > 0) {
				throw new BindException(sm.getString("tcpserver.listener.port.inuse", args));
				
			} else {
				String err = sm.getString("tcpserver.listener.bind.error", args);
				logger.error(err, e);
				throw new IOException(err);
			}
			
		} finally {
			// The probe socket is closed whether or not binding succeeded, so a successful probe
			// leaves the port free.
			if (ss != null) {
				try {
					ss.close();
				} catch (Exception e) {
					//ignore
				}
			}
		}
	}

	/**
	 * Body of the daemon thread. The outer loop re-initializes and serves until running is
	 * cleared, and the inner loop accepts clients one at a time.
	 */
	public void run() {
		//第一次启动
		boolean firstBinding = true;
		running = true;
		while (running) {
			try {
				///服务初始化
				initInternal();
				///服务器正常启动
				while (running) {
					Socket dataSocket = null;
					try {
						///接收客户端链接、
						dataSocket = serverSocket.accept();
						//第一次运行，设置标识
						if (firstBinding) {
							// firstBinding stays true until the first client is accepted, because
							// a timed-out accept() throws before this point.
							firstBinding = false;
						}
						
					} catch (SocketTimeoutException e) {
						// A timeout is normal; it just returns to the running check every 50 ms.
						continue;
					}
					///找到了与客户段建立连接的字节
					if (dataSocket != null) {
						accept(dataSocket);
					}
				}
				
			} catch (IOException ioe) {
				Object[] arg = new Object[3];
				arg[0] = name;
				arg[1] = bindAddr;
				arg[2] = String.valueOf(port);
				logger.error(sm.getString("tcpserver.listener.error", arg), ioe);
				//尚未接收过任何连接，不再重试
				if (firstBinding) {
					// Before any client was accepted, an IOException ends the thread; the finally
					// block below still closes the socket and the pools.
					return;
				}
				
			} catch (Throwable t) {
				// Any other Throwable is logged; after cleanup the outer loop initializes again
				// while running is still true.
				logger.fatal(sm.getString("tcpserver.listener.fatal", name), t);
				
			} finally {
				///资源处理、
				try {
					if (serverSocket != null) {
						serverSocket.close();
					}
					
				} catch (Exception e) {
					//ignore
				}
			
				//关闭
				if (acceptorExecutor != null) {
					// In shared mode both fields hold the same pool. After this block shuts it
					// down and nulls acceptorExecutor, the worker block sees isShutdown() as true
					// and skips it, leaving workerExecutor pointing at the stopped pool.
					if (!acceptorExecutor.isShutdown()) {
						try {
							acceptorExecutor.shutdown();
							// Queued tasks get up to 30 s to finish; shutdownNow in the finally
							// then interrupts whatever is still running.
							acceptorExecutor.awaitTermination(30, TimeUnit.SECONDS);
							
						} catch (Exception e) {
							logger.error("Shutdown acceptorExecutor error!!!", e);
							
						} finally {
							acceptorExecutor.shutdownNow();
							acceptorExecutor = null;
						}
					}
				}
				if (workerExecutor != null) {
					if (!workerExecutor.isShutdown()) {
						try {
							workerExecutor.shutdown();
							workerExecutor.awaitTermination(30, TimeUnit.SECONDS);
							
						} catch (Exception e) {
							logger.error("Shutdown workerExecutor error!!!", e);
							
						} finally {
							workerExecutor.shutdownNow();
							workerExecutor = null;
						}
					}
				}
				if (monitorExecutor != null) {
					try {
						monitorExecutor.shutdown();
						monitorExecutor.awaitTermination(10, TimeUnit.SECONDS);
						
					} catch (Exception e) {
						logger.error("Shutdown monitorExecutor error!!!", e);
						
					} finally {
						monitorExecutor.shutdownNow();
						monitorExecutor = null;
					}
				}
				
				// Reset so the next initInternal call rebuilds the server socket, pools and
				// monitor instead of returning early.
				initialized = false;
			}
		}
	}

	/**
	 * Does nothing while running. Otherwise it waits for any previous daemon thread, initializes
	 * on the caller's thread, then starts a new daemon thread running run().
	 */
	public void start() throws LifecycleException {
		if (!isRunning()) {
			// A thread still winding down after stop() is waited for, so its cleanup cannot close
			// the socket and pools of the new one. running is set before the new thread starts,
			// so a second start() meanwhile neither waits for it nor adds one.
			if (daemon != null) {
				try {
					daemon.join();
				} catch (InterruptedException e) {
					throw new LifecycleException(e);
				}
			}
			//执行初始化
			try {
				// Bind or SSL problems surface here as a RuntimeException before any thread is
				// started.
				initInternal();
				
			} catch (Exception e) {
				throw new RuntimeException(sm.getString("tcpserver.err.init", name), e);
			}
			//启动线程
			running = true;
			Thread t = daemon = new Thread(this);
			t.setName(threadName);
			// As a daemon, the listener thread does not keep the JVM alive on its own.
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * Only clears the flag and returns at once. The listener thread notices within about 50 ms,
	 * then spends up to 30 s per pool and 10 s on the monitor cleaning up.
	 */
	public void stop() throws LifecycleException {
		if (isRunning()) {
			running = false;
		}
	}

	/**
	 * Same as stop(); nothing beyond clearing the running flag.
	 */
	public void destroy() throws LifecycleException {
		stop();
	}

	/**
	 * The listener methods and init() below are empty, and findLifecycleListeners always returns
	 * an empty array.
	 */
	public void addLifecycleListener(LifecycleListener listener) {
	}

	public LifecycleListener[] findLifecycleListeners() {
		return new LifecycleListener[0];
	}

	public void init() throws LifecycleException {
	}

	public void removeLifecycleListener(LifecycleListener listener) {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The number comes from the static seq counter, so the first instance is "TcpService-1", the
	 * next "TcpService-2".
	 */
	public String getThreadName() {
		return threadName;
	}

	public boolean isRunning() {
		return running;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getBindAddr() {
		return bindAddr;
	}

	public void setBindAddr(String bindAddr) {
		this.bindAddr = bindAddr;
	}

	public int getMaxConnection() {
		return maxConnection;
	}

	public void setMaxConnection(int maxConnection) {
		this.maxConnection = maxConnection;
	}

	public boolean isWorkInSameThread() {
		return workInSameThread;
	}

	public void setWorkInSameThread(boolean workInSameThread) {
		this.workInSameThread = workInSameThread;
	}

	public int getAcceptorPoolSize() {
		return acceptorPoolSize;
	}

	/**
	 * Clamps to the range 8 to 256: 4 becomes 8, 300 becomes 256. The upper bound matches the
	 * pools' maximum thread count; the value takes effect at the next initialization.
	 */
	public void setAcceptorPoolSize(int acceptorPoolSize) {
		if (acceptorPoolSize < 8) {
			acceptorPoolSize = 8;
			
		} else if (acceptorPoolSize > 256) {
			acceptorPoolSize = 256;
		}
		this.acceptorPoolSize = acceptorPoolSize;
	}

	public int getWorkerPoolSize() {
		return workerPoolSize;
	}

	/**
	 * Same 8 to 256 clamp as the acceptor pool size.
	 */
	public void setWorkerPoolSize(int workerPoolSize) {
		if (workerPoolSize < 8) {
			workerPoolSize = 8;
			
		} else if (workerPoolSize > 256) {
			workerPoolSize = 256;
		}
		this.workerPoolSize = workerPoolSize;
	}

	public int getWorkerQueueSize() {
		return workerQueueSize;
	}

	public void setWorkerQueueSize(int workerQueueSize) {
		this.workerQueueSize = workerQueueSize;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	/**
	 * Returns maxReadIdleTime, the limit the idle monitor compares against.
	 */
	public long getMaxIdleTime() {
		return maxReadIdleTime;
	}

	/**
	 * Read at initialization; a value of 0 or less means no idle monitor is created.
	 */
	public void setMaxReadIdleTime(long maxReadIdleTime) {
		this.maxReadIdleTime = maxReadIdleTime;
	}

	public boolean isKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public int getSoLinger() {
		return soLinger;
	}

	/**
	 * Only values above 0 are applied to accepted sockets.
	 */
	public void setSoLinger(int soLinger) {
		this.soLinger = soLinger;
	}

	public boolean isReuseAddress() {
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress) {
		this.reuseAddress = reuseAddress;
	}

	public boolean isPersistent() {
		return persistent;
	}

	/**
	 * Enables the idle monitor (with a positive maxReadIdleTime) and selects the persistent
	 * startup message.
	 */
	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	public boolean isLogHeartbeat() {
		return logHeartbeat;
	}

	public void setLogHeartbeat(boolean logHeartbeat) {
		this.logHeartbeat = logHeartbeat;
	}

	/**
	 * Null before the first initialization, and null again after run() has finished its cleanup.
	 */
	public ExecutorService getAcceptorExecutor() {
		return acceptorExecutor;
	}

	public ExecutorService getWorkerExecutor() {
		return workerExecutor;
	}

	public TransportFactory getTransportFactory() {
		return transportFactory;
	}

	public void setTransportFactory(TransportFactory transportFactory) {
		this.transportFactory = transportFactory;
	}

	public Dispatcher getDispatcher() {
		return dispatcher;
	}

	public void setDispatcher(Dispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public int getAcceptorQueueSize() {
		return acceptorQueueSize;
	}

	public void setAcceptorQueueSize(int acceptorQueueSize) {
		this.acceptorQueueSize = acceptorQueueSize;
	}

	public int getHandleTimeout() {
		return handleTimeout;
	}

	public void setHandleTimeout(int handleTimeout) {
		this.handleTimeout = handleTimeout;
	}

	public boolean isHandleAsync() {
		return handleAsync;
	}

	public void setHandleAsync(boolean handleAsync) {
		this.handleAsync = handleAsync;
	}

	public TcpServiceRejectHandler getRejectedHandler() {
		return rejectedHandler;
	}

	/**
	 * A null handler makes initInternal use TcpServiceRejectHandler.DefaultRejectHandler.
	 */
	public void setRejectedHandler(TcpServiceRejectHandler rejectedHandler) {
		this.rejectedHandler = rejectedHandler;
	}

	public ServiceContextFactory getServiceContextFactory() {
		return serviceContextFactory;
	}

	public void setServiceContextFactory(
			ServiceContextFactory serviceContextFactory) {
		this.serviceContextFactory = serviceContextFactory;
	}

	/**
	 * Must be set before start(); with null, initServerSocket opens a plain ServerSocket.
	 */
	public void setSslServiceConfigInfo(SSLServiceConfigInfo sslServiceConfigInfo) {
		this.sslServiceConfigInfo = sslServiceConfigInfo;
	}
}
