package com.lornelix.commons.ssf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StringMessageTransportFactory implements TransportFactory {
    public Receiver getReceiver(ServiceContext context) {
        return new StringMessageReceiver();
    }

    public Sender getSender(ServiceContext context) {
        return new StringMessageSender();
    }

    private class StringMessageSender implements Sender {
        public void send(ServiceContext context, OutputStream os, Object message) throws IOException {
            // Messages that are not Strings are not written. getBytes uses the platform default
            // charset.
            if (message instanceof String) {
                os.write(((String) message).getBytes());
            }
        }
    }

    private class StringMessageReceiver implements Receiver {
        public Object receive(ServiceContext context, InputStream is) throws IOException, ReceiveException {
            // The read timeout is taken as milliseconds and polled in one-second steps, so a
            // timeout of 2500 waits up to three seconds. An interrupted sleep still counts as a
            // full second. A TcpClientService context has no service: the connection's own
            // receive timeout is used there.
            int timeout = context.getService() != null ? context.getService().getReadTimeout()
                    : context.get(TcpConnection.class).getSoTimeout();

            int readCount = 0;
            while (is.available() <= 0 && readCount < timeout) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                } finally {
                    readCount += 1000;
                }
            }
            if (is.available() <= 0) {
                throw new ReceiveException("没有数据");
            } else {
                byte[] buff = new byte[is.available()];
                is.read(buff);
                return new String(buff);
            }
        }
    }
}
