/*
 * Declares a message with a header and a byte buffer, sized by size(). It is read from an
 * InputStream and written to an OutputStream, either whole or body only.
 */
package com.lornelix.commons.comm;

import com.lornelix.commons.MyException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 报文
 */
public interface Packet {

    byte[] getBuffer();

    PacketHeader getHeader();

    void setHeader(PacketHeader header);

    int size();

    void receive(InputStream in) throws IOException, MyException;

    void receiveBody(InputStream in) throws IOException, MyException;

    void send(OutputStream out) throws IOException;

    void sendBody(OutputStream out) throws IOException;
}
