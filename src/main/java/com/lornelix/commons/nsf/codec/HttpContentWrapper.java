/*
 * Wraps each outbound byte buffer in a complete HTTP response with a fixed version, status and
 * header set, so handlers further up can write plain bytes.
 */
package com.lornelix.commons.nsf.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;

import java.util.List;

public class HttpContentWrapper extends MessageToMessageEncoder<ByteBuf> {
    private final HttpVersion version;
    private final HttpResponseStatus status;
    /**
     * Read on every encode, so later changes to this object show up in later responses.
     */
    private final HttpHeaders headers;

    /**
     * Defaults to HTTP/1.1, 200 OK and an empty header set.
     */
    public HttpContentWrapper() {
        this(new DefaultHttpHeaders());
    }

    public HttpContentWrapper(HttpHeaders headers) {
        this(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, headers);
    }

    public HttpContentWrapper(HttpVersion version, HttpResponseStatus status, HttpHeaders headers) {
        this.version = version;
        this.status = status;
        this.headers = headers;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, List out) throws Exception {
        FullHttpResponse response = new DefaultFullHttpResponse(version, status);
        response.headers().add(headers);
        // Taken before writeBytes, which advances msg's reader index and would leave 0 readable;
        // e.g. a 42-byte body gives Content-Length: 42.
        HttpUtil.setContentLength(response, msg.readableBytes());
        // Copies the bytes into the response's own buffer, since the encoder base class releases
        // msg after encode returns.
        response.content().writeBytes(msg);
        out.add(response);
    }
}
