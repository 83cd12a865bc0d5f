/*
 * Declares one method returning the Handler chosen for a given context.
 */
package com.lornelix.commons.ssf;

/**
 * 按服务上下文分派处理器
 */
public interface Dispatcher {

    Handler dispatch(ServiceContext context);
}
