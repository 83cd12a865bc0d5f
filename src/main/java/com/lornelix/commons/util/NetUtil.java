/*
 * Opens, closes and inspects sockets, and lists this host's name, addresses and MAC addresses.
 * Plain connects start from createNoProxySocket and SSL connects from an SSLContext socket
 * factory; both set timeout as the read timeout, and on failure they close the socket through
 * closeSocketQuietly before rethrowing. Reflection reaches the proxy classes and, through private
 * fields, a socket's file descriptor. The lookup methods swallow errors and return fallbacks, -1
 * or partial lists.
 */
package com.lornelix.commons.util;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketImpl;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public class NetUtil {

	private static final String JVM_VERSION = SystemUtil.JAVA_VM_VERSION;

	public static void closeSocketQuietly(Socket sock) {
		closeSocketQuietly(sock, false, false);
	}

	/**
	 * Each step has its own try, so a failing shutdown still lets close run; each shutdown is
	 * optional and is skipped when already done.
	 */
	public static void closeSocketQuietly(Socket sock,
			boolean shutdownInput, boolean shutdownOutput) {
		if (null == sock) {
			return;
		}

		try {
			if (shutdownInput && !sock.isInputShutdown()) {
				sock.shutdownInput();
			}
		} catch (Exception e) {

		}

		try {
			if (shutdownOutput && !sock.isOutputShutdown()) {
				sock.shutdownOutput();
			}
		} catch (Exception e) {

		}

		try {
			if (!sock.isClosed()) {
				sock.close();
			}
		} catch (IOException e) {

		}
	}

	public static void setProxySelectorToNull() {
		try {
			@SuppressWarnings("rawtypes")
			Class proxySelector = null;

			try {
				proxySelector = Class.forName("java.net.ProxySelector");
			} catch (ClassNotFoundException e) {
				return;
			}

			Method setDefaultMethod = proxySelector.getMethod("setDefault",
					new Class[] { proxySelector });
			// The argument array holds one null, which removes the JVM-wide default proxy selector
			// for the whole process, not just for sockets made here.
			setDefaultMethod.invoke(null, new Object[] { null });
		} catch (Exception e) {
		}
	}

	@SuppressWarnings("rawtypes")
	public static Socket createNoProxySocket() {
		Socket sock = null;

		// Compares version strings character by character, so "1.8.0" and "11.0.2" both sort at or
		// after "1.5".
		if ("1.5".compareTo(JVM_VERSION) <= 0) {
			try {
				Class proxy = Class.forName("java.net.Proxy");
				Field field = proxy.getField("NO_PROXY");

				Class[] paramTypes = new Class[] { proxy };
				Object[] args = new Object[] { field.get(null) };

				// Socket(Proxy) with NO_PROXY gives a direct socket that ignores proxy settings;
				// any failure falls back to new Socket() below.
				sock = Socket.class.getConstructor(paramTypes)
						.newInstance(args);
			} catch (Throwable e) {

			}
		}

		if (null == sock) {
			sock = new Socket();
		}

		return sock;
	}

	public static Socket connect(String host, int port, int timeout)
			throws IOException {
		Socket sock = null;

		try {
			sock = NetUtil.createNoProxySocket();

			// timeout, in milliseconds, limits the connect, and the same value then limits each
			// read; 0 waits without limit for both.
			sock.connect(new InetSocketAddress(host, port), timeout);
			sock.setSoTimeout(timeout);

			return sock;
		} catch (IOException e) {
			// A socket that failed to connect is closed before the exception is passed on.
			NetUtil.closeSocketQuietly(sock);
			throw e;
		}
	}

	public static Socket connectSSL(String host, int port, int timeout)
			throws IOException {
		return connectSSL(host, port, timeout, null, (TrustManager[]) null);
	}

	public static Socket connectSSL(String host, int port, int timeout,
			TrustManager tm) throws IOException {
		// A single trust manager is wrapped in a one-element array; null stays null, so the
		// default trust managers apply.
		return connectSSL(host, port, timeout, null,
				(tm == null ? null : new TrustManager[] { tm }));
	}

	public static Socket connectSSL(String host, int port, int timeout,
			TrustManager[] tm) throws IOException {
		return connectSSL(host, port, timeout, null, tm);
	}

	public static Socket connectSSL(String host, int port, int timeout,
			KeyManager[] km) throws IOException {
		return connectSSL(host, port, timeout, km, (TrustManager[]) null);
	}

	public static Socket connectSSL(String host, int port, int timeout,
			KeyManager[] km, TrustManager[] tm) throws IOException {
		Socket sock = null;

		try {
			// without explicit trust managers the platform's default ones are used
			if (null == tm || tm.length == 0) {
				tm = null;
			}

			SSLContext sc = SSLContext.getInstance("SSL");
			// A null key manager array makes SSLContext use the provider's default key managers,
			// just as the null trust managers above do for trust.
			sc.init(km, tm, new SecureRandom());
			SocketFactory factory = sc.getSocketFactory();
			// createSocket(host, port) connects at once and takes no timeout, so timeout applies
			// only to reads after the connection is made.
			sock = factory.createSocket(host, port);
			// the handshake checks that the server's certificate names host, as HTTPS does
			SSLParameters params = ((SSLSocket) sock).getSSLParameters();
			// The parameters must be in place before the first read or write, because that is when
			// the handshake runs and checks the host name.
			params.setEndpointIdentificationAlgorithm("HTTPS");
			((SSLSocket) sock).setSSLParameters(params);
			sock.setSoTimeout(timeout);

			return sock;
		} catch (IOException e) {
			NetUtil.closeSocketQuietly(sock);
			throw e;
		} catch (Exception e) {
			NetUtil.closeSocketQuietly(sock);
			// Setup failures such as an unknown protocol or a KeyManagementException reach the
			// caller as an IOException that keeps only the message.
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * 获取底层的文件描述符
	 * 
	 * @param socket
	 * @return int
	 */
	public static int getNativeFD(final Socket socket) {
		int fd = -1;

		if (socket != null && socket.isConnected() && !socket.isClosed()) {
			try {
				// Goes through JDK internals: the private Socket.impl field, then
				// SocketImpl.getFileDescriptor() (a null parameter array means no arguments), then
				// FileDescriptor.fd. Any exception, such as a refused setAccessible, leaves -1.
				Field implField = Socket.class.getDeclaredField("impl");
				implField.setAccessible(true);

				SocketImpl socketImpl = (SocketImpl) implField.get(socket);

				Method getFdMethod = SocketImpl.class.getDeclaredMethod(
						"getFileDescriptor", null);
				getFdMethod.setAccessible(true);

				FileDescriptor fdObj = (FileDescriptor) getFdMethod.invoke(
						socketImpl, null);

				Field fdField = FileDescriptor.class.getDeclaredField("fd");
				fdField.setAccessible(true);

				fd = fdField.getInt(fdObj);
			} catch (Exception ex) {
			}
		}
		return fd;
	}

	/**
	 * 获取底层的文件描述符
	 * 
	 * @param channel
	 * @return int
	 */
	public static int getNativeFD(SocketChannel channel) {
		int fd = -1;
		// Only an open, connected channel is looked up, through the Socket view that
		// channel.socket() returns.
		if ((null != channel) && channel.isOpen() && channel.isConnected()) {
			Socket sock = channel.socket();
			fd = getNativeFD(sock);
		}
		return fd;
	}

	/**
	 * 获取本机主机名
	 * 
	 * @return String
	 */
	public static String getLocalHostName() {
		String localHostName = null;
		try {
			localHostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			localHostName = "localhost";
		}
		return localHostName;
	}

	/**
	 * 获取本机主机IP
	 * 
	 * @return String
	 */
	public static String getLocalHostAddress() {
		String localHostAddress = null;
		try {
			localHostAddress = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			localHostAddress = "127.0.0.1";
		}
		return localHostAddress;
	}

	/**
	 * 获取本主机所有IP(不含IPv6及LOCALHOST地址)
	 * 
	 * @return List
	 */
	public static List getAllHostAddress() {
		return getAllHostAddress(false);
	}

	/**
	 * @param allProtocol
	 *            whether IPv6 addresses are included
	 * @return List
	 */
	public static List getAllHostAddress(boolean allProtocol) {
		List ret = new ArrayList();

		NetworkInterface networkInterface;
		Enumeration ifaces;
		InetAddress ip;

		try {
			ifaces = NetworkInterface.getNetworkInterfaces();
			while (ifaces.hasMoreElements()) {
				networkInterface = (NetworkInterface) ifaces.nextElement();
				// Skips loopback interfaces, virtual sub-interfaces and interfaces that are down.
				if (!networkInterface.isLoopback()
						&& !networkInterface.isVirtual()
						&& networkInterface.isUp()) {
					ip = null;
					Enumeration addressEnum = networkInterface
							.getInetAddresses();
					while (addressEnum.hasMoreElements()) {
						ip = (InetAddress) addressEnum.nextElement();
						if (ip != null) {
							// IPv4 addresses are always added; IPv6 addresses are added only when
							// allProtocol is true, and getAllHostAddress() passes false.
							if (ip instanceof Inet6Address) {
								if (allProtocol) {
									ret.add(ip.getHostAddress());
								}
							} else {
								ret.add(ip.getHostAddress());
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		}
		// An exception partway through ends the scan and returns the addresses gathered so far,
		// which may be none.
		return ret;
	}

	/**
	 * 获取本主机所有MAC地址
	 * 
	 * @return List
	 */
	public static List getAllMacAddress() {
		List ret = new ArrayList();

		NetworkInterface networkInterface;
		Enumeration ifaces;

		try {
			ifaces = NetworkInterface.getNetworkInterfaces();
			while (ifaces.hasMoreElements()) {
				networkInterface = (NetworkInterface) ifaces.nextElement();
				if (!networkInterface.isLoopback()
						&& !networkInterface.isVirtual()
						&& networkInterface.isUp()) {
					byte[] mac = networkInterface.getHardwareAddress();
					if (mac != null) {
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < mac.length; i++) {
							// %02X prints a negative byte as its unsigned value, so bytes 00 1A FF
							// give "00-1A-FF"; a dash goes only between bytes.
							sb.append(String.format("%02X%s", mac[i],
									(i < mac.length - 1) ? "-" : ""));
						}
						// An interface with an empty hardware address adds nothing.
						if (sb.length() > 0) {
							ret.add(sb.toString());
						}
					}
				}
			}
		} catch (Exception ex) {
		}
		return ret;
	}

}
