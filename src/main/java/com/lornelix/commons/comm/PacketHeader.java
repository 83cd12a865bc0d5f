/*
 * Declares a message header that records its body's size and is read from and written to streams
 * as a buffer of its own size.
 */
package com.lornelix.commons.comm;

import com.lornelix.commons.MyException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 报文头
 */
public interface PacketHeader {

    int getBodySize();

    void setBodySize(int bodySize);

    byte[] getBuffer();

    void receive(InputStream in) throws IOException, MyException;

    void send(OutputStream out) throws IOException;

    int size();
}
