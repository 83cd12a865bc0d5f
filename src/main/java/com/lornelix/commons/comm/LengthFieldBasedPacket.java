/*
 * Base for packets whose content goes behind a length field. Subclasses build the framed bytes in
 * getBuffer and parse them in receive. Here send writes getBuffer to the stream, and receiveBody
 * and sendBody just call receive and send, so the header is not handled on its own. size also
 * builds the full frame, prefix included.
 */
package com.lornelix.commons.comm;

import com.lornelix.commons.MyException;
import com.lornelix.commons.util.HexDump;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class LengthFieldBasedPacket implements Packet {

    protected final Log logger = LogFactory.getLog(getClass());

    protected PacketHeader header;

    /**
     * Never null while set through setContent, which subclasses rely on when they read
     * content.length.
     */
    protected byte[] content = new byte[0];

    public byte[] getContent() {
        return content;
    }

    /**
     * A null argument becomes an empty array, so a later getBuffer frames zero content bytes.
     */
    public void setContent(byte[] content) {
        if (content != null) {
            this.content = content;
        } else {
            this.content = new byte[0];
        }
    }

    @Override
    public PacketHeader getHeader() {
        return header;
    }

    @Override
    public void receiveBody(InputStream in) throws IOException, MyException {
        this.receive(in);
    }

    @Override
    public void send(OutputStream out) throws IOException {
        byte[] buf = this.getBuffer();
        if (logger.isDebugEnabled()) {
            logger.debug("发送数据" + buf.length + "字节");
            String raw = HexDump.toHexString(buf);
            logger.debug("数据内容(RAW)[" + raw + "]");
        }
        out.write(this.getBuffer());
    }

    @Override
    public void sendBody(OutputStream out) throws IOException {
        this.send(out);
    }

    @Override
    public void setHeader(PacketHeader header) {
        this.header = header;
    }

    /**
     * Counts the length prefix too: 5 content bytes under a 4-byte prefix give 9.
     */
    @Override
    public int size() {
        return this.getBuffer().length;
    }

}
