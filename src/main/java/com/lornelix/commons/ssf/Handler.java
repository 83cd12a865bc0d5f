/*
 * Each call receives one request's ServiceContext and may throw.
 */
package com.lornelix.commons.ssf;

/**
 * 业务处理器，返回非null时作为应答发回连接
 */
public interface Handler {

    Object handle(ServiceContext context) throws Exception;
}
