/*
 * Runs a TcpClientService against a persistent echo TcpService built from TcpServiceTest's
 * helpers, feeding it through a send Queue and reading answers from a recv Queue. client starts
 * the server first and then the client on the server's port with the same transport. The cases
 * cover heartbeats and bytes under unsigned-short framing, a stop and start on the same client,
 * and a start while the stopped client's old send worker is still held inside its queue.
 */
package com.lornelix.commons.ssf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lornelix.commons.comm.HeartbeatPacket;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class TcpClientServiceTest {

    /** A caller's queue. */
    static class Queue implements MessageQueue {
        /**
         * Unbounded; receive returns null when nothing arrives within the timeout.
         */
        final LinkedBlockingQueue<Message> q = new LinkedBlockingQueue<Message>();

        public void send(Message message) {
            q.add(message);
        }

        public Message receive(long timeoutMillis) throws InterruptedException {
            return q.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        }
    }

    static Message message(Object body) {
        Message m = new Message();
        m.setBody(body);
        return m;
    }

    /** Starts a persistent echo TcpService and a client on it, both with the given transport. */
    static TcpClientService client(TransportFactory transport, Queue send, Queue recv, TcpService server)
            throws Exception {
        server.setBindAddr("127.0.0.1");
        server.setPort(TcpServiceTest.freePort());
        server.setPersistent(true);
        server.setReadTimeout(3000);
        server.setTransportFactory(transport);
        server.setDispatcher(TcpServiceTest.TO_ECHO);
        // The server starts before the client is made, so its port is known and listening when the
        // client starts.
        server.start();
        TcpClientService client = new TcpClientService();
        client.setPort(server.getPort());
        client.setReceiveTimeout(3000);
        client.setTransportFactory(transport);
        client.setSendQueue(send);
        client.setRecvQueue(recv);
        client.start();
        return client;
    }

    @Test
    public void queuedMessagesAndHeartbeatsGoOutAndAnswersComeBack() throws Exception {
        TcpServiceTest.Transport t = new TcpServiceTest.Transport();
        t.receiver = new UnsignedShortLenMessageReceiver();
        t.sender = new UnsignedShortLenMessageSender();
        Queue send = new Queue(), recv = new Queue();
        TcpService server = new TcpService();
        TcpClientService client = client(t, send, recv, server);
        try {
            // ECHO returns heartbeats unchanged, so the first answer is a HeartbeatPacket and the
            // second "R:hi", in sending order.
            send.send(message(new HeartbeatPacket()));
            send.send(message("hi".getBytes()));
            Message hb = recv.receive(5000);
            assertTrue(hb.getBody() instanceof HeartbeatPacket);
            Message answer = recv.receive(5000);
            assertEquals("R:hi", new String((byte[]) answer.getBody()));
            // The answer's context carries the peer address, 127.0.0.1.
            assertEquals("127.0.0.1", answer.getContext().getClientAddress());
        } finally {
            client.stop();
            server.stop();
        }
    }

    @Test
    public void startWhileTheStoppedThreadStillWindsDownServesTheNewConnection() throws Exception {
        final AtomicBoolean hold = new AtomicBoolean();
        final CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        Queue send = new Queue() {
            public Message receive(long timeoutMillis) throws InterruptedException {
                // Only the first receive after hold is set is held: compareAndSet clears the flag,
                // so later receives go to the queue.
                if (hold.compareAndSet(true, false)) {
                    held.countDown();
                    release.await(); // keeps the old send worker, and so the old thread's cleanup, busy
                    throw new IllegalStateException("released");
                }
                return super.receive(timeoutMillis);
            }
        };
        Queue recv = new Queue();
        TcpService server = new TcpService();
        final TcpClientService client = client(new StringMessageTransportFactory(), send, recv, server);
        try {
            send.send(message("a"));
            assertEquals("R:a", recv.receive(5000).getBody());
            hold.set(true);
            // Waits until the old send worker is parked inside receive before stopping the client.
            assertTrue(held.await(5, TimeUnit.SECONDS));
            client.stop();
            Thread.sleep(1500);
            // start runs on its own thread, so the test thread stays free to release the held
            // worker.
            new Thread(() -> client.start()).start();
            Thread.sleep(300);
            // Releasing makes the old worker's receive throw; the message sent next must still be
            // answered over the new connection within 10 s.
            release.countDown();
            send.send(message("b"));
            assertEquals("R:b", recv.receive(10000).getBody());
        } finally {
            client.stop();
            server.stop();
        }
    }

    @Test
    public void stringFramingWorksOnTheClientSide() throws Exception {
        Queue send = new Queue(), recv = new Queue();
        TcpService server = new TcpService();
        TcpClientService client = client(new StringMessageTransportFactory(), send, recv, server);
        try {
            send.send(message("hello"));
            assertEquals("R:hello", recv.receive(5000).getBody());
            // A start after a stop connects again.
            client.stop();
            client.start();
            send.send(message("again"));
            assertEquals("R:again", recv.receive(10000).getBody());
        } finally {
            client.stop();
            server.stop();
        }
    }
}
