/*
 * The source argument is ignored; contexts are never cached or shared between calls.
 */
package com.lornelix.commons.ssf;

/**
 * 默认服务上下文工厂，每次创建一个新的{@link ServiceContext}
 */
public class DefaultServiceContextFactory implements ServiceContextFactory {

    public ServiceContext getServiceContext(Object source) {
        return new ServiceContext();
    }
}
