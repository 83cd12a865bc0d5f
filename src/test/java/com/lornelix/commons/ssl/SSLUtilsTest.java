/*
 * Starts a TLS server on loopback before each test and closes it afterwards. The server's key
 * comes from a keystore made by TestKeyStore, and for each connection it reads one byte and
 * answers that byte plus one. The tests call SSLUtils factories and trust managers and
 * NetUtil.connectSSL against this server and expect 41 to come back as 42 when the server's
 * certificate is trusted. They also expect a handshake failure when the default trust is used, or
 * when connectSSL is given an address the certificate does not name.
 */
package com.lornelix.commons.ssl;

import static org.junit.Assert.*;

import com.lornelix.commons.server.TestKeyStore;
import com.lornelix.commons.util.NetUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SSLUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SSLServerSocket server;
    private Certificate cert;

    // a TLS echo server on loopback with a self-signed key made here
    @Before
    public void start() throws Exception {
        // The entry alias "server" and the password "secret" are used for both the store and the
        // key.
        KeyStore ks = TestKeyStore.create(new File(tmp.getRoot(), "ks.p12"), "secret");
        cert = ks.getCertificate("server");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the defaults, and the server does not ask
        // the client for a certificate.
        ctx.init(kmf.getKeyManagers(), null, null);
        // Port 0 picks a free port, the backlog is 5, and only the loopback address is bound.
        server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // stop() closes the server, so a pending accept throws, the catch swallows it, and
            // this check ends the loop.
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    // A client that closes without sending makes read return -1, so 0 is written
                    // back.
                    s.getOutputStream().write(s.getInputStream().read() + 1);
                } catch (Exception e) {
                    // handshake refused or closed
                }
            }
        });
        // As a daemon, the thread cannot keep the JVM alive if a test leaves it blocked.
        t.setDaemon(true);
        t.start();
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    private int exchange(javax.net.ssl.SSLSocketFactory f) throws Exception {
        // The socket is created straight from the factory by IP address. Its handshake starts with
        // the first write, and the test expects it to succeed.
        try (Socket s = f.createSocket("127.0.0.1", server.getLocalPort())) {
            s.getOutputStream().write(41);
            return s.getInputStream().read();
        }
    }

    @Test
    public void factoryTrustingTheServersCertificateTalksTls() throws Exception {
        assertEquals(42, exchange(SSLUtils.createSSLSocketFactory(cert)));
        X509TrustManager tm = (X509TrustManager) SSLUtils.createTrustManager(cert);
        // The trust manager built from one certificate is expected to list exactly that
        // certificate as its accepted issuer.
        assertArrayEquals(new X509Certificate[] {(X509Certificate) cert}, tm.getAcceptedIssuers());
    }

    @Test
    public void netUtilConnectsOnlyToTheHostTheCertificateNames() throws Exception {
        javax.net.ssl.TrustManager tm = SSLUtils.createTrustManager(cert);
        // Connecting by the name "localhost" matches the certificate, so the one-byte exchange
        // succeeds.
        try (Socket s = NetUtil.connectSSL("localhost", server.getLocalPort(), 3000, tm)) {
            s.getOutputStream().write(41);
            assertEquals(42, s.getInputStream().read());
        }
        // The handshake may fail inside connectSSL or on the first write; the try-with-resources
        // sits inside the try that catches the exception, so either place satisfies the test.
        try (Socket s = NetUtil.connectSSL("127.0.0.1", server.getLocalPort(), 3000, tm)) {
            s.getOutputStream().write(41); // the certificate is for localhost only
            fail();
        } catch (SSLHandshakeException expected) {
        }
    }

    @Test(expected = SSLHandshakeException.class)
    public void defaultFactoryRefusesTheUnknownCertificate() throws Exception {
        // The no-argument factory uses default trust, which does not include the test's
        // self-signed certificate, so the first write fails the handshake.
        exchange(SSLUtils.createSSLSocketFactory());
    }
}
