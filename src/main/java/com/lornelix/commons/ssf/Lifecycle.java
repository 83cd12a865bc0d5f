/*
 * Declares init, start, stop and destroy, each of which may throw LifecycleException, plus adding,
 * listing and removing LifecycleListener objects.
 */
package com.lornelix.commons.ssf;

/**
 * 生命周期
 */
public interface Lifecycle {

    void init() throws LifecycleException;

    void start() throws LifecycleException;

    void stop() throws LifecycleException;

    void destroy() throws LifecycleException;

    void addLifecycleListener(LifecycleListener listener);

    LifecycleListener[] findLifecycleListeners();

    void removeLifecycleListener(LifecycleListener listener);
}
