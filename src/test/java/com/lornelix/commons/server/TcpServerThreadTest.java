/*
 * Runs TcpServerThread, SSLTcpServerThread and TcpServiceLoader on loopback ports and talks to
 * them with framed requests; UPPER answers each 4-byte big-endian length frame with the service
 * name, a colon and the upper-cased text. Server threads run on their own Java threads, so connect
 * retries until the port is bound, and each test stops its servers and joins them. Two tests
 * instead race a container's add and remove loop against its cleanup on another thread and pass
 * when the cleanup call throws nothing.
 */
package com.lornelix.commons.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lornelix.commons.comm.BigEndianIntLenPacket;
import com.lornelix.commons.comm.EmptyPacketHeader;
import com.lornelix.commons.comm.Handler;
import com.lornelix.commons.comm.HandlerContext;
import com.lornelix.commons.comm.HandlerFactory;
import com.lornelix.commons.comm.Packet;
import com.lornelix.commons.comm.PacketHeader;
import com.lornelix.commons.comm.TcpClientConfig;
import com.lornelix.commons.util.TcpUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

public class TcpServerThreadTest {

    /** A caller's factory: 4-byte big-endian length frames, the reply is the request upper-cased. */
    static final HandlerFactory UPPER = new HandlerFactory() {
        public PacketHeader createHeader() {
            return new EmptyPacketHeader();
        }

        public Packet createPacket(PacketHeader header) {
            return new BigEndianIntLenPacket();
        }

        // A handler is made per request; for service "svc" and "abc" it returns "svc:ABC".
        public Handler createHandler(Packet request) {
            return new Handler() {
                public Packet handle(Packet request, HandlerContext ctx) {
                    BigEndianIntLenPacket res = new BigEndianIntLenPacket();
                    String s = new String(((BigEndianIntLenPacket) request).getContent());
                    res.setContent((ctx.getServiceName() + ":" + s.toUpperCase()).getBytes());
                    return res;
                }
            };
        }
    };

