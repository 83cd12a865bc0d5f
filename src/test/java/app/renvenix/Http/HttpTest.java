/*
 * Tests Http's get, post, and async post and put against a JDK HttpServer on a free loopback port.
 * Its single handler replies with one line built from the request's method, raw query, Token
 * headers, Content-Type and body. Each test compares that line with the expected request, so
 * parameter encoding, repeated headers and default content types show up directly in the string.
 */
package app.renvenix.Http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Http against a JDK server that answers with what it received. */
public class HttpTest {

    private HttpServer server;
    private String url;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::echo);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/apps";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void echo(HttpExchange ex) throws java.io.IOException {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        try (InputStream is = ex.getRequestBody()) {
            is.transferTo(in);
        }
        // get("Token") prints the whole list, for example [one, two], or null when the header is
        // absent; getFirst gives only the first Content-Type value. getRawQuery is null when there
        // is no query.
        String answer = ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery()
                + " token=" + ex.getRequestHeaders().get("Token") + " type=" + ex.getRequestHeaders().getFirst("Content-Type")
                + " body=" + in.toString(StandardCharsets.UTF_8);
        byte[] b = answer.getBytes(StandardCharsets.UTF_8);
        // The length is the byte count, not the char count, so the body is framed correctly even
        // with multi-byte characters.
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        // close ends the exchange and releases its streams.
        ex.close();
    }

    @Test
    public void getSendsParamsAndHeaders() throws Exception {
        UrlParam param = new UrlParam();
        param.add("key", "a b");
        // With false the value is sent as written, so %32 stays %32, while "a b" becomes a%20b.
        param.add("page", "%32", false);
        Header header = new Header();
        header.add("Token", "one");
        // Adding the same name twice sends two Token headers, which the server sees as a list of
        // two.
        header.add("Token", "two");
        assertEquals("GET key=a%20b&page=%32 token=[one, two] type=null body=",
                Http.getInstance().get(url, param, header));

        // set replaces both earlier values with a single one.
        header.set("Token", "three");
        // A null param sends no query, so getRawQuery yields null.
        assertEquals("GET null token=[three] type=null body=", Http.getInstance().get(url, null, header));
    }

    @Test
    public void postSendsBody() throws Exception {
        UrlParam param = new UrlParam();
        param.add("id", "7");
        // When no content type is given, the body is sent as application/json; charset=utf-8, and
        // the params stay in the query.
        assertEquals("POST id=7 token=null type=application/json; charset=utf-8 body={\"a\":1}",
                Http.getInstance().post(url, "{\"a\":1}", param, null, null));
    }

    @Test
    public void asyncCallsBackWithRequest() throws Exception {
        // Both callbacks must count down before the ten-second wait returns true.
        CountDownLatch done = new CountDownLatch(2);
        // Each callback writes only its own slots, so the two calls can finish in either order.
        String[] got = new String[4];
        Http.getInstance().postAsync((id, response, params) -> {
            got[0] = id + " " + response;
            got[1] = params.method + " " + params.json + " " + params.urlParams;
            done.countDown();
        }, "p1", url, "x=1", null, null, "text/plain");
        Http.getInstance().putAsync((id, response, params) -> {
            got[2] = id + " " + response;
            got[3] = params.method;
            done.countDown();
        }, "u1", url, "y", null, null, null);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The text/plain argument is sent with "; charset=utf-8" appended, and the string goes in
        // the body, so the query is null.
        assertEquals("p1 POST null token=null type=text/plain; charset=utf-8 body=x=1", got[0]);
        // params echoes the request: the method in lower case, the body text, and null url params.
        assertEquals("post x=1 null", got[1]);
        // With a null content type, put falls back to application/json, as post does.
        assertEquals("u1 PUT null token=null type=application/json; charset=utf-8 body=y", got[2]);
        assertEquals("put", got[3]);
    }
}
