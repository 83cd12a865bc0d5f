package com.lornelix.commons.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL 方式的客户端接入服务类，该类的使用方法和 {@link TcpServerThread}一样
 *
 */
public class SSLTcpServerThread extends TcpServerThread {

    protected SSLContext sslContext;

    protected SSLConfigInfo sslConfInfo;

    /**
     * 创建 SSL 连接侦听器
     * @param sslConfInfo ssl相关配置信息
     * @param serverName 服务名称，用来记录错误信息
     * @param bindAddress 绑定地址
     * @param port 侦听端口号
     * @param maxConnection 最大连接数
     * @param timeout 客户端连接超时
     * @param clientThread 服务实现对象实例，用来产生客户端对象来处理请求数据
     * @throws IOException 出现异常的时候，一般为初始化连接侦听端口出现异常
     */
    public SSLTcpServerThread(SSLConfigInfo sslConfInfo, String serverName,
            String bindAddress, int port, int maxConnection, int timeout,
            TcpClientThread clientThread) throws IOException {
        // init() reads sslConfInfo, so these settings must be in place before init() runs.
        this(serverName, bindAddress, port, maxConnection, timeout, clientThread);
        this.sslConfInfo = sslConfInfo;
    }

    /**
     * 创建 SSL 连接侦听器
     * @param serverName 服务名称，用来记录错误信息
     * @param bindAddress 绑定地址
     * @param port 侦听端口号
     * @param maxConnection 最大连接数
     * @param timeout 客户端连接超时
     * @param clientThread 服务实现对象实例，用来产生客户端对象来处理请求数据
     * @throws IOException 出现异常的时候，一般为初始化连接侦听端口出现异常
     */
    public SSLTcpServerThread(String serverName, String bindAddress,
            int port, int maxConnection, int timeout,
            TcpClientThread clientThread) throws IOException {
        // This constructor leaves sslConfInfo null. Since init() dereferences it, the field must
        // be set before the listener is initialised.
        super(serverName, bindAddress, port, timeout, maxConnection, clientThread);
    }

    /**
     * 创建 SSL 连接侦听器
     * @param serverName 服务名称，用来记录错误信息
     * @param bindAddress 绑定地址
     * @param port 侦听端口号
     * @param maxConnection 最大连接数
     * @param timeout 客户端连接超时
     * @param clientThread 服务实现对象实例，用来产生客户端对象来处理请求数据
     * @param persistentConnection 是否启用持久连接，如果为true，则业务处理将在
     * 线程池并发执行，并且连接不在业务处理之后自动释放
     * @param useSocketPool 使用socket池，在持久连接的时候生效
     * @param keepAlive socket keepAlive 标志
     * @param soLinger socket参数: socket在关闭时，残余的数据继续发送的时间
     * @throws IOException 出现异常的时候，一般为初始化连接侦听端口出现异常
     */
    public SSLTcpServerThread(String serverName, String bindAddress,
            int port, int maxConnection, int timeout,
            TcpClientThread clientThread, boolean persistentConnection,
            boolean useSocketPool, boolean keepAlive, int soLinger) throws IOException {
        super(serverName, bindAddress, port, timeout, maxConnection, clientThread,
                persistentConnection, useSocketPool, keepAlive, soLinger);
    }

    /**
     * 创建 SSL 连接侦听器
     * @param sslConfInfo ssl相关配置信息
     * @param serverName 服务名称，用来记录错误信息
     * @param bindAddress 绑定地址
     * @param port 侦听端口号
     * @param maxConnection 最大连接数
     * @param timeout 客户端连接超时
     * @param clientThread 服务实现对象实例，用来产生客户端对象来处理请求数据
     * @param persistentConnection 是否启用持久连接，如果为true，则业务处理将在
     * 线程池并发执行，并且连接不在业务处理之后自动释放
     * @param useSocketPool 使用socket池，在持久连接的时候生效
     * @param keepAlive socket keepAlive 标志
     * @param soLinger socket参数: socket在关闭时，残余的数据继续发送的时间
     * @throws IOException 出现异常的时候，一般为初始化连接侦听端口出现异常
     */
    public SSLTcpServerThread(SSLConfigInfo sslConfInfo, String serverName, String bindAddress,
            int port, int maxConnection, int timeout,
            TcpClientThread clientThread, boolean persistentConnection,
            boolean useSocketPool, boolean keepAlive, int soLinger) throws IOException {
        this(serverName, bindAddress, port, maxConnection, timeout, clientThread,
                persistentConnection, useSocketPool, keepAlive, soLinger);
        this.sslConfInfo = sslConfInfo;
    }

