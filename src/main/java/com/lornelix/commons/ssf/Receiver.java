/*
 * Reads one message object from a connection's stream for the given context.
 */
package com.lornelix.commons.ssf;

import java.io.InputStream;

/**
 * 消息接收器，返回null表示没有消息
 */
public interface Receiver {

    Object receive(ServiceContext context, InputStream stream) throws Exception;
}
