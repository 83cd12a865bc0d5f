/*
 * Writes one message object to a connection's stream for the given context.
 */
package com.lornelix.commons.ssf;

import java.io.OutputStream;

/**
 * 消息发送器
 */
public interface Sender {

    void send(ServiceContext context, OutputStream stream, Object message) throws Exception;
}
