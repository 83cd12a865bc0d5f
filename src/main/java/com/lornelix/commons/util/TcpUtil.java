package com.lornelix.commons.util;

import com.lornelix.commons.comm.TcpClientConfig;
import com.lornelix.commons.io.BlockingInputStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;

import javax.net.ssl.TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>TCP传输工具包</p>
 */
public final class TcpUtil
{
	/**
	 * 日志记录器.
	 */
	public static final Log logger = LogFactory.getLog(TcpUtil.class);
	
	/**
	 * Shared by every caller in the process, so setLogRecv changes it for all threads at once.
	 * Both flags only matter when debug logging is enabled.
	 */
	private static boolean logRecv = true;	// 日志输出接收内容
	
	/**
	 * Same process-wide scope as logRecv; changed through setLogSend.
	 */
	private static boolean logSend = true;	// 日志输出发送内容
	
	
	/**
	 * 日志记录器.
	 * @return Log
	 */
	public static Log getLogger()
	{
		return logger;
	}
	
	
	/**
	 * 关闭Socket连接.
	 * 
	 * @param socket
	 */
	public static void close(final Socket socket)
	{
		// A null socket is accepted so this can sit in a finally block after a failed connect.
		if (socket != null)
		{
			if (logger.isDebugEnabled())
			{
				// Address and port are read before closing so the log still names the peer.
				Object[] message = { socket.getInetAddress().getHostAddress(), String.valueOf(socket.getPort()) };
				logger.debug(MessageFormat.format("关闭与[{0}:{1}]的连接", message));				
			}
			
			// Close failures are swallowed so that, when called from finally, they never replace
			// the exception already in flight.
			try
			{
				socket.close();
			}
			catch (IOException ignored)
			{
				//ignored
			}
		}
	}
	
	
	/**
	 * 按链接地址连接服务器.
	 * 
	 * @param url 服务连接地址. 格式: protocol://host:port;connectTimeout;timeout
	 * @return Socket
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	public static Socket connect(final String url)
		throws IOException, IllegalArgumentException
	{
		TcpClientConfig config = null;
		try
		{
			// Any failure while parsing the address, checked or runtime, is reported as
			// IllegalArgumentException carrying the address text.
			config = new TcpClientConfig(url);
		}
		catch (final Exception cause)
		{
			throw new IllegalArgumentException("无效的TCP链接地址:" + url);
		}
		return connect(config);
	}
	
	
	/**
	 * 连接服务器.
	 * <p>注意:此连接方法强制不使用系统代理,而直接建立与服务器的连接.
	 * 
	 * @param host 服务器地址
	 * @param port 端口号
	 * @param connectTimeout 连接超时时间(ms),同时作为读取超时时间.
	 *                <br>超过此时间没有读取到数据,则抛出SocketTimeoutException异常,Socket对象保持打开状态
	 *                <br>传递0表示不设置超时时间.
	   * @return Socket
	   * @throws IOException
	 */
	public static Socket connect(final String host, final int port, final int connectTimeout)
		throws IOException
	{
		{
			Object[] message = { host, String.valueOf(port) };
			logger.debug(MessageFormat.format("连接服务器[{0}:{1}]...", message));
		}
		
		Socket socket = null;
		
		try
		{
			socket = NetUtil.createNoProxySocket();
			// A connectTimeout of 0 waits for the connection without limit.
			socket.connect(new InetSocketAddress(host, port), connectTimeout);
			// The connect timeout is reused as the read timeout. connect(TcpClientConfig) replaces
			// it with the configured read timeout afterwards.
			socket.setSoTimeout(connectTimeout); // SO_TIMEOUT
			
			Object[] message = { host, String.valueOf(port) };
			logger.debug(MessageFormat.format("连接服务器[{0}:{1}]成功", message));
			
			return socket;
		}
		catch (final IOException cause)
		{
			// The socket is closed before rethrowing so a failed connect leaves nothing open.
			NetUtil.closeSocketQuietly(socket);
			
			Object[] message = { host, String.valueOf(port) };
			logger.debug(MessageFormat.format("连接服务器[{0}:{1}]失败", message));
			
			throw cause;
		}
	}
	
	
	/**
	 * 连接安全服务器.
	 * 
	 * @param host 服务器地址
	 * @param port 端口号
	 * @param connectTimeout 连接超时时间(ms).
	 *                超过此时间未连接到服务器抛出SocketTimeoutException异常.
	 *                传递0表示不设置连接超时时间.
	 * @return SSLSocket
	   * @throws IOException
	   * @see TcpClientConfig
	 */
	public static Socket connectSSL(final String host, final int port, final int connectTimeout)
		throws IOException
	{
		{
			Object[] message = { host, String.valueOf(port) };
			logger.debug(MessageFormat.format("连接服务器[{0}:{1}]...", message));
		}
		
		Socket socket = null;
		
		try
		{
			// If NetUtil throws, socket stays null and there is nothing here to close.
			socket = NetUtil.connectSSL(host, port, connectTimeout);
			
			Object[] message = { host, String.valueOf(port) };
			logger.debug(MessageFormat.format("连接服务器[{0}:{1}]成功", message));
		}
		catch (final IOException cause)
		{
			Object[] message = { host, String.valueOf(port) };
			logger.debug(MessageFormat.format("连接服务器[{0}:{1}]失败", message));
			
			throw cause;
		}
		
		return socket;
	}
	
	
	/**
	 * 连接安全服务器(自定义证书管理器).
	 * 
	 * @param host 服务器地址
	 * @param port 端口号
	 * @param connectTimeout 连接超时时间(ms).
	 *                超过此时间未连接到服务器抛出SocketTimeoutException异常.
	 *                传递0表示不设置连接超时时间.
	 * @param trustManager 自定义证书管理器
	 * @return SSLSocket
	   * @throws IOException
	   * @see TcpClientConfig
	 */
	public static Socket connectSSL(final String host, final int port, final int connectTimeout,
		final TrustManager trustManager)
		throws IOException
	{
		{
			Object[] message = { host, String.valueOf(port) };
			logger.debug(MessageFormat.format("连接服务器[{0}:{1}]...", message));
		}
		
		Socket socket = null;
		
		try
		{
			socket = NetUtil.connectSSL(host, port, connectTimeout, trustManager);
			
			Object[] message = { host, String.valueOf(port) };
			logger.debug(MessageFormat.format("连接服务器[{0}:{1}]成功", message));
		}
		catch (final IOException cause)
		{
			Object[] message = { host, String.valueOf(port) };
			logger.debug(MessageFormat.format("连接服务器[{0}:{1}]失败", message));
			
			throw cause;
		}
		
		return socket;
	}
	
	
	/**
	 * 按指定配置连接服务器.
	 * <p>注意:此连接方法强制不使用系统全局代理,而直接建立与服务器的连接.
	 * 
	 * @param config TCP客户端配置信息
	 * @return Socket
	 * @throws IOException
	 * @see TcpClientConfig
	 */
	public static Socket connect(final TcpClientConfig config)
		throws IOException
	{
		// The connect timeout first becomes the read timeout, then is overwritten below. If
		// setting the new value fails, the connect timeout stays in force.
		final Socket socket = connect(config.getHost(), config.getPort(), config.getConnectTimeout());
		
		{
			// 设置接收超时时间
			setRecvTimeout(socket, config.getTimeout());
		}
		
		return socket;
	}
	
	
	/**
	 * 从服务器接收指定长度的数据.
	 * 
	 * @param socket Socket连接
	 * @param buffer 保存接收数据的缓冲区
	 * @return 接收到的数据长度
	 * @throws IOException
	 * @throws SocketTimeoutException 读取数据超时时,抛出SocketTimeoutException异常.
	 */
	public static int recv(final Socket socket, final byte[] buffer)
		throws IOException
	{
		// Checked here so the message names the argument instead of failing on buffer.length.
		if (buffer == null)
		{
			throw new NullPointerException("buffer");
		}
		return recv(socket, buffer, 0, buffer.length);
	}
	
	
	/**
	 * 从服务器接收指定长度的数据.
	 * 
	 * @param socket Socket连接
	 * @param buffer 保存接收数据的缓冲区
	 * @param offset 存储偏移
	 * @param length 存储长度
	 * @return 接收到的数据长度
	 * @throws IOException
	 */
	public static int recv(final Socket socket, final byte[] buffer, final int offset, final int length)
		throws IOException
	{
		// The wrapper is not closed here, so the socket remains open after the call.
		final InputStream in = new BlockingInputStream(socket.getInputStream());
		
		// This is a single read call and may return fewer than length bytes. That is only logged
		// below, so callers must use the returned count.
		final int receivedCount = in.read(buffer, offset, length);
		
		// A negative count means the peer closed the stream before sending anything.
		if (receivedCount < 0)
		{
			throw new EOFException("没有收到任何数据,Socket连接已断开");
		}
		
		if (logRecv && logger.isDebugEnabled())
		{
			final String data = toHexString(buffer, offset, receivedCount);
			logger.debug("收到数据(HEX):[" + data + "]");
			
			// Decoded with the platform default charset for the log only; the buffer is unchanged.
			final String text = new String(buffer, offset, receivedCount);
			logger.debug("收到数据(ASC):\r\n" + text);
		}
		
		if (receivedCount < length)
		{
			logger.warn("实际接收长度[" + receivedCount + "]小于指定长度[" + length + "]");
		}
		
		return receivedCount;
	}
	
	
	/**
	 * 按MF分段规则从服务器接收数据.
	 * <p>分段规则是消息长度采用(无符号)大端Int 4字节.
	 * 
	 * @param socket 对方已经建立的连接
	 * @return 服务器响应报文
	   * @throws IOException
	 */
	public static byte[] recvByBigEndianIntLength(final Socket socket)
		throws IOException
	{
		final InputStream in = new BlockingInputStream(socket.getInputStream());
        
        // 读取4字节长度(大端Int)
        final byte[] lenbuf = new byte[4];
        // The header comes from a single read. If fewer than 4 bytes arrive, they are logged and
        // then rejected below, and those bytes are already consumed from the stream.
        final int lenbufLen = in.read(lenbuf);
        if (lenbufLen < 0)
        {
        	throw new EOFException("没有收到任何数据,Socket连接已断开");
        }
        
        if (logRecv && logger.isDebugEnabled())
        {
        	String text = toHexString(lenbuf, 0, lenbufLen);
        	logger.debug("收到长度(HEX):[" + text + "]");
        }
        
        if (lenbufLen < 4)
        {
        	throw new SocketException("长度数据不足");
        }
        
        // 计算内容长度
        int datalen = (((lenbuf[0] & 0xFF) << 24) |
       		((lenbuf[1] & 0xFF) << 16) |
       		((lenbuf[2] & 0xFF) << 8) |
       		((lenbuf[3] & 0xFF) << 0));
        // Example: header 00 00 01 2C gives 300. A first byte of 0x80 or more makes datalen
        // negative, so such headers are rejected. Anything above 10485760 bytes (10 MB) is also
        // rejected before any array is allocated.
        if (logRecv && logger.isDebugEnabled()) logger.debug("收到长度(DEC):[" + datalen + "]");
        
        // 检查长度
        if (datalen < 0 || datalen > 10 * 1024 * 1024) // 长度小于0或大于10MB
        {
            throw new IOException("长度非法:" + datalen);
        }
        
        // 读取内容
        final byte[] databuf = new byte[datalen];
        // The body also comes from a single read. A short read is logged and then fails with
        // IOException rather than returning partial data.
        final int databufLen = in.read(databuf);
        if (databufLen < 0)
        {
        	throw new EOFException("读取数据内容失败,Socket连接已断开.");
        }
        
        if (logRecv && logger.isDebugEnabled())
        {
        	final String dataHex = toHexString(databuf, 0, databufLen);
        	logger.debug("收到数据(HEX):[" + dataHex + "]");
        	
        	final String dataAsc = new String(databuf, 0, databufLen);
        	logger.debug("收到数据(ASC):\r\n" + dataAsc);
        }
        
        if (databufLen < datalen)
        {
        	logger.error("数据实际内容长度与包头长度不匹配.");
        	throw new IOException("数据实际内容长度与包头长度不匹配");
        }
        
        // ok
        return databuf;
	}
	
	
	/**
	 * 按MF分段规则从服务器接收数据.
	 * <p>分段规则是消息长度采用(无符号)大端Short 2字节.
	 * 
	 * @param socket 对方已经建立的连接
	 * @return 服务器响应报文
	   * @throws IOException
	 */
	public static byte[] recvByBigEndianShortIntLength(final Socket socket)
		throws IOException
	{
		final InputStream in = new BlockingInputStream(socket.getInputStream());
        
        // 读取2字节长度(大端Short)
        final byte[] lenbuf = new byte[2];
        // As in the 4-byte variant, a header that arrives short is rejected after it has been
        // consumed.
        final int lenbufLen = in.read(lenbuf);
        if (lenbufLen < 0)
        {
        	throw new EOFException("没有收到任何数据,Socket连接已断开");
        }
        
        if (logRecv && logger.isDebugEnabled())
        {
        	String text = toHexString(lenbuf, 0, lenbufLen);
        	logger.debug("收到长度(HEX):[" + text + "]");
        }
        
        if (lenbufLen < 2)
        {
        	throw new SocketException("长度数据不足");
        }
        
        // 计算内容长度
        int datalen = (((lenbuf[0] & 0xFF) << 8) |
       		((lenbuf[1] & 0xFF) << 0));
        // Example: header 01 2C gives 300. Two masked bytes always give 0 to 65535, so the range
        // check below cannot fail.
        if (logRecv && logger.isDebugEnabled())
        {
        	logger.debug("收到长度(DEC):[" + datalen + "]");
        }
        
        // 检查长度
        if (datalen < 0 || datalen > 0xFFFF) // 长度小于0或大于64KB
        {
            throw new IOException("长度非法:" + datalen);
        }
        
        // 读取内容
        final byte[] databuf = new byte[datalen];
        // A short read of the body is logged, then fails with IOException.
        final int databufLen = in.read(databuf);
        if (databufLen < 0)
        {
        	throw new EOFException("读取数据内容失败,Socket连接已断开.");
        }
        
        if (logRecv && logger.isDebugEnabled())
        {
        	final String dataHex = toHexString(databuf, 0, databufLen);
        	logger.debug("收到数据(HEX):[" + dataHex + "]");
        	
        	final String dataAsc = new String(databuf, 0, databufLen);
        	logger.debug("收到数据(ASC):\r\n" + dataAsc);
        }
        
        if (databufLen < datalen)
        {
        	logger.error("数据实际内容长度与包头长度不匹配.");
        	throw new IOException("数据实际内容长度与包头长度不匹配");
        }
        
        // ok
        return databuf;
	}
	
	
	/**
	 * 接收所有可用的数据.<br>
	 * 主要针对非标没有分隔符的服务器.
	 * 
	 * @param socket 客户端连接
	 * @return 接收到的数据
	 * @throws SocketTimeoutException 读取数据超时,抛出SocketTimeoutException异常.
	 * @throws IOException
	 */
	public static byte[] recvUntilAvailable(final Socket socket)
		throws IOException
	{
		final InputStream in = socket.getInputStream();
		// The socket's read timeout is reused as the polling budget; 0 (no timeout) becomes
		// Integer.MAX_VALUE.
		int timeout = socket.getSoTimeout(); // 毫秒
		if (timeout <= 0)
		{
			timeout = Integer.MAX_VALUE;
		}
		
		int totalWaitTime = 0; // 总共等待时间
		
		// Polls once per second, so the wait is rounded up to whole seconds: a 1500 ms timeout
		// throws after 2000 ms. An interrupted sleep is not counted, and waiting goes on.
		while (in.available() <= 0)
		{
			try
			{
				Thread.sleep(1000); // 1秒
				totalWaitTime += 1000;
			}
			catch (final InterruptedException ignored)
			{
				//ignored
			}
			
			if (totalWaitTime >= timeout)
			{
				throw new SocketTimeoutException("read data timeout");
			}
		}
		
		// Returns only the bytes available at this moment. Anything arriving later stays in the
		// stream for the next call.
		final byte[] buffer = new byte[in.available()];
		in.read(buffer);
		
		try
		{
			// Logging failures are swallowed so they never cost the caller the received data.
			if (logRecv && logger.isDebugEnabled())
			{
				String data = toHexString(buffer);
				logger.debug("收到数据(HEX):[" + data + "]");

				String text = new String(buffer);
				logger.debug("收到数据(ASC):[" + text + "]");
			}
		}
		catch (final Exception ignored){}
		
		return buffer;
	}
	
	
    /**
     * 向服务器发送数据.<p>注意:方法内部不关闭Socket连接.
     * 
     * @param socket Socket连接
     * @param buffer 数据缓冲区
     * @throws IOException
     */
    public static void send(final Socket socket, final byte[] buffer)
        throws IOException
    {
    	if (buffer == null)
		{
			throw new NullPointerException("buffer");
		}
		send(socket, buffer, 0, buffer.length);
    }
    
    
    /**
     * 向服务器发送数据.<p>注意:方法内部不关闭Socket连接.
     * 
     * @param socket Socket连接
     * @param buffer 数据缓冲区
     * @param offset 数据偏移
     * @param length 数据长度
     * @throws IOException
     */
	public static void send(final Socket socket, final byte[] buffer,
		final int offset, final int length)
		throws IOException
	{
		try
		{
			// Logged before writing, so data that then fails to send still appears in the log.
			if (logSend && logger.isDebugEnabled())
	    	{
	    		String hex = toHexString(buffer, offset, length);
	    		logger.debug("发送数据(HEX):[" + hex + "]");
	    		
	    		String asc = new String(buffer, offset, length);
	    		logger.debug("发送数据(ASC):[" + asc + "]");
	    	}
	    	
			final OutputStream out = socket.getOutputStream();
			out.write(buffer, offset, length);
			
			if (logSend && logger.isDebugEnabled()) logger.debug("发送数据完成");
		}
		catch (final IOException cause)
		{
			logger.error("发送数据失败", cause);
			throw cause;
		}
	}
	
	
	/**
	 * 按MF分段规则向服务器发送数据,并同步接收服务器响应.
	 * <p>分段规则是消息长度采用(无符号)大端Int 4字节.
	 * 
	 * @param socket 对方已经建立的连接
	 * @param data   发送数据
     * @return 服务器响应报文
     * @throws IOException
	 */
	public static byte[] sendRecvByBigEndianIntLength(final Socket socket, final byte[] data)
		throws IOException
	{
        // The whole request is written before the response is read on the same socket. The caller
        // keeps ownership of the socket, which stays open.
        sendWithBigEndianIntLength(socket, data, 0, data.length);
        return recvByBigEndianIntLength(socket);
	}


