package com.lornelix.commons.ssf;

/**
 * 生命周期监听器
 */
public interface LifecycleListener {
}
