/*
 * Turns each complete HTTP request into the message handed to the next inbound handler. With
 * conversion on, GET requests and form-encoded POST requests become an insertion-ordered JSON
 * object holding the method, the request path and every parameter. Any other request, or any
 * request when conversion is off, passes on a copy of its raw body. The copy is needed because the
 * decoder base class releases the request once decode returns.
 */
package com.lornelix.commons.nsf.codec;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.HttpDataFactory;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 提取HTTP请求Content内容数据，并处理为JSON，放至后续ChannelHandler消息处理。
 */
public class HttpContentExtractor extends MessageToMessageDecoder<FullHttpRequest> {
    /**
     * When false, decode skips all parsing and forwards only a copy of the body bytes.
     */
    private final boolean convertParametersToJson;
    /**
     * Charset used to decode percent-escaped query and form values.
     */
    private final Charset charset;

    /**
     * Defaults to conversion on and the platform default charset.
     */
    public HttpContentExtractor() {
        this(true);
    }

    public HttpContentExtractor(boolean convertParametersToJson) {
        this(convertParametersToJson, Charset.defaultCharset());
    }

    public HttpContentExtractor(boolean convertParametersToJson, Charset charset) {
        this.convertParametersToJson = convertParametersToJson;
        this.charset = charset;
    }

    public HttpContentExtractor(boolean convertParametersToJson, String charset) {
        this.convertParametersToJson = convertParametersToJson;
        this.charset = Charset.forName(charset);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, FullHttpRequest msg, List<Object> out) throws Exception {
        if (!convertParametersToJson) {
            out.add(msg.content().copy());
            return;
        }

        if (msg.method() == HttpMethod.GET) {
            // The true flag keeps keys in insertion order, so HttpMethod and RequestPath come
            // first; a parameter named either of these replaces that entry.
            JSONObject root = new JSONObject(true);
            root.put("HttpMethod", "GET");

            QueryStringDecoder qsd = new QueryStringDecoder(msg.uri(), charset);
            root.put("RequestPath", qsd.path());
            for (Map.Entry<String, List<String>> entry : qsd.parameters().entrySet()) {
                String key = entry.getKey();
                List<String> valueList = entry.getValue();
                // A name seen once maps to a plain string and a repeated name to an array, e.g.
                // ?a=1&a=2&b=3 gives a: ["1","2"] and b: "3".
                if (valueList.size() <= 1) {
                    root.put(key, valueList.get(0));
                } else
                    root.put(key, new JSONArray(new java.util.ArrayList<Object>(valueList)));
            }
            out.add(root);
        } else if (msg.method() == HttpMethod.POST) {
            if (StringUtils.containsIgnoreCase(msg.headers().get(HttpHeaderNames.CONTENT_TYPE), "x-www-form-urlencoded")) {
                JSONObject root = new JSONObject(true);
                root.put("HttpMethod", "POST");

                // Query parameters in the URI are collected first, so a body field of the same
                // name overwrites them below.
                QueryStringDecoder qsd = new QueryStringDecoder(msg.uri(), charset);
                root.put("RequestPath", qsd.path());
                for (Map.Entry<String, List<String>> entry : qsd.parameters().entrySet()) {
                    String key = entry.getKey();
                    List<String> valueList = entry.getValue();
                    if (valueList.size() <= 1) {
                        root.put(key, valueList.get(0));
                    } else
                        root.put(key, new JSONArray(new java.util.ArrayList<Object>(valueList)));
                }

                // Values up to 16 KB stay in memory and larger ones go to disk-backed storage.
                HttpDataFactory factory = new DefaultHttpDataFactory(16 * 1024, charset);
                HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(factory, msg, charset);
                decoder.offer(msg);
                for (InterfaceHttpData data : decoder.getBodyHttpDatas()) {
                    // Each body field is put under its name in turn, so a repeated body field
                    // keeps only its last value.
                    Attribute attribute = (Attribute) data;
                    root.put(attribute.getName(), attribute.getValue());
                }
                // Releases the stored values once they have been copied into the JSON object.
                decoder.destroy();
                out.add(root);
            } else {
                out.add(msg.content().copy());
            }
        } else {
            out.add(msg.content().copy());
        }
    }
}
