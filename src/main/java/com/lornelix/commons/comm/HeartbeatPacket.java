/*
 * Holds a heartbeat payload and an EmptyPacketHeader unless another header is set. getBuffer
 * returns the stored array and size its length through ArrayUtil.length; the receive and send
 * methods leave the streams untouched.
 */
package com.lornelix.commons.comm;

import com.lornelix.commons.MyException;
import com.lornelix.commons.util.ArrayUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HeartbeatPacket implements Packet {

    private PacketHeader header = new EmptyPacketHeader();

    private byte[] data = new byte[0];

    public HeartbeatPacket() {
    }

    /**
     * Keeps the caller's array reference, so later changes to that array show in getBuffer.
     */
    public HeartbeatPacket(byte[] data) {
        this.data = data;
    }

    @Override
    public byte[] getBuffer() {
        return data;
    }

    @Override
    public PacketHeader getHeader() {
        return header;
    }

    @Override
    public void setHeader(PacketHeader header) {
        this.header = header;
    }

    @Override
    public int size() {
        return ArrayUtil.length(this.getBuffer());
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

}