    /**
     * Binds port 0 to learn a free port number, then releases it for the server to bind.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static Socket connect(int port) throws Exception {
        // Retries every 50 ms and rethrows the failure of the 62nd attempt (i = 61), about 3 s in
        // all, because the server thread binds its port only after it starts.
        for (int i = 0; ; i++) {
            try {
                return TcpUtil.connect(new TcpClientConfig("tcp://127.0.0.1:" + port + "?timeout=3000"));
            } catch (IOException e) {
                if (i > 60) throw e;
                Thread.sleep(50);
            }
        }
    }

    static String call(Socket s, String text) throws IOException {
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        // writeInt sends the length as 4 big-endian bytes; text.length() matches the byte count
        // for the ASCII text used here.
        out.writeInt(text.length());
        out.write(text.getBytes());
        out.flush();
        DataInputStream in = new DataInputStream(s.getInputStream());
        // Reads the answer's 4-byte length, then exactly that many bytes.
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b);
    }

    static Thread run(TcpServerThread server) {
        Thread t = new Thread(server);
        t.start();
        return t;
    }

    @Test
    public void shortAndPersistentConnections() throws Exception {
        int p1 = freePort(), p2 = freePort();
        TcpServerThread shortServer = new TcpServerThread("short", "127.0.0.1", p1, 1000, 10,
                new TcpClientThread("svc", UPPER));
        TcpServerThread persistent = new TcpServerThread("persistent", "127.0.0.1", p2, 1000, 10,
                new TcpClientThread("svc", UPPER), true, false, true, -1);
        Thread t1 = run(shortServer), t2 = run(persistent);
        try (Socket s = connect(p1)) {
            assertEquals("svc:ABC", call(s, "abc"));
            // The short-connection server closes after one answer, seen as end of stream; the
            // persistent one below answers two requests on the same socket.
            assertEquals(-1, s.getInputStream().read());
        }
        try (Socket s = connect(p2)) {
            assertEquals("svc:ONE", call(s, "one"));
            assertEquals("svc:TWO", call(s, "two"));
        }
        shortServer.stop();
        persistent.stop();
        t1.join(5000);
        t2.join(5000);
    }

    @Test
    public void loaderStartsStopsAndStartsAgain() throws Exception {
        int port = freePort();
        TcpServerThread server = new TcpServerThread("s", "127.0.0.1", port, 1000, 10,
                new TcpClientThread("loaded", UPPER));
        TcpServiceLoader loader = new TcpServiceLoader();
        loader.setServiceName("loader");
        loader.setServerThreadSet(Collections.singleton(server));
        for (int round = 0; round < 2; round++) {
            // The second round starts the same server thread set on the same port again after
            // onStop, so "x1" must give "loaded:X1".
            loader.onStart();
            try (Socket s = connect(port)) {
                assertEquals("loaded:X" + round, call(s, "x" + round));
            }
            loader.onStop();
        }
    }

    @Test
    public void connectionPastMaxConnectionIsClosed() throws Exception {
        int port = freePort();
        TcpServerThread server = new TcpServerThread("max", "127.0.0.1", port, 2000, 10,
                new TcpClientThread("svc", UPPER));
        Thread t = run(server);
        List<Socket> idle = new ArrayList<Socket>();
        try {
            // The ten connections send nothing, so each keeps one server slot busy; the sleep
            // after gives the server time to take them all.
            for (int i = 0; i < 10; i++) {
                idle.add(connect(port));
            }
            Thread.sleep(200);
            try (Socket extra = connect(port)) {
                int r;
                // The extra connection counts as refused whether the server closes it (end of
                // stream) or resets it.
                try {
                    r = extra.getInputStream().read();
                } catch (IOException reset) {
                    r = -1;
                }
                assertEquals(-1, r);
            }
            // The pool threads that are busy still serve their clients.
            assertEquals("svc:OK", call(idle.get(0), "ok"));
        } finally {
            for (Socket s : idle) s.close();
            server.stop();
            t.join(5000);
        }
    }

    @Test
    public void emptyPoolsAreClearedWhileSocketsArrive() throws Exception {
        final TcpConnectionManager manager = new TcpConnectionManager();
        final Socket[] sockets = new Socket[16];
        for (int i = 0; i < sockets.length; i++) {
            final InetAddress client = InetAddress.getByAddress(new byte[] {10, 0, 0, (byte) i});
            sockets[i] = new Socket() {
                public InetAddress getInetAddress() {
                    return client;
                }
            };
        }
        Thread t = new Thread() {
            public void run() {
                for (int i = 0; i < 100000; i++) {
                    Socket s = sockets[i % sockets.length];
                    // addSocket returns the pool the socket went into; removing the socket at once
                    // leaves that pool empty for clearEmptySocketPool to find.
                    manager.addSocket(s).remove(s);
                }
            }
        };
        t.start();
        // The test passes when clearEmptySocketPool keeps running without an exception on this
        // thread while t adds and removes.
        while (t.isAlive()) {
            manager.clearEmptySocketPool();
        }
    }

    @Test
    public void sslServerWithClasspathKeyStore() throws Exception {
        File dir = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
        // The store is written next to the test classes so the classpath: paths below find it.
        File ks = new File(dir, "net-test-server.p12");
        java.security.KeyStore trust = TestKeyStore.create(ks, "secret");

        SSLConfigInfo conf = new SSLConfigInfo();
        conf.setSslType("TLS");
        conf.setKeyManagerAlgorithm("SunX509");
        conf.setKeyStoreType("PKCS12");
        conf.setKeyStoreFile("classpath:net-test-server.p12");
        conf.setKeyStorePassword("secret");
        conf.setKeyPassword("secret");
        // The same store, from the class path, holds the certificate client keys are checked against.
        conf.setTrustStoreFile("classpath:net-test-server.p12");
        conf.setTrustStoreType("PKCS12");
        conf.setTrustStorePassword("secret");
        conf.setTrustManagerAlgorithm(TrustManagerFactory.getDefaultAlgorithm());
        // Client authentication is required; the client gets through because it offers the same
        // self-signed key the server trusts.
        conf.setNeedClientAuth(true);
        int port = freePort();
        SSLTcpServerThread server = new SSLTcpServerThread(conf, "ssl", "127.0.0.1", port, 10, 3000,
                new TcpClientThread("tls", UPPER));
        Thread t = run(server);
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext ctx = SSLContext.getInstance("TLS");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            // The client uses the same store as its key and trust material, so each side trusts
            // the other's certificate.
            kmf.init(trust, "secret".toCharArray());
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            // A plain connect with retries waits until the server listens, and is closed before
            // the TLS socket is made.
            connect(port).close();
            try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port)) {
                s.setSoTimeout(3000);
                s.startHandshake();
                // Longer than maxConnection (10) in ms: the client timeout must be the 3000 ms given.
                Thread.sleep(100);
                assertEquals("tls:SECURE", call(s, "secure"));
                assertTrue(s.getSession().getProtocol().startsWith("TLS"));
            }
        } finally {
            server.stop();
            t.join(5000);
            // Removes the generated key store once the server has stopped.
            ks.delete();
        }
    }
}
