/*
 * Converts between raw objects and Message in both directions, given the request's ServiceContext.
 */
package com.lornelix.commons.ssf;

/**
 * 消息转换器
 */
public interface MessageConverter {

    /**
     * @return null 则丢弃该消息
     */
    Message toMessage(ServiceContext context, Object message) throws Exception;

    Object fromMessage(ServiceContext context, Message message) throws Exception;
}