	/**
	 * 按MF分段规则向服务器发送数据,并同步接收服务器响应.
	 * <p>分段规则是消息长度采用(无符号)大端Int 4字节.
	 * 
	 * @param socket 对方已经建立的连接
	 * @param data   发送数据
	 * @param offset 偏移
	 * @param length 长度
     * @return 服务器响应报文
     * @throws IOException
	 */
	public static byte[] sendRecvByBigEndianIntLength(final Socket socket,
		final byte[] data, final int offset, final int length)
		throws IOException
	{
        sendWithBigEndianIntLength(socket, data, offset, length);
        return recvByBigEndianIntLength(socket);
	}
	
	
	/**
	 * 按MF分段规则向服务器发送数据,并同步接收服务器响应.
	 * <p>分段规则是消息长度采用(无符号)大端Int 4字节.
	 * 
	 * @param address 服务地址 = protocol://host:port;connectTimeout;timeout
	 * @param data    发送数据
     * @return 服务器响应报文
     * @throws IOException
	 */
	public static byte[] sendRecvByBigEndianIntLength(final String address, final byte[] data)
		throws IOException
	{
		return sendRecvByBigEndianIntLength(address, data, 0, data.length);
	}
	
	
	/**
	 * 按MF分段规则向服务器发送数据,并同步接收服务器响应.
	 * <p>分段规则是消息长度采用(无符号)大端Int 4字节.
	 * 
	 * @param address 服务地址 = protocol://host:port;connectTimeout;timeout
	 * @param data    发送数据
	 * @param offset  偏移
	 * @param length  长度
     * @return 服务器响应报文
     * @throws IOException
	 */
	public static byte[] sendRecvByBigEndianIntLength(final String address,
		final byte[] data, final int offset, final int length)
		throws IOException
	{
		Socket socket = null;
		try
		{
			// The socket is closed in finally on every path. If connect fails, close receives null
			// and does nothing.
			socket = connect(address);
			return sendRecvByBigEndianIntLength(socket, data, offset, length);
		}
		finally
		{
			close(socket);
		}
	}
	
	
	/**
	 * 按MF分段规则向服务器发送数据,并同步接收服务器响应.
	 * <p>分段规则是消息长度采用(无符号)大端Int 4字节.
	 *
	 * @param host 服务器地址
	 * @param port 端口
	 * @param connTimeout 连接超时时间(ms)
	 * @param data 发送数据
     * @return 服务器响应报文
     * @throws IOException
     * @see #sendRecvByBigEndianIntLength(Socket, byte[])
	 */
	public static byte[] sendRecvByBigEndianIntLength(final String host, final int port, final int connTimeout,
		final byte[] data)
		throws IOException
	{
		return sendRecvByBigEndianIntLength(host, port, connTimeout, data, 0, data.length);
	}
	
	
	/**
	 * 按MF分段规则向服务器发送数据,并同步接收服务器响应.
	 * <p>分段规则是消息长度采用(无符号)大端Int 4字节.
	 *
	 * @param host 服务器地址
	 * @param port 端口
	 * @param connTimeout 连接超时时间(ms)
	 * @param data 发送数据
	 * @param offset  偏移
	 * @param length  长度
     * @return 服务器响应报文
     * @throws IOException
     * @see #sendRecvByBigEndianIntLength(Socket, byte[], int, int)
	 */
	public static byte[] sendRecvByBigEndianIntLength(final String host, final int port, final int connTimeout,
		final byte[] data, final int offset, final int length)
		throws IOException
	{
		Socket socket = null;
		try
		{
			// connTimeout also bounds the wait for the response, since it becomes the socket's
			// read timeout.
			socket = connect(host, port, connTimeout);
			return sendRecvByBigEndianIntLength(socket, data, offset, length);
		}
		finally
		{
			close(socket);
		}
	}
	
	
	/**
	 * 按MF分段规则向服务器发送数据,并同步接收服务器响应.
	 * <p>分段规则是消息长度采用(无符号)大端Int 4字节.
	 *
	 * @param host 服务器地址
	 * @param port 端口
	 * @param connTimeout 连接超时时间(ms)
	 * @param msg 发送数据
     * @return 服务器响应报文
     * @throws IOException
     * @see #sendRecvByBigEndianIntLength(String, int, int, byte[])
	 */
	public static String sendRecvByBigEndianIntLength(final String host, final int port, final int connTimeout,
		final String msg)
		throws IOException
	{
		// A null message is sent as an empty body with header 00 00 00 00. The request is encoded,
		// and the response decoded, with the platform default charset.
		final byte[] data = msg == null ? new byte[0] : msg.getBytes();
		
		final byte[] recv = sendRecvByBigEndianIntLength(host, port, connTimeout, 
				data, 0, data.length);
		
		return new String(recv);
	}
	
	
	/**
	 * 按MF分段规则向服务器发送数据,并同步接收服务器响应.
	 * <p>分段规则是消息长度采用(无符号)大端Short 2字节.
	 * 
	 * @param socket 对方已经建立的连接
	 * @param data   发送数据
     * @return 服务器响应报文
     * @throws IOException
	 */
	public static byte[] sendRecvByBigEndianShortIntLength(final Socket socket, final byte[] data)
		throws IOException
	{
        sendWithBigEndianShortIntLength(socket, data, 0, data.length);
        return recvByBigEndianShortIntLength(socket);
	}


