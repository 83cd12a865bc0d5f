/*
 * Serializes each outbound JSON object to text and passes its bytes on as a buffer, the
 * counterpart of JsonDecoder.
 */
package com.lornelix.commons.nsf.codec;

import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.nio.charset.Charset;
import java.util.List;

/**
 * application to network
 */
public class JsonEncoder extends MessageToMessageEncoder<JSONObject> {
    private final Charset charset;

    public JsonEncoder() {
        this(Charset.defaultCharset());
    }

    public JsonEncoder(Charset charset) {
        this.charset = charset;
    }

    public JsonEncoder(String charsetName) {
        this(Charset.forName(charsetName));
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, JSONObject msg, List<Object> out) throws Exception {
        // The charset must match the one the receiving JsonDecoder uses, or non-ASCII text is
        // garbled.
        out.add(Unpooled.wrappedBuffer(msg.toJSONString().getBytes(charset)));
    }
}
