/*
 * Parses each inbound buffer as a JSON object in the configured charset. It passes on either the
 * bare object or, with wrapper set, an InboundMessage carrying the object and the raw bytes. Empty
 * buffers and any input that fails to parse are dropped after logging, so no exception reaches the
 * pipeline.
 */
package com.lornelix.commons.nsf.codec;

import com.alibaba.fastjson.JSONObject;
import com.lornelix.commons.nsf.InboundMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 解析JSON内容至json对象，传至后续ChannelHandler消息处理。
 */
public class JsonDecoder extends MessageToMessageDecoder<ByteBuf> {
    private final Log logger = LogFactory.getLog(getClass());
    private final Charset charset;
    /**
     * When true, the output is an InboundMessage rather than the bare JSON object.
     */
    private final boolean wrapper;

    public JsonDecoder(String charsetName, boolean wrapper) {
        this.charset = Charset.forName(charsetName);
        this.wrapper = wrapper;
    }

    public JsonDecoder(Charset charset, boolean wrapper) {
        this.charset = charset;
        this.wrapper = wrapper;
    }

    public JsonDecoder() {
        this(Charset.defaultCharset(), false);
    }

    public JsonDecoder(Charset charset) {
        this(charset, false);
    }

    public JsonDecoder(String charsetName) {
        this(charsetName, false);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
        try {
            if (msg.readableBytes() <= 0) return;

            JSONObject json = JSONObject.parseObject(msg.toString(charset));
            if (wrapper) {
                InboundMessage wrapper = new InboundMessage();
                wrapper.setMessage(json);
                // Copies the bytes out because the buffer is released after decode returns;
                // neither toString nor getBytes moves the reader index, so both see the same
                // region.
                wrapper.setRawMessage(ByteBufUtil.getBytes(msg));
                out.add(wrapper);
            } else
                out.add(json);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }
}