    /**
     * Builds the SSL context from the configured key store and the optional trust store, then
     * opens the listening socket with it. Security-provider errors are rethrown as IOException
     * with only the message, so the original cause and stack trace are lost.
     */
    protected void init() throws IOException {
        try {
            sslContext = SSLContext.getInstance(sslConfInfo.getSslType());
            //生成服务端密钥
            KeyManagerFactory kmf = KeyManagerFactory
                            .getInstance(sslConfInfo.getKeyManagerAlgorithm());
            KeyStore ks = KeyStore.getInstance(sslConfInfo.getKeyStoreType());
            InputStream in = null;
            // A key store path starting with "classpath:" is loaded through the system class
            // loader. Any other value is read as a file path.
            if (sslConfInfo.getKeyStoreFile().startsWith("classpath:")) {
                in = ClassLoader
                        .getSystemResourceAsStream(sslConfInfo.getKeyStoreFile()
                                .substring(10));
            } else {
                File file = new File(sslConfInfo.getKeyStoreFile());
                in = new FileInputStream(file);
            }
            // The store password opens the key store. The separate key password unlocks the
            // private keys inside it.
            ks.load(in, sslConfInfo.getKeyStorePassword().toCharArray());
            kmf.init(ks, sslConfInfo.getKeyPassword().toCharArray());

            //将对方需要的证书保存在trustCAs
            TrustManager[] tms = null;
            if (sslConfInfo.getTrustStoreFile() != null
                            && sslConfInfo.getTrustStoreFile().length() > 0) {
                if (sslConfInfo.getTrustStoreFile().startsWith("classpath:")) {
                    in = ClassLoader
                            .getSystemResourceAsStream(sslConfInfo.getTrustStoreFile()
                                    .substring(10));
                } else {
                    File file = new File(sslConfInfo.getTrustStoreFile());
                    in = new FileInputStream(file);
                }
                TrustManagerFactory tmf = TrustManagerFactory
                        .getInstance(sslConfInfo.getTrustManagerAlgorithm());
                // ks is reused for the trust store. This is only safe because kmf.init has already
                // taken its key material from the key store.
                ks = KeyStore.getInstance(sslConfInfo.getTrustStoreType());
                ks.load(in, sslConfInfo.getTrustStorePassword().toCharArray());
                tmf.init(ks);
                tms = tmf.getTrustManagers();
            }

            // A null SecureRandom makes the context use its default source of randomness.
            sslContext.init(kmf.getKeyManagers(), tms, null);
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException(ex.getMessage());
        } catch (KeyStoreException ex) {
            throw new IOException(ex.getMessage());
        } catch (CertificateException ex) {
            throw new IOException(ex.getMessage());
        } catch (UnrecoverableKeyException ex) {
            throw new IOException(ex.getMessage());
        } catch (KeyManagementException ex) {
            throw new IOException(ex.getMessage());
        }

        // The backlog is twice maxConnection, e.g. 100 pending connections for maxConnection 50.
        serverSocket = sslContext.getServerSocketFactory().createServerSocket(port,
                maxConnection * 2, bindAddr);
        ((SSLServerSocket)serverSocket).setNeedClientAuth(sslConfInfo.isNeedClientAuth());
        // With a 50 ms accept timeout, accept() throws SocketTimeoutException every 50 ms instead
        // of blocking indefinitely.
        serverSocket.setSoTimeout(50);

        Object[] args = {serverName, bindAddr.getHostAddress(),
                String.valueOf(port)};
        if (persistentConnection) {
            logger.info(sm.getString("tcpserver.listener.started.persistent",
                    args));
        } else {
            logger.info(sm.getString("tcpserver.listener.started", args));
        }
    }
}
