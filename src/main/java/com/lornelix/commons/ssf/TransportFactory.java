/*
 * Gives each connection's ServiceContext a Receiver for reading and a Sender for writing.
 */
package com.lornelix.commons.ssf;

/**
 * 传输工厂，为连接提供接收器和发送器
 */
public interface TransportFactory {

    Receiver getReceiver(ServiceContext context);

    Sender getSender(ServiceContext context);
}
