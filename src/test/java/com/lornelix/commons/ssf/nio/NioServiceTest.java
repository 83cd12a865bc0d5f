/*
 * Checks that NioService, wired by TcpServiceTest.echoService to one shared Transport, reads a
 * length-prefixed request and writes back the echo "R:" plus the body, using the same framing in
 * the reply. Before each exchange the test reassigns the transport's receiver and sender while the
 * service keeps running, so each check depends on the service using the codec pair set at that
 * moment. The first test covers four binary framings, an empty frame and a space-padded decimal
 * length split across two writes. The second test stops a persistent service that has an idle
 * timeout and waits for every HashedWheelTimer thread to end.
 */
package com.lornelix.commons.ssf.nio;

import static com.lornelix.commons.ssf.TcpServiceTest.bytes;
import static org.junit.Assert.assertEquals;

import com.lornelix.commons.ssf.BigEndianIntLenMessageReceiver;
import com.lornelix.commons.ssf.BigEndianIntLenMessageSender;
import com.lornelix.commons.ssf.LittleEndianIntLenMessageReceiver;
import com.lornelix.commons.ssf.LittleEndianIntLenMessageSender;
import com.lornelix.commons.ssf.NumberStringLenMessageReceiver;
import com.lornelix.commons.ssf.NumberStringLenMessageSender;
import com.lornelix.commons.ssf.Receiver;
import com.lornelix.commons.ssf.Sender;
import com.lornelix.commons.ssf.TcpServiceTest;
import com.lornelix.commons.ssf.UnsignedShortLenMessageReceiver;
import com.lornelix.commons.ssf.UnsignedShortLenMessageSender;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

public class NioServiceTest {

    /**
     * Passed to the service by echoService, so reassigning its receiver and sender here changes
     * the framing the running service applies to later requests.
     */
    final TcpServiceTest.Transport transport = new TcpServiceTest.Transport();

    NioService service;

    /**
     * Installs the codec pair, then calls TcpServiceTest.exchange on the service port. An
     * IOException is taken to mean the port is not accepting yet, so it retries every 30 ms:
     * attempts i = 0 to 101, about 3 s in all, rethrowing the last failure.
     */
    byte[] exchange(Receiver r, Sender s, byte[] request) throws Exception {
        transport.receiver = r;
        transport.sender = s;
        for (int i = 0; ; i++) {
            try {
                return TcpServiceTest.exchange(service.getPort(), request);
            } catch (IOException notYetBound) {
                if (i > 100) throw notYetBound;
                Thread.sleep(30);
            }
        }
    }

    void check(Receiver r, Sender s, byte[] request, byte[] expected) throws Exception {
        // Arrays.toString is compared because assertEquals on two arrays checks identity, and the
        // strings also show the differing bytes in a failure.
        assertEquals(Arrays.toString(expected), Arrays.toString(exchange(r, s, request)));
    }

    @Test
    public void eachFramingCarriesAFrameAndItsAnswer() throws Exception {
        service = TcpServiceTest.echoService(new NioService(), transport);
        service.start();
        try {
            // A big-endian 4-byte length of 2 carries "hi", and the reply "R:hi" comes back with
            // length 4.
            check(new BigEndianIntLenMessageReceiver(), new BigEndianIntLenMessageSender(),
                    bytes(0, 0, 0, 2, "hi"), bytes(0, 0, 0, 4, "R:hi"));
            check(new LittleEndianIntLenMessageReceiver(), new LittleEndianIntLenMessageSender(),
                    bytes(2, 0, 0, 0, "hi"), bytes(4, 0, 0, 0, "R:hi"));
            check(new UnsignedShortLenMessageReceiver(), new UnsignedShortLenMessageSender(),
                    bytes(0, 2, "hi"), bytes(0, 4, "R:hi"));
            // A zero-length frame is expected to produce an empty reply with length 0, not "R:".
            check(new UnsignedShortLenMessageReceiver(), new UnsignedShortLenMessageSender(),
                    bytes(0, 0), bytes(0, 0));
            // A space-padded decimal length, as a sender with padChar ' ' writes it.
            NumberStringLenMessageReceiver nr = new NumberStringLenMessageReceiver();
            // The length field is 4 ASCII characters, so 12 is sent as "  12" and the reply's 14
            // as "  14".
            nr.setLengthBytes(4);
            NumberStringLenMessageSender ns = new NumberStringLenMessageSender();
            ns.setLengthBytes(4);
            ns.setPadChar(' ');
            transport.receiver = nr;
            transport.sender = ns;
            // The frame arrives in two parts, so the decoder must wait on the padded length.
            try (Socket s = new Socket("127.0.0.1", service.getPort())) {
                // A 5 s read timeout makes a decoder that never finishes fail the test instead of
                // blocking it.
                s.setSoTimeout(5000);
                // The "  12" field announces 12 bytes, but only "hello" (5 bytes) follows here; "
                // world!" supplies the other 7.
                s.getOutputStream().write(bytes("  12hello"));
                s.getOutputStream().flush();
                // The pause makes the two writes likely to arrive in separate reads, so the
                // decoder sees a partial body.
                Thread.sleep(100);
                s.getOutputStream().write(bytes(" world!"));
                // 18 = the 4-character length field + 14 bytes of "R:hello world!".
                byte[] b = new byte[18];
                new DataInputStream(s.getInputStream()).readFully(b);
                assertEquals("  14R:hello world!", new String(b));
            }
        } finally {
            // The service is stopped in finally, so a failed check still releases the port and its
            // threads.
            service.stop();
        }
    }

    @Test
    public void stopEndsTheIdleTimer() throws Exception {
        service = TcpServiceTest.echoService(new NioService(), transport);
        // A persistent connection stays open after the answer, which leaves the idle timer armed
        // when stop() is called.
        service.setPersistent(true);
        service.setMaxReadIdleTime(1000); // the idle timer closes the connection after the answer
        service.start();
        check(new BigEndianIntLenMessageReceiver(), new BigEndianIntLenMessageSender(),
                bytes(0, 0, 0, 2, "hi"), bytes(0, 0, 0, 4, "R:hi"));
        service.stop();
        for (int i = 0; i < 100 && timerThreads() > 0; i++) Thread.sleep(100); // the service loop wakes every 3 s
        assertEquals(0, timerThreads());
    }

    /**
     * Counts live threads whose stack contains any frame from a class whose name starts with
     * HashedWheelTimer, which includes its nested classes. The caller polls it up to 100 × 100 ms.
     */
    static long timerThreads() {
        return Thread.getAllStackTraces().values().stream().filter(t -> Arrays.stream(t)
                .anyMatch(e -> e.getClassName().startsWith("org.jboss.netty.util.HashedWheelTimer"))).count();
    }
}
