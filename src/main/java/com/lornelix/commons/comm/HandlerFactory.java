/*
 * Creates a header, a packet built on that header, and a handler chosen for that packet.
 */
package com.lornelix.commons.comm;

/**
 * 服务工厂，创建服务对应的报文头、报文和业务处理实例
 */
public interface HandlerFactory {

    PacketHeader createHeader();

    Packet createPacket(PacketHeader header);

    Handler createHandler(Packet request);
}
