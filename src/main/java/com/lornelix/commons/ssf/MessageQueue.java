/*
 * Declares sending a Message and receiving one with a wait bounded in milliseconds.
 */
package com.lornelix.commons.ssf;

/**
 * 消息队列
 */
public interface MessageQueue {

    void send(Message message) throws Exception;

    /**
     * @return 超时返回null
     */
    Message receive(long timeoutMillis) throws Exception;
}
