/*
 * Holds the shared helpers for the ssf tests (a switchable Transport, the ECHO handler, free-port
 * lookup, raw byte exchange and a byte builder) and uses them to test TcpService. Before each test
 * a fresh echo service named "test" starts on a loopback port with a 3000 ms read timeout; check
 * sets the receiver and sender the next connection will use and compares the raw answer. Other
 * cases cover handler chains, dropped frames, the connection limit, restarts while the old thread
 * winds down, the bootstrap, and a snapshot race on TcpConnectionGroup.
 */
package com.lornelix.commons.ssf;

import static org.junit.Assert.assertEquals;

import com.lornelix.commons.comm.HeartbeatPacket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TcpServiceTest {

    /** A caller's transport factory: the receiver and sender in use are set per case. */
    public static class Transport implements TransportFactory {
        /**
         * volatile, since the test thread swaps these while service threads read them; a set
         * delegate takes over from both fields.
         */
        public volatile TransportFactory delegate;
        public volatile Receiver receiver;
        public volatile Sender sender;

        public Receiver getReceiver(ServiceContext ctx) {
            return delegate != null ? delegate.getReceiver(ctx) : receiver;
        }

        public Sender getSender(ServiceContext ctx) {
            return delegate != null ? delegate.getSender(ctx) : sender;
        }
    }

    /** A caller's handler: heartbeats go back as they came, anything else as "R:" + text. */
    public static final Handler ECHO = new Handler() {
        public Object handle(ServiceContext ctx) {
            Object m = ctx.getMessage();
            if (m instanceof HeartbeatPacket) return m;
            // byte[] messages are answered as bytes and anything else as a String, so the answer
            // keeps the form the receiver gave.
            String s = m instanceof byte[] ? new String((byte[]) m) : m.toString();
            return m instanceof byte[] ? ("R:" + s).getBytes() : "R:" + s;
        }
    };

    public static final Dispatcher TO_ECHO = new Dispatcher() {
        public Handler dispatch(ServiceContext ctx) {
            return ECHO;
        }
    };

    /**
     * Binds port 0 to learn a free port number and releases it before returning.
     */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The service on a free loopback port, echoing over the given transport. */
    public static <T extends TcpService> T echoService(T service, TransportFactory transport) throws IOException {
        service.setBindAddr("127.0.0.1");
        service.setPort(freePort());
        service.setTransportFactory(transport);
        service.setDispatcher(TO_ECHO);
        return service;
    }

    /** Sends raw bytes and reads everything until the service closes the connection. */
    public static byte[] exchange(int port, byte[] request) throws Exception {
        // Reads 256-byte chunks until end of stream, so it returns only once the service closes
        // the connection; if no close comes within 5 s the read times out and throws.
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write(request);
            s.getOutputStream().flush();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = s.getInputStream();
            byte[] b = new byte[256];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    public static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            // Each String adds its bytes and each Integer one byte of its low 8 bits, so bytes(0,
            // 0, 0, 2, "hi") is 00 00 00 02 68 69.
            if (p instanceof String) out.write(((String) p).getBytes(), 0, ((String) p).length());
            else out.write(((Integer) p).intValue());
        }
        return out.toByteArray();
    }

    TcpService service;
    Transport transport = new Transport();

    @Before
    public void start() throws Exception {
        service = echoService(new TcpService(), transport);
        service.setName("test");
        service.setReadTimeout(3000);
        service.start();
    }

    @After
    public void stop() {
        service.stop();
    }

    void check(Receiver r, Sender s, byte[] request, byte[] expected) throws Exception {
        // The receiver and sender are set before connecting, so the connection that exchange opens
        // uses them; Arrays.toString gives readable byte lists on failure.
        transport.receiver = r;
        transport.sender = s;
        assertEquals(Arrays.toString(expected), Arrays.toString(exchange(service.getPort(), request)));
    }

    @Test
    public void eachFramingCarriesAFrameAndItsAnswer() throws Exception {
        check(new BigEndianIntLenMessageReceiver(), new BigEndianIntLenMessageSender(),
                bytes(0, 0, 0, 2, "hi"), bytes(0, 0, 0, 4, "R:hi"));
        check(new LittleEndianIntLenMessageReceiver(), new LittleEndianIntLenMessageSender(),
                bytes(2, 0, 0, 0, "hi"), bytes(4, 0, 0, 0, "R:hi"));
        // Length 01 00 is 256 x's; the 258-byte answer goes out under 01 02.
        check(new UnsignedShortLenMessageReceiver(), new UnsignedShortLenMessageSender(),
                bytes(1, 0, new String(new char[256]).replace('\0', 'x')),
                bytes(1, 2, "R:" + new String(new char[256]).replace('\0', 'x')));
        // A zero length is a heartbeat, answered by a bare 00 00.
        check(new UnsignedShortLenMessageReceiver(), new UnsignedShortLenMessageSender(),
                bytes(0, 0), bytes(0, 0));
        // An answer longer than 65535 bytes is not sent under a wrapped length.
        check(new UnsignedShortLenMessageReceiver(), new UnsignedShortLenMessageSender(),
                bytes(255, 254, new String(new char[65534]).replace('\0', 'x')), new byte[0]);
        NumberStringLenMessageReceiver nr = new NumberStringLenMessageReceiver();
        nr.setLengthBytes(4);
        NumberStringLenMessageSender ns = new NumberStringLenMessageSender();
        ns.setLengthBytes(4);
        ns.setPadChar(' ');
        // With 4 length chars padded by spaces, "   2" frames "hi" and "   4" frames "R:hi".
        check(nr, ns, bytes("   2hi"), bytes("   4R:hi"));
        transport.delegate = new StringMessageTransportFactory();
        // The delegate now supplies both sides, and the string transport takes "hi" with no length
        // prefix.
        assertEquals("R:hi", new String(exchange(service.getPort(), bytes("hi"))));
    }

    @Test
    public void handlerChainAnswersWithEveryResult() throws Exception {
        HandlerChain chain = new HandlerChain();
        chain.addHandler(new Handler() {
            public Object handle(ServiceContext ctx) {
                return "R:" + new String((byte[]) ctx.getMessage());
            }
        });
        // addHandler takes a single handler or a list; this second handler answers with the
        // service name, "test".
        chain.addHandler(Collections.singletonList(new Handler() {
            public Object handle(ServiceContext ctx) {
                return ctx.getServiceName();
            }
        }));
        final Handler h = chain;
        service.setDispatcher(new Dispatcher() {
            public Handler dispatch(ServiceContext ctx) {
                return h;
            }
        });
        // The chain answers with the list of both results, "[R:a, test]", 11 bytes under a 00 00
        // 00 0B length.
        check(new BigEndianIntLenMessageReceiver(), new BigEndianIntLenMessageSender(),
                bytes(0, 0, 0, 1, "a"), bytes(0, 0, 0, 11, "[R:a, test]"));
    }

    @Test
    public void overLongAndShortFramesGetNoAnswer() throws Exception {
        BigEndianIntLenMessageReceiver r = new BigEndianIntLenMessageReceiver();
        r.setMaxPacketSize(8);
        // A 9-byte frame over the maximum of 8 gets no answer, only the close.
        check(r, new BigEndianIntLenMessageSender(), bytes(0, 0, 0, 9, "123456789"), new byte[0]);
        // Declared 5, sent 3, then the client half-closes: the frame is dropped.
        transport.receiver = new BigEndianIntLenMessageReceiver();
        try (Socket s = new Socket("127.0.0.1", service.getPort())) {
            s.setSoTimeout(5000);
            s.getOutputStream().write(bytes(0, 0, 0, 5, "abc"));
            s.shutdownOutput();
            // End of stream with no answer bytes shows the partial frame was dropped.
            assertEquals(-1, s.getInputStream().read());
        }
    }

    @Test
    public void atMostMaxConnectionAreAdmitted() throws Exception {
        // Set on the running service, the limit applies to the four connections opened next.
        service.setMaxConnection(3);
        transport.receiver = new BigEndianIntLenMessageReceiver();
        transport.sender = new BigEndianIntLenMessageSender();
        Socket[] s = new Socket[4];
        try {
            for (int i = 0; i < 4; i++) {
                s[i] = new Socket("127.0.0.1", service.getPort());
                s[i].setSoTimeout(2000); // below the service's read timeout
            }
            assertEquals(-1, s[3].getInputStream().read()); // the fourth is closed at once
            for (int i = 0; i < 3; i++) {
                s[i].getOutputStream().write(bytes(0, 0, 0, 1, "" + i));
                byte[] answer = new byte[7];
                new DataInputStream(s[i].getInputStream()).readFully(answer);
                // Each answer is the length 00 00 00 03 followed by "R:" and the digit, so bytes 4
                // to 6 hold the text.
                assertEquals("R:" + i, new String(answer, 4, 3));
            }
        } finally {
            for (Socket c : s) if (c != null) c.close();
        }
    }

    @Test
    public void groupSnapshotWhileConnectionsComeAndGo() throws Exception {
        final TcpConnectionGroup group = new TcpConnectionGroup();
        final TcpConnection c = new TcpConnection();
        Thread t = new Thread() {
            public void run() {
                for (int i = 0; i < 100000; i++) {
                    group.add(c);
                    group.remove(c);
                }
            }
        };
        t.start();
        while (t.isAlive()) {
            // The test passes when getArray throws nothing while t adds and removes the same
            // connection.
            group.getArray();
        }
    }

    @Test
    public void separatePoolsTakeAnAcceptorPoolAbove128() throws Exception {
        TcpService s = echoService(new TcpService(), new StringMessageTransportFactory());
        s.setWorkInSameThread(false);
        // With acceptors and workers on separate pools, an acceptor pool of 200 still starts and
        // answers.
        s.setAcceptorPoolSize(200);
        s.start();
        try {
            assertEquals("R:hi", new String(exchange(s.getPort(), bytes("hi"))));
        } finally {
            s.stop();
        }
    }

    @Test
    public void startWhileTheStoppedThreadStillWindsDownListensAgain() throws Exception {
        transport.receiver = new BigEndianIntLenMessageReceiver();
        try (Socket idle = new Socket("127.0.0.1", service.getPort())) {
            Thread.sleep(200); // its acceptor now waits for a frame, which keeps the cleanup after stop busy
            service.stop();
            Thread.sleep(300);
            // The new start must listen and answer while the old thread's cleanup may still be
            // running.
            service.start();
            check(new BigEndianIntLenMessageReceiver(), new BigEndianIntLenMessageSender(),
                    bytes(0, 0, 0, 1, "a"), bytes(0, 0, 0, 3, "R:a"));
        }
    }

    @Test
    public void bootstrapStartsStopsAndStartsAgain() throws Exception {
        // The service from the setup is stopped first, so only the bootstrap's service runs here.
        service.stop();
        TcpService a = echoService(new TcpService(), new StringMessageTransportFactory());
        TcpServiceBootstrap boot = new TcpServiceBootstrap();
        boot.setServiceGroup(new LinkedHashSet<Object>(Collections.singleton(a)));
        for (int round = 0; round < 2; round++) {
            boot.start();
            byte[] answer = new byte[0];
            // Retries up to 100 times, 30 ms apart, while exchange fails before the port is bound
            // or returns nothing.
            for (int i = 0; i < 100 && answer.length == 0; i++) {
                try {
                    answer = exchange(a.getPort(), bytes("x" + round));
                } catch (IOException notYetBound) {
                    Thread.sleep(30);
                }
            }
            assertEquals("R:x" + round, new String(answer));
            // The second round shows the bootstrap can start its group again after a stop.
            boot.stop();
        }
    }
}