	/**
	 * 按MF分段规则向服务器发送数据,并同步接收服务器响应.
	 * <p>分段规则是消息长度采用(无符号)大端Short 2字节.
	 * 
	 * @param socket 对方已经建立的连接
	 * @param data   发送数据
	 * @param offset 偏移
	 * @param length 长度
     * @return 服务器响应报文
     * @throws IOException
	 */
	public static byte[] sendRecvByBigEndianShortIntLength(final Socket socket,
		final byte[] data, final int offset, final int length)
		throws IOException
	{
        sendWithBigEndianShortIntLength(socket, data, offset, length);
        return recvByBigEndianShortIntLength(socket);
	}
	
	
	/**
	 * 按MF分段规则向服务器发送数据,并同步接收服务器响应.
	 * <p>分段规则是消息长度采用(无符号)大端Short 2字节.
	 * 
	 * @param address 服务地址 = protocol://host:port;connectTimeout;timeout
	 * @param data    发送数据
     * @return 服务器响应报文
     * @throws IOException
	 */
	public static byte[] sendRecvByBigEndianShortIntLength(final String address, final byte[] data)
		throws IOException
	{
		Socket socket = null;
		try
		{
			socket = connect(address);
			return sendRecvByBigEndianShortIntLength(socket, data, 0, data.length);
		}
		finally
		{
			close(socket);
		}
	}
	
	
	/**
	 * 按MF分段规则向服务器发送数据,并同步接收服务器响应.
	 * <p>分段规则是消息长度采用(无符号)大端Short 2字节.
	 * 
	 * @param address 服务地址 = protocol://host:port;connectTimeout;timeout
	 * @param data    发送数据
	 * @param offset  偏移
	 * @param length  长度
     * @return 服务器响应报文
     * @throws IOException
	 */
	public static byte[] sendRecvByBigEndianShortIntLength(final String address,
		final byte[] data, final int offset, final int length)
		throws IOException
	{
		Socket socket = null;
		try
		{
			socket = connect(address);
			return sendRecvByBigEndianShortIntLength(socket, data, offset, length);
		}
		finally
		{
			close(socket);
		}
	}
	
	
	/**
	 * 按MF分段规则向服务器发送数据,并同步接收服务器响应.
	 * <p>分段规则是消息长度采用(无符号)大端Short 2字节.
	 *
	 * @param host 服务器地址
	 * @param port 端口
	 * @param connTimeout 连接超时时间(ms)
	 * @param data 发送数据
     * @return 服务器响应报文
     * @throws IOException
     * @see #sendRecvByBigEndianShortIntLength(Socket, byte[])
	 */
	public static byte[] sendRecvByBigEndianShortIntLength(final String host, final int port, final int connTimeout,
		final byte[] data)
		throws IOException
	{
		if (data == null)
		{
			throw new NullPointerException("buffer");
		}
		return sendRecvByBigEndianShortIntLength(host, port, connTimeout, data, 0, data.length);
	}
	
	
	/**
	 * 按MF分段规则向服务器发送数据,并同步接收服务器响应.
	 * <p>分段规则是消息长度采用(无符号)大端Short 2字节.
	 *
	 * @param host 服务器地址
	 * @param port 端口
	 * @param connTimeout 连接超时时间(ms)
	 * @param data 发送数据
	 * @param offset  偏移
	 * @param length  长度
     * @return 服务器响应报文
     * @throws IOException
     * @see #sendRecvByBigEndianShortIntLength(Socket, byte[], int, int)
	 */
	public static byte[] sendRecvByBigEndianShortIntLength(final String host, final int port, final int connTimeout,
		final byte[] data, final int offset, final int length)
		throws IOException
	{
		Socket socket = null;
		try
		{
			socket = connect(host, port, connTimeout);
			return sendRecvByBigEndianShortIntLength(socket, data, offset, length);
		}
		finally
		{
			close(socket);
		}
	}
	
	
	/**
	 * 按MF分段规则向服务器发送数据,并同步接收服务器响应.
	 * <p>分段规则是消息长度采用(无符号)大端Short 2字节.
	 *
	 * @param host 服务器地址
	 * @param port 端口
	 * @param connTimeout 连接超时时间(ms)
	 * @param msg 发送数据
     * @return 服务器响应报文
     * @throws IOException
     * @see #sendRecvByBigEndianShortIntLength(String, int, int, byte[])
	 */
	public static String sendRecvByBigEndianShortIntLength(final String host, final int port, final int connTimeout,
		final String msg)
		throws IOException
	{
		// Same null and charset handling as the 4-byte variant; a null message sends header 00 00.
		final byte[] data = msg == null ? new byte[0] : msg.getBytes();
		
		final byte[] recv = sendRecvByBigEndianShortIntLength(host, port, connTimeout, 
				data, 0, data.length);
		
		return new String(recv);
	}
	
	
	/**
     * 按MF分段规则发送数据.
     * <p>分段规则是消息长度采用(无符号)大端Int 4字节.
     * 
     * @param socket 对方已经建立的连接
     * @param buffer 发送数据缓冲区
     * @throws IOException
	 */
	public static void sendWithBigEndianIntLength(final Socket socket, final byte[] buffer) 
		throws IOException
	{
		if (buffer == null)
		{
			throw new NullPointerException("buffer");
		}
		sendWithBigEndianIntLength(socket, buffer, 0, buffer.length);
	}
	
	
	/**
     * 按MF分段规则发送数据.
     * <p>分段规则是消息长度采用(无符号)大端Int 4字节.
     * 
     * @param socket 对方已经建立的连接
     * @param buffer 发送数据缓冲区
     * @param offset 偏移
     * @param length 长度
     * @throws IOException
	 */
	public static void sendWithBigEndianIntLength(final Socket socket, final byte[] buffer, 
		final int offset, final int length) 
		throws IOException
	{
		// Each header byte is one 8-bit slice of length, high byte first: 300 becomes 00 00 01 2C.
		try
		{
			// 长度
        	final byte[] lenbuf = { (byte)(length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte)(length >>> 0) };
			
			// Header and body are joined so they reach the socket stream in a single write rather
			// than two.
			final ByteArrayOutputStream buf = new ByteArrayOutputStream();
			buf.write(lenbuf); //长度
			buf.write(buffer, offset, length);
			
			if (logSend && logger.isDebugEnabled())
	        {
	        	final String lenstr = toHexString(lenbuf);
	        	logger.debug("发送长度(HEX):[" + lenstr + "]");
	        	logger.debug("发送长度(DEC):[" + length + "]");
	        	
	        	final String data = toHexString(buffer, offset, length);
	        	logger.debug("发送数据(HEX):[" + data + "]");
	        	
	        	final String text = new String(buffer, offset, length);
	        	logger.debug("发送数据(ASC):\r\n" + text);
	        }
			
			final OutputStream out = socket.getOutputStream();
			buf.writeTo(out);
			
			// Guarded only by the debug level, not by logSend, so this line appears even after
			// setLogSend(false).
			if (logger.isDebugEnabled()) logger.debug("发送数据完成");
		}
		catch (final IOException cause)
		{
			logger.error("发送数据失败");
			throw cause;
		}
	}
	
	
	/**
     * 按MF分段规则发送数据.
     * <p>分段规则是消息长度采用(无符号)大端Short 2字节.
     * 
     * @param socket 对方已经建立的连接
     * @param buffer 发送数据缓冲区
     * @throws IOException
	 */
	public static void sendWithBigEndianShortIntLength(final Socket socket, final byte[] buffer) 
		throws IOException
	{
		if (buffer == null)
		{
			throw new NullPointerException("buffer");
		}
		sendWithBigEndianShortIntLength(socket, buffer, 0, buffer.length);
	}
	
	
	/**
     * 按MF分段规则发送数据.
     * <p>分段规则是消息长度采用(无符号)大端Short 2字节.
     * 
     * @param socket 对方已经建立的连接
     * @param buffer 发送数据缓冲区
     * @param offset 偏移
     * @param length 长度
     * @throws IOException
	 */
	public static void sendWithBigEndianShortIntLength(final Socket socket, final byte[] buffer, 
		final int offset, final int length) 
		throws IOException
	{
		// Only the low 16 bits of length go into the header, high byte first: 300 becomes 01 2C.
		try
		{
			// 长度
        	final byte[] lenbuf = { (byte) (length >>> 8), (byte) (length >>> 0) };
			
			// Joined for a single write, as in the 4-byte variant.
			final ByteArrayOutputStream buf = new ByteArrayOutputStream();
			buf.write(lenbuf); //长度
			buf.write(buffer, offset, length);
			
			if (logSend && logger.isDebugEnabled())
	        {
	        	final String lenstr = toHexString(lenbuf);
	        	logger.debug("发送长度(HEX):[" + lenstr + "]");
	        	logger.debug("发送长度(DEC):[" + length + "]");
	        	
	        	final String data = toHexString(buffer, offset, length);
	        	logger.debug("发送数据(HEX):[" + data + "]");
	        	
	        	final String text = new String(buffer, offset, length);
	        	logger.debug("发送数据(ASC):\r\n" + text);
	        }
			
			final OutputStream out = socket.getOutputStream();
			buf.writeTo(out);
			
			if (logger.isDebugEnabled()) logger.debug("发送数据完成");
		}
		catch (final IOException cause)
		{
			logger.error("发送数据失败");
			throw cause;
		}
	}
    
    
	/**
	 * 设置Sokcet的读取超时时间.
	 * 
	 * @param socket 服务端Socket连接
	 * @param timeout 接收数据超时时间(ms).
	 *                超过此时间没有读取到数据,则抛出SocketTimeoutException异常,Socket对象保持打开状态
	 *                0表示不设置读取超时时间
	 */
	public static void setRecvTimeout(final Socket socket, final int timeout)
	{
		// A null socket is ignored. If setting fails, the previous timeout stays in force. A
		// timeout of 0 means reads wait without limit.
		if (socket != null)
		{
			try
			{
				socket.setSoTimeout(timeout);
			}
			catch (SocketException ignored)
			{
				//忽略
			}
		}
	}
	
	
	/**
	 * 返回十六进制字ASC表示
	 * 
	 * @param buf   数据缓冲区
	 * @return String
	 */
	private static String toHexString(final byte[] buf)
	{
		return toHexString(buf, 0, buf.length);
	}
	
	
	/**
	 * 返回十六进制字ASC表示
	 * 
	 * @param buf   数据缓冲区
	 * @param off   字节缓冲区偏移
	 * @param count 数量
	 * @return String
	 */
	private static String toHexString(final byte[] buf, final int off, final int count)
	{
		return HexDump.toHexString(buf, off, count);
	}
	
	
	/**
	 * 设置是否输出接收到服务器的数据日志
	 * <p>
	 * <p>默认为true.
	 * 
	 * @param value
	 */
	public static void setLogRecv(final boolean value)
	{
		logRecv = value;
	}
	
	
	/**
	 * 设置是否输出发送服务器的数据日志
	 * <p>
	 * <p>默认为true.
	 * 
	 * @param value
	 */
	public static void setLogSend(final boolean value)
	{
		logSend = value;
	}
}
