/*
 * A header of zero length: it reports a body size of 0 and an empty buffer, ignores setBodySize,
 * and reads and writes nothing on the streams.
 */
package com.lornelix.commons.comm;

import com.lornelix.commons.MyException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EmptyPacketHeader implements PacketHeader {

    @Override
    public int getBodySize() {
        return 0;
    }

    @Override
    public byte[] getBuffer() {
        return new byte[0];
    }

    @Override
    public void receive(InputStream in) throws IOException, MyException {
    }

    @Override
    public void send(OutputStream out) throws IOException {
    }

    @Override
    public void setBodySize(int bodySize) {
    }

    @Override
    public int size() {
        return 0;
    }

}
