/*
 * Starts a NioServer on a free port with a pipeline each test puts together, then drives it over
 * real sockets or through EmbeddedChannel. start builds a SimpleChannelInitializer whose channels
 * get the test's codecs first and a SimpleChannelInboundHandler last, so DISPATCHER's handler sees
 * decoded messages and its answer leaves through the same codecs. Byte-level results are compared
 * as ISO-8859-1 text, and stop tears down the server and then the initializer after every test.
 */
package com.lornelix.commons.nsf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.lornelix.commons.Context;
import com.lornelix.commons.Dispatcher;
import com.lornelix.commons.Handler;
import com.lornelix.commons.nsf.codec.HttpContentExtractor;
import com.lornelix.commons.nsf.codec.HttpContentWrapper;
import com.lornelix.commons.nsf.codec.IntegerLengthFieldBasedFrameDecoder;
import com.lornelix.commons.nsf.codec.IntegerLengthFieldPrepender;
import com.lornelix.commons.nsf.codec.JsonDecoder;
import com.lornelix.commons.nsf.codec.JsonEncoder;
import com.lornelix.commons.nsf.codec.StringLengthFieldBasedFrameDecoder;
import com.lornelix.commons.nsf.codec.StringLengthFieldPrepender;
import com.lornelix.commons.nsf.timeout.CloseIdleChannelHandler;
import com.lornelix.commons.ssf.TcpServiceTest;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.EncoderException;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class NioServerTest {

    /** A caller's dispatcher: read events get a handler, the answer is built from the message. */
    static final Dispatcher DISPATCHER = new Dispatcher() {
        // Only CHANNEL_READ events get a handler; any other event type yields null.
        public Handler dispatch(Context context) {
            ChannelEvent e = (ChannelEvent) context.get(ChannelEvent.class.getName());
            if (!ChannelEvent.CHANNEL_READ.equals(e.getEventType())) return null;
            return new Handler() {
                public Object handle(Context context) {
                    // With an InboundMessage in the context, its message is read as a JSONObject
                    // and answered as {"echo": name}, so {"name":"x"} gives {"echo":"x"}.
                    InboundMessage in = (InboundMessage) context.get(InboundMessage.class.getName());
                    if (in != null) {
                        JSONObject json = (JSONObject) in.getMessage();
                        JSONObject res = new JSONObject();
                        res.put("echo", json.getString("name"));
                        return res;
                    }
                    // Otherwise the raw event message is used: a ByteBuf is read as UTF-8,
                    // anything else by toString, and the answer is a new buffer of "R:" plus that
                    // text, so "hi" gives "R:hi".
                    ChannelEvent e = (ChannelEvent) context.get(ChannelEvent.class.getName());
                    Object m = e.getMessage();
                    String s = m instanceof ByteBuf ? ((ByteBuf) m).toString(StandardCharsets.UTF_8) : m.toString();
                    return Unpooled.copiedBuffer("R:" + s, StandardCharsets.UTF_8);
                }
            };
        }
    };

    /**
     * Lets each test put its own decoders and encoders into the pipeline ahead of the inbound
     * handler.
     */
    interface Codecs {
        void add(ChannelPipeline p);
    }

    NioServer server;
    SimpleChannelInitializer initializer;

    int start(final Codecs codecs) throws Exception {
        initializer = new SimpleChannelInitializer() {
            // The codecs go in first and the handler last, so inbound data is decoded before
            // dispatch and the handler's answer passes back through the codecs on its way out;
            // executor and dispatcher are the initializer's own, the latter set from DISPATCHER
            // below.
            protected void initChannel(Channel ch) {
                codecs.add(ch.pipeline());
                SimpleChannelInboundHandler h = new SimpleChannelInboundHandler();
                h.setExecutor(executor);
                h.setDispatcher(dispatcher);
                ch.pipeline().addLast(h);
            }
        };
        initializer.setDispatcher(DISPATCHER);
        initializer.setCoreThreadSize(2);
        initializer.init();
        server = new NioServer();
        server.setName("nsf-test");
        // Port 0 lets the system pick a free port; the bound one is read back from the server
        // channel and returned to the test.
        server.setPort(0);
        server.setChannelInitializer(initializer);
        server.start();
        return ((InetSocketAddress) server.channelFuture.channel().localAddress()).getPort();
    }

    @After
    public void stop() throws Exception {
        server.destroy();
        initializer.destroy();
    }

    /**
     * ISO-8859-1 maps every byte to one char, so byte arrays compare as strings with readable
     * failure messages.
     */
    static String text(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void integerLengthFields() throws Exception {
        int port = start(new Codecs() {
            public void add(ChannelPipeline p) {
                p.addLast(new IntegerLengthFieldBasedFrameDecoder(2, 16));
                p.addLast(new IntegerLengthFieldPrepender(2));
            }
        });
        // A two-byte length 00 02 and "hi" come back as 00 04 and "R:hi".
        assertEquals(text(TcpServiceTest.bytes(0, 4, "R:hi")),
                text(TcpServiceTest.exchange(port, TcpServiceTest.bytes(0, 2, "hi"))));
    }

    @Test
    public void overLongFrameIsDiscarded() throws Exception {
        int port = start(new Codecs() {
            public void add(ChannelPipeline p) {
                p.addLast(new IntegerLengthFieldBasedFrameDecoder(4, 4));
                p.addLast(new IntegerLengthFieldPrepender(4));
            }
        });
        // The 5-byte frame is dropped whole; the 2-byte one after it is answered.
        assertEquals(text(TcpServiceTest.bytes(0, 0, 0, 4, "R:ok")), text(TcpServiceTest.exchange(port,
                TcpServiceTest.bytes(0, 0, 0, 5, "12345", 0, 0, 0, 2, "ok"))));
    }

    @Test
    public void stringLengthFieldsAndJson() throws Exception {
        int port = start(new Codecs() {
            public void add(ChannelPipeline p) {
                p.addLast(new StringLengthFieldBasedFrameDecoder(4, 1024));
                p.addLast(new StringLengthFieldPrepender(4));
                p.addLast(new JsonDecoder("UTF-8", true));
                p.addLast(new JsonEncoder("UTF-8"));
            }
        });
        String req = "{\"name\":\"x\"}";
        // The request's prefix is "00" plus its 12 chars, giving "0012"; the answer {"echo":"x"}
        // is also 12 chars, so it too comes back under "0012".
        assertEquals("0012{\"echo\":\"x\"}",
                text(TcpServiceTest.exchange(port, TcpServiceTest.bytes("00" + req.length() + req))));
        // A body whose length doesn't fit the width (3 digits in 2, 300 in one byte) fails to encode.
        for (EmbeddedChannel ch : new EmbeddedChannel[] {new EmbeddedChannel(new StringLengthFieldPrepender(2)),
                new EmbeddedChannel(new IntegerLengthFieldPrepender(1))}) {
            try {
                ch.writeOutbound(Unpooled.wrappedBuffer(new byte[300]));
                fail();
            } catch (EncoderException expected) {
            }
            // After the failed write nothing was queued outbound, not even a length prefix.
            assertNull(ch.readOutbound());
        }
    }

    @Test
    public void httpQueryBecomesJson() throws Exception {
        int port = start(new Codecs() {
            public void add(ChannelPipeline p) {
                p.addLast(new HttpServerCodec());
                p.addLast(new HttpObjectAggregator(4096));
                p.addLast(new HttpContentExtractor(true, "UTF-8"));
                p.addLast(new HttpContentWrapper());
            }
        });
        // The repeated a becomes a JSON array and the single b a plain string, next to the method
        // and path; the handler's "R:" plus that JSON comes back in a 200 response.
        String res = text(TcpServiceTest.exchange(port,
                TcpServiceTest.bytes("GET /q?a=1&a=2&b=3 HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n")));
        assertTrue(res, res.startsWith("HTTP/1.1 200 OK"));
        assertTrue(res, res.endsWith("R:{\"HttpMethod\":\"GET\",\"RequestPath\":\"/q\",\"a\":[\"1\",\"2\"],\"b\":\"3\"}"));
        // A urlencoded POST with its body from a pool without caches: the form decoder gives back what it took.
        PooledByteBufAllocator pool = new PooledByteBufAllocator(false, 1, 0, 8192, 11, 0, 0, false);
        FullHttpRequest post = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/p?a=1",
                pool.heapBuffer().writeBytes("b=2&c=3".getBytes()));
        post.headers().set("Content-Type", "application/x-www-form-urlencoded");
        EmbeddedChannel ch = new EmbeddedChannel(new HttpContentExtractor(true, "UTF-8"));
        ch.writeInbound(post);
        // Query field a and form fields b and c end up in one JSON object.
        assertEquals("{\"HttpMethod\":\"POST\",\"RequestPath\":\"/p\",\"a\":\"1\",\"b\":\"2\",\"c\":\"3\"}", ch.readInbound().toString());
        // With one heap arena and no caches, a released buffer goes straight back to the arena, so
        // zero active allocations shows the POST body was released.
        assertEquals(0, pool.metric().heapArenas().get(0).numActiveAllocations());
    }

    @Test
    public void idleChannelIsClosed() throws Exception {
        int port = start(new Codecs() {
            public void add(ChannelPipeline p) {
                // All-idle is 200 ms with no reader or writer limit, so a connection that sends
                // nothing is closed by CloseIdleChannelHandler.
                p.addLast(new IdleStateHandler(0, 0, 200, TimeUnit.MILLISECONDS));
                p.addLast(new CloseIdleChannelHandler());
            }
        });
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(3000);
            long t0 = System.currentTimeMillis();
            InputStream in = s.getInputStream();
            // The server's close shows up as end of stream; had it never come, the 3000 ms socket
            // timeout would throw instead.
            assertEquals(-1, in.read());
            // 150 rather than 200 leaves room for timer and clock coarseness while still proving
            // the close was not immediate.
            assertTrue(System.currentTimeMillis() - t0 >= 150);
        }
    }
}
