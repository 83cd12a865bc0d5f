/*
 * Stands for a packet with no bytes and no header: getBuffer gives an empty array, size is 0,
 * getHeader returns null rather than an EmptyPacketHeader, and the send, receive and setHeader
 * methods do nothing.
 */
package com.lornelix.commons.comm;

import com.lornelix.commons.MyException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EmptyPacket implements Packet {

    @Override
    public byte[] getBuffer() {
        return new byte[0];
    }

    @Override
    public PacketHeader getHeader() {
        return null;
    }

    @Override
    public void receive(InputStream in) throws IOException, MyException {
    }

    @Override
    public void receiveBody(InputStream in) throws IOException, MyException {
    }

    @Override
    public void send(OutputStream out) throws IOException {
    }

    @Override
    public void sendBody(OutputStream out) throws IOException {
    }

    @Override
    public void setHeader(PacketHeader header) {
    }

    @Override
    public int size() {
        return 0;
    }

}
