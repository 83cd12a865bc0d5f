package com.lornelix.commons.hsm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

/**
 * A device for the tests: a loopback server that reads one frame (2-byte big-endian length +
 * body) per connection, records the body and writes back the answer of the test's handler in
 * the same framing.
 */
public class FakeHsm implements AutoCloseable {

    public final List<byte[]> requests = new CopyOnWriteArrayList<>();
    private final ServerSocket server;

    public FakeHsm(UnaryOperator<byte[]> handler) throws IOException {
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    byte[] req = new byte[in.readUnsignedShort()];
                    in.readFully(req);
                    requests.add(req);
                    byte[] rsp = handler.apply(req);
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    out.writeShort(rsp.length);
                    out.write(rsp);
                    out.flush();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public HsmInfo info() {
        return new HsmInfo("127.0.0.1", server.getLocalPort(), 3000);
    }

    public String request(int i) {
        return new String(requests.get(i), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
