/*
 * Starts and stops a set of TcpServerThread listeners, each on its own thread inside a ThreadGroup
 * named after the service. onStart probes every port first, so one conflict aborts before any
 * listener starts; it then starts the threads and records them. onStop signals every listener and
 * joins each thread, and onExit also stops the admin thread. The methods are synchronized and
 * guarded by running, so repeated start or stop calls do nothing; serverThreadSet must be set
 * before onStart.
 */
package com.lornelix.commons.server;

import com.lornelix.commons.ServerRuntimeException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 服务管理类
 */

public class TcpServiceLoader implements AdminEventListener {
	/** system server name */
	protected String serviceName;

	/** 线程组 */
	protected ThreadGroup threadGroup;

	/** 日志记录器 */
	protected Log logger = LogFactory.getLog(getClass());

	/** server启动监听线程 */
	protected TcpServerThread adminThread;

	/** 单端口监听线程Set */
	protected Set serverThreadSet;

	/** 服务启停标志 */
	protected volatile boolean running = false;

	/**
	 * Holds the threads started by onStart; onStop joins them and then empties the set.
	 */
	protected Set serverThreadWrapperSet = new HashSet();

	public TcpServiceLoader() {
	}

	public TcpServerThread getAdminThread() {
		return this.adminThread;
	}

	public Set getServerThreadSet() {
		return this.serverThreadSet;
	}

	public String getServiceName() {
		return this.serviceName;
	}

	public void setAdminThread(TcpServerThread adminThread) {
		this.adminThread = adminThread;
	}

	public void setServerThreadSet(Set serverThreadSet) {
		this.serverThreadSet = serverThreadSet;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public boolean isRunning() {
		return this.running;
	}

	/**
	 * 退出同步管理监听线程.
	 */
	public synchronized void onExit() {
		this.onStop();

		try {
			// Waits 3 seconds before signalling adminThread, which must be set or a
			// NullPointerException follows.
			Thread.sleep(3000);
		} catch (Exception e) {
		}

		this.adminThread.stop();

		this.logger.info(this.serviceName + " exit ok.");
	}

	/**
	 * 启动服务,开始监听连接.
	 */
	public synchronized void onStart() {
		if (!this.running) {
			// 初始化线程组
			if (this.threadGroup == null) {
				// A null or blank name becomes "TcpServiceLoader" before it names the thread
				// group.
				if (this.serviceName == null
						|| this.serviceName.trim().length() == 0) {
					this.serviceName = "TcpServiceLoader";
				}

				this.threadGroup = new ThreadGroup(this.serviceName);
			}

			// 检查各端口是否可以绑定
			TcpServerThread serverThread;
			for (Iterator iter = serverThreadSet.iterator(); iter.hasNext();) {
				serverThread = (TcpServerThread) iter.next();

				try {
					// The first failed probe throws ServerRuntimeException, which leaves running
					// false and starts no thread.
					serverThread.tryBindPort();

				} catch (Exception e) {
					throw new ServerRuntimeException("Try to bind port failed!!!", e);
				}
			}

			for (Iterator iter = serverThreadSet.iterator(); iter.hasNext();) {
				// 启动单端口监听线程
				serverThread = (TcpServerThread) iter.next();
				Thread thWrapper = new Thread(this.threadGroup, serverThread);
				// Each thread is named after its listener's server name.
				thWrapper.setName(serverThread.getServerName());
				thWrapper.start();

				// 保存引用.
				this.serverThreadWrapperSet.add(thWrapper);
			}

			// 设置运行标志
			this.running = true;
			this.logger.info(this.serviceName + " start ok.");
		}
	}

	/**
	 * 停止服务,监听连接.
	 */
	public synchronized void onStop() {
		if (this.running) {
			// 停止同步监听线程
			TcpServerThread serverThread;
			for (Iterator iter = serverThreadSet.iterator(); iter.hasNext();) {
				serverThread = (TcpServerThread) iter.next();
				// All listeners are signalled first so they wind down in parallel before the joins
				// begin.
				serverThread.stop();
			}

			// 并依次等待所有线程停止
			Thread wrapperThread;
			for (Iterator iter = serverThreadWrapperSet.iterator(); iter
					.hasNext();) {
				wrapperThread = (Thread) iter.next();
				try {
					// Each join waits up to 2 minutes, so with n listeners a stop can take up to n
					// × 120 s.
					wrapperThread.join(120000);

				} catch (Exception e1) {
				}
			}

			// Cleared so that a later onStart records only its own new threads.
			this.serverThreadWrapperSet.clear();

			this.running = false;

			logger.info(this.serviceName + " stop ok.");
		}
	}
}
