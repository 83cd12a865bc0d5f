/*
 * Starts each TcpService in serviceGroup on its own daemon thread inside one shared thread group,
 * and stops them together. start() and stop() are synchronized and guarded by the running flag, so
 * repeated calls do nothing. serviceGroup must be set before start() and hold only TcpService
 * objects, or the cast fails. Started threads are kept in serviceThreadGroup so that stop() can
 * join them.
 */
package com.lornelix.commons.ssf;

import com.lornelix.commons.util.JUUID;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * <p>服务器基类.</p>
 *  <p>Server Bootstrap.</p>
 */
public class TcpServiceBootstrap implements Lifecycle {
    // 服务
    protected Set serviceGroup;
    // 线程组
    protected ThreadGroup threadGroup;
    // 日志
    protected final Log logger = LogFactory.getLog(getClass());
    // 运行状态
    protected volatile boolean running = false;
    // 服务线程
    protected Set serviceThreadGroup = new LinkedHashSet();

    public Set getServiceGroup() {
        return serviceGroup;
    }

    public void setServiceGroup(Set serviceGroup) {
        this.serviceGroup = serviceGroup;
    }

    @Override
    public synchronized void addLifecycleListener(LifecycleListener listener) {
    }

    @Override
    public synchronized void removeLifecycleListener(LifecycleListener listener) {
    }

    @Override
    public synchronized LifecycleListener[] findLifecycleListeners() {
        return new LifecycleListener[0];
    }

    @Override
    public synchronized void init() throws LifecycleException {

    }

    @Override
    public synchronized void start() throws LifecycleException {
        if (running) {
            return;
        }
        // init() is empty here; calling it lets an override run before any thread starts.
        init();
        if (threadGroup == null) {
            // The random name keeps the groups of separate bootstraps apart. The group is created
            // once and reused by later starts.
            // Not a daemon group: a daemon group is destroyed when its last thread ends, and a
            // start after stop could then not add threads to it.
            threadGroup = new ThreadGroup(JUUID.randomStringUUID());
        }
        Iterator it = serviceGroup.iterator();
        while (it.hasNext()) {
            TcpService service = (TcpService) it.next();
            // 启动服务
            Thread daemon = new Thread(threadGroup, service);
            daemon.setName(service.getThreadName());
            daemon.setDaemon(true);
            daemon.start();
            // The set is cleared at stop, so each start tracks only its own threads.
            serviceThreadGroup.add(daemon);
        }
        running = true;
        logger.info("Server start ok!");
    }

    @Override
    public synchronized void stop() throws LifecycleException {
        if (!running) {
            return;
        }

        Iterator it = serviceGroup.iterator();
        while (it.hasNext()) {
            TcpService service = (TcpService) it.next();
            // Every service is told to stop before any thread is joined, so they wind down
            // together.
            service.stop();
        }

        it = serviceThreadGroup.iterator();
        while (it.hasNext()) {
            Thread thread = (Thread) it.next();
            try {
                // Each join waits at most 10 seconds and errors are ignored; with three services
                // stop() can block about 30 seconds, and a thread still alive afterwards is no
                // longer tracked.
                thread.join(10000);
            } catch (Exception e) {
            }
        }
        serviceThreadGroup.clear();

        running = false;
        logger.info("Server stop ok.");

    }

    @Override
    public synchronized void destroy() throws LifecycleException {
        // Only stops; a later start() still works and reuses the thread group.
        stop();
        logger.info("Server exit ok.");
    }
}
