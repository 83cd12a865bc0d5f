package com.lornelix.commons.comm;

/**
 * 业务处理，由{@link HandlerFactory}按请求报文创建
 */
public interface Handler {

    /**
     * @return 应答报文, null 表示不应答
     */
    Packet handle(Packet request, HandlerContext context) throws Exception;
}
