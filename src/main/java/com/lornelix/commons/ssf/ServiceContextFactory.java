package com.lornelix.commons.ssf;

/**
 * 服务上下文工厂
 */
public interface ServiceContextFactory {

    /**
     * @param source 请求来源 (TcpAcceptor, TcpClientRecvWorker 等)
     */
    ServiceContext getServiceContext(Object source);
}
