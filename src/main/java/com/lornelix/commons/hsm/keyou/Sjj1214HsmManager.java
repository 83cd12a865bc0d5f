/*
 * Talks to a hardware security module over TCP and adds SM4 handling on top of the DES and 3DES
 * operations inherited from the parent manager. Many public methods take an algorithm name and
 * route it: DES or DESede usually goes to a parent method, and SM4 goes to a private method here.
 * Each device call builds a text command in a dynamic Buffer, starting with the inherited header
 * and a two-character command code, and sends it through sendAndRecv. It then parses the reply by
 * skipping headerLen header characters and the echoed command code and checking a two-character
 * response code. A non-success code becomes an HsmException whose text comes from getErrorMsg.
 * Some operations chain several requests, each on its own fresh connection, and feed values from
 * one reply into the next request.
 */
package com.lornelix.commons.hsm.keyou;

import com.lornelix.commons.buffer.Buffer;
import com.lornelix.commons.buffer.BufferUtils;
import com.lornelix.commons.crypto.KeyPair;
import com.lornelix.commons.hsm.HsmException;
import com.lornelix.commons.hsm.HsmInfo;
import com.lornelix.commons.hsm.KeyInfo;
import com.lornelix.commons.io.BlockingInputStream;
import com.lornelix.commons.util.ArrayUtil;
import com.lornelix.commons.util.HexDump;
import com.lornelix.commons.util.NetUtil;
import com.lornelix.commons.util.ShortUtil;
import com.lornelix.commons.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.RSAPublicKeySpec;
import java.text.MessageFormat;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

/**
 * The inherited header and headerLen frame every request and reply in this class. hsmInfo supplies
 * the endpoint and the read timeout, and sm supplies the error texts.
 */
public class Sjj1214HsmManager extends Sjl06eHsmManager {

	/**
	 * GI指令的PADDING填充校验标识,只有两个值:'P'或'Q'
	 */
	private String oddCheckFlagForGI;

	public Sjj1214HsmManager(HsmInfo hsmInfo) {
		// Passes a null zmk on to the default header and length.
		this(null, hsmInfo);
	}

	public Sjj1214HsmManager(String zmk, HsmInfo hsmInfo) {
		// The reply parser skips exactly headerLen characters before the command code, so
		// headerLen must match what the device returns. The default header string "SJJ1214:" is
		// itself 8 characters long.
		this(zmk, "SJJ1214:", 8, hsmInfo);
	}

	public Sjj1214HsmManager(String zmk, String header, int headerLen, HsmInfo hsmInfo) {
		super(zmk, header, headerLen, hsmInfo);
	}

	public String getOddCheckFlagForGI() {
		return oddCheckFlagForGI;
	}

	public void setOddCheckFlagForGI(String oddCheckFlagForGI) {
		// Accepts only "P" or "Q". A null argument fails the equals checks and is rejected too, so
		// this setter can never clear the flag back to null.
		if (!"P".equals(oddCheckFlagForGI) && !"Q".equals(oddCheckFlagForGI)) {
			throw new IllegalArgumentException("oddFlagForGI");
		}
		this.oddCheckFlagForGI = oddCheckFlagForGI;
	}

	private String getErrorMsg(String errorCode) {
		// Builds the lookup key from the code, so code "15" looks up "sjj1214.err.15".
		String resourceKey = "sjj1214.err." + errorCode;
		String rtnMsg = sm.getString(resourceKey);
		// An empty lookup result, or one equal to the key itself, counts as a missing message. In
		// that case the code is formatted into the "unknown" template instead. A found text T for
		// code "15" yields "[15]T".
		return (StringUtils.isNotEmpty(rtnMsg) && !resourceKey.equals(rtnMsg)) ? ("[" + errorCode + "]" + rtnMsg)
				: sm.getString("sjj1214.err.unknown", errorCode);
	}

	/**
	 * Uses three separate try blocks for connect, send and receive, so each phase reports its own
	 * HsmException message. Every call opens its own socket and closes it before returning.
	 */
	private byte[] sendAndRecv(byte[] bytes) throws Exception {

		String address = hsmInfo.getAddress();
		int port = hsmInfo.getPort();
		// Only the connect step uses this fixed 5000 ms limit.
		int connectTimeout = 5000;// 连接加密机超时(ms)
		int readTimeout = hsmInfo.getTimeout();// 读取消息超时(ms)

		Object[] args = { address, String.valueOf(port) };

		Socket socket = null;

		try {

			if (logger.isDebugEnabled()) {
				logger.debug(MessageFormat.format("连接[{0}:{1}]...", args));
			}

			socket = NetUtil.createNoProxySocket();

			socket.connect(new InetSocketAddress(address, port), connectTimeout);

			// Setting the read timeout from hsmInfo makes a blocked read below throw instead of
			// waiting forever. The resulting exception is wrapped by the receive-phase catch.
			socket.setSoTimeout(readTimeout);

			if (logger.isDebugEnabled()) {
				logger.debug(MessageFormat.format("连接[{0}:{1}]成功", args));
			}

		} catch (Exception e) {

			// Closes the half-opened socket before wrapping the failure, so a failed connect does
			// not leave a socket behind.
			NetUtil.closeSocketQuietly(socket);

			if (logger.isDebugEnabled()) {
				logger.debug(MessageFormat.format("连接[{0}:{1}]失败", args));
			}

			throw new HsmException("连接加密机失败", e);
		}

		try {

			int len = bytes.length;

			// Frames the request with a two-byte big-endian length. A 300-byte body gives 0x01
			// 0x2C.
			byte[] lenBytes = { (byte) (len >>> 8), (byte) (len >>> 0) };

			// Assembles the prefix and the body in one buffer so that writeTo sends them to the
			// socket together.
			ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
			outSteam.write(lenBytes);
			outSteam.write(bytes);

			if (logger.isDebugEnabled()) {

				String hexdum = HexDump.toHexString(lenBytes);
				logger.debug("发送长度(HEX):[" + hexdum + "]");

				hexdum = len + "";
				logger.debug("发送长度(DEC):[" + hexdum + "]");

				hexdum = HexDump.toHexString(bytes);
				logger.debug("发送数据(HEX):[" + hexdum + "]");

				hexdum = new String(bytes);
				logger.debug("发送数据(ASC):\r\n" + hexdum);
			}

			outSteam.writeTo(socket.getOutputStream());

			if (logger.isDebugEnabled()) {
				logger.debug("发送数据完成");
			}

		} catch (Exception e) {

			// A send failure closes the socket here, because the finally block further down only
			// covers the receive phase.
			NetUtil.closeSocketQuietly(socket);

			if (logger.isDebugEnabled()) {
				logger.debug("发送数据失败");
				logger.debug(MessageFormat.format("关闭与[{0}:{1}]的连接", args));
			}

			throw new HsmException("发送数据失败", e);
		}

		byte[] result = null;

		try {

			InputStream inStream = new BlockingInputStream(socket.getInputStream());

			// ==读取2字节的长度============================================================
			byte[] lenBytes = new byte[2];
			int offset = 0;
			// A single read can return fewer than two bytes. A return of -1 means the peer closed
			// without sending anything, which gives an EOFException. A return of 1 fails the
			// length check below with a SocketException.
			int readLenHex = inStream.read(lenBytes);

			if (readLenHex < 0) {
				throw new EOFException("没有收到任何数据,Socket连接已断开");
			}

			if (logger.isDebugEnabled()) {
				logger.debug("收到长度(HEX):[" + HexDump.toHexString(lenBytes, 0, readLenHex) + "]");
			}

			if (readLenHex < 2) {
				throw new SocketException("长度数据不足");
			}

			offset += readLenHex;
			// After a full two-byte read offset is 2, so this combines bytes 0 and 1 big-endian.
			// For example, 0x00 0x2A decodes to 42.
			int len = ((lenBytes[offset - 2] & 0xFF) << 8) | ((lenBytes[offset - 1] & 0xFF) << 0);
			if (logger.isDebugEnabled()) {
				logger.debug("收到长度(DEC):[" + len + "]");
			}

			if (len < 0 || len > 65535) {
				throw new IOException("长度非法:" + len);
			}
			// =======================================================================

			result = new byte[len];

			// The whole body is fetched with one read call. If that call returns fewer than len
			// bytes, the method throws further down rather than reading again.
			int readContentLen = inStream.read(result);
			if (readContentLen < 0) {
				throw new EOFException("读取数据内容失败,Socket连接已断开.");
			}

			if (logger.isDebugEnabled()) {
				logger.debug("收到数据(HEX):[" + HexDump.toHexString(result, 0, readContentLen) + "]");
				logger.debug("收到数据(ASC):\r\n" + new String(result, 0, readContentLen));
			}

			// 数据实际内容长度小于包头长度.
			if (readContentLen < len) {
				// 数据实际内容长度与包头长度不匹配.
				logger.error("数据实际内容长度与包头长度不匹配.");
				throw new IOException("数据实际内容长度与包头长度不匹配");
			}

			return result;

		} catch (HsmException e) {
			// Passes an HsmException through unchanged. Any other failure, including the EOF,
			// socket and length exceptions thrown above, is wrapped as "接收返回数据失败".
			throw e;
		} catch (Exception e) {
			throw new HsmException("接收返回数据失败", e);
		} finally {

			// Runs on success and on failure alike, so the connection is always closed after the
			// single reply has been read.
			NetUtil.closeSocketQuietly(socket);

			logger.debug(MessageFormat.format("关闭与[{0}:{1}]的连接", args));
		}
	}

	/**
	 * 国密SM4
	 * 
	 * @param key
	 *            密钥的密码值(32位密文)
	 * @return
	 */
	private KeyInfo createSM4ZMK(String key) {

		try {

			// WI request with key index "1", key type "000" and identifier "S", followed by the
			// leftmost part of key. The reply holds an identifier, a 32-character cipher, a second
			// identifier, another 32-character cipher and a 16-character check value.
			Buffer dataBuf = BufferUtils.dynamicBuffer(100);

			dataBuf.writeString(header);
			dataBuf.writeString("WI");// 工作密钥国密转换指令.
			dataBuf.writeString("1");// 导出时使用的密钥索引值(0~99).
			dataBuf.writeString("000");// 导出时使用的密钥类型:000
			dataBuf.writeString("S");// 密钥标识符SM4.(固定值)
			dataBuf.writeString(StringUtil.left(key, 32));// 待转换的密钥

			byte[] bytes = sendAndRecv(dataBuf.data());

			Buffer buf = BufferUtils.wrappedBuffer(bytes);
			buf.readString(headerLen);// 报文头
			buf.readString(2);// 命令码

			String rspCode = buf.readString(2);// 响应码
			if (!"00".equals(rspCode)) {
				throw new HsmException(getErrorMsg(rspCode));
			}

			buf.readString(1);// 密钥标识符
			String encryptKey_lmk = buf.readString(32);// 使用对应索引的LMK加密的密钥
			buf.readString(1);// 密钥标识符
			String encryptKey_key = buf.readString(32);// 使用交易密钥加密的密钥
			String checkValue = buf.readString(16);// 密钥校验值

			KeyInfo keyInfo = new KeyInfo();
			// Appending the 16-character check value makes each stored cipher 32 + 16 = 48
			// characters.
			keyInfo.setCipherByLMK(encryptKey_lmk + checkValue);
			keyInfo.setCipherByZMK(encryptKey_key + checkValue);

			return keyInfo;

		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("生成密钥失败", e);
		}
	}

	private KeyInfo createSM4ZAK(String key) {

		try {

			Buffer dataBuf = BufferUtils.dynamicBuffer(100);

			dataBuf.writeString(header);
			dataBuf.writeString("WI");// 工作密钥国密转换指令.
			dataBuf.writeString("1");// 导出时使用的密钥索引值(0~99).
			// The request and reply layout matches createSM4ZMK; only the key type code "008"
			// differs.
			dataBuf.writeString("008");// 导出时使用的密钥类型:008
			dataBuf.writeString("S");// 密钥标识符SM4.(固定值)
			dataBuf.writeString(StringUtil.left(key, 32));// 待转换的密钥

			byte[] bytes = sendAndRecv(dataBuf.data());

			Buffer buf = BufferUtils.wrappedBuffer(bytes);
			buf.readString(headerLen);// 报文头
			buf.readString(2);// 命令码

			String rspCode = buf.readString(2);// 响应码
			if (!"00".equals(rspCode)) {
				throw new HsmException(getErrorMsg(rspCode));
			}

			buf.readString(1);// 密钥标识符
			String encryptKey_lmk = buf.readString(32);// 使用对应索引的LMK加密的密钥
			buf.readString(1);// 密钥标识符
			String encryptKey_key = buf.readString(32);// 使用交易密钥加密的密钥
			String checkValue = buf.readString(16);// 密钥校验值

			KeyInfo keyInfo = new KeyInfo();
			keyInfo.setCipherByLMK(encryptKey_lmk + checkValue);
			keyInfo.setCipherByZMK(encryptKey_key + checkValue);

			return keyInfo;

		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("生成密钥失败", e);
		}
	}

	private KeyInfo createSM4ZPK(String key) {
		try {

			Buffer dataBuf = BufferUtils.dynamicBuffer(100);

			dataBuf.writeString(header);
			dataBuf.writeString("WI");// 工作密钥国密转换指令.
			dataBuf.writeString("1");// 导出时使用的密钥索引值(0~99).
			// Identical to the other WI key builders apart from key type "001".
			dataBuf.writeString("001");// 导出时使用的密钥类型:001
			dataBuf.writeString("S");// 密钥标识符SM4.(固定值)
			dataBuf.writeString(StringUtil.left(key, 32));// 待转换的密钥

			byte[] bytes = sendAndRecv(dataBuf.data());

			Buffer buf = BufferUtils.wrappedBuffer(bytes);
			buf.readString(headerLen);// 报文头
			buf.readString(2);// 命令码

			String rspCode = buf.readString(2);// 响应码
			if (!"00".equals(rspCode)) {
				throw new HsmException(getErrorMsg(rspCode));
			}

			buf.readString(1);// 密钥标识符
			String encryptKey_lmk = buf.readString(32);// 使用对应索引的LMK加密的密钥
			buf.readString(1);// 密钥标识符
			String encryptKey_key = buf.readString(32);// 使用交易密钥加密的密钥
			String checkValue = buf.readString(16);// 密钥校验值

			KeyInfo keyInfo = new KeyInfo();
			keyInfo.setCipherByLMK(encryptKey_lmk + checkValue);
			keyInfo.setCipherByZMK(encryptKey_key + checkValue);

			return keyInfo;

		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("生成密钥失败", e);
		}
	}

	private KeyInfo createSM4ZEK(String key) {
		try {

			Buffer dataBuf = BufferUtils.dynamicBuffer(100);

			dataBuf.writeString(header);
			dataBuf.writeString("WI");// 工作密钥国密转换指令.
			dataBuf.writeString("1");// 导出时使用的密钥索引值(0~99).
			// Identical to the other WI key builders apart from key type "00A".
			dataBuf.writeString("00A");// 导出时使用的密钥类型:00A
			dataBuf.writeString("S");// 密钥标识符SM4.(固定值)
			dataBuf.writeString(StringUtil.left(key, 32));// 待转换的密钥

			byte[] bytes = sendAndRecv(dataBuf.data());

			Buffer buf = BufferUtils.wrappedBuffer(bytes);
			buf.readString(headerLen);// 报文头
			buf.readString(2);// 命令码

			String rspCode = buf.readString(2);// 响应码
			if (!"00".equals(rspCode)) {
				throw new HsmException(getErrorMsg(rspCode));
			}

			buf.readString(1);// 密钥标识符
			String encryptKey_lmk = buf.readString(32);// 使用对应索引的LMK加密的密钥
			buf.readString(1);// 密钥标识符
			String encryptKey_key = buf.readString(32);// 使用交易密钥加密的密钥
			String checkValue = buf.readString(16);// 密钥校验值

			KeyInfo keyInfo = new KeyInfo();
			keyInfo.setCipherByLMK(encryptKey_lmk + checkValue);
			keyInfo.setCipherByZMK(encryptKey_key + checkValue);

			return keyInfo;

		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("生成密钥失败", e);
		}
	}

	@Override
	public KeyInfo createZMK(String key, String keyAlg) {
		// DESede goes to the parent's one-argument createZMK, and SM4 goes to the WI request. Any
		// other name, including "DES" or null, throws UnsupportedOperationException.
		if ("DESede".equals(keyAlg)) {
			return super.createZMK(key);
		}

		if ("SM4".equals(keyAlg)) {
			return createSM4ZMK(key);
		}

		throw new UnsupportedOperationException();
	}

	@Override
	public KeyInfo createZAK(String key, String keyAlg) {
		if ("DESede".equals(keyAlg)) {
			return super.createZAK(key);
		}

		if ("SM4".equals(keyAlg)) {
			return createSM4ZAK(key);
		}

		throw new UnsupportedOperationException();
	}

	@Override
	public KeyInfo createZPK(String key, String keyAlg) {
		if ("DESede".equals(keyAlg)) {
			return super.createZPK(key);
		}

		if ("SM4".equals(keyAlg)) {
			return createSM4ZPK(key);
		}

		throw new UnsupportedOperationException();
	}

	@Override
	public KeyInfo createZEK(String key, String keyAlg) {
		// This is the only create method here whose DES branch sends its own request (A0) instead
		// of delegating to the parent.
		if ("DES".equals(keyAlg)) {
			return createDESZEK(key);
		}

		if ("DESede".equals(keyAlg)) {
			return super.createZEK(key);
		}

		if ("SM4".equals(keyAlg)) {
			return createSM4ZEK(key);
		}

		throw new UnsupportedOperationException();
	}

	private KeyInfo createDESZEK(String key) {
		try {

			Buffer dataBuf = BufferUtils.dynamicBuffer(100);

			dataBuf.writeString(header);
			// A0 request: mode "1", key type "00A", scheme "Z", the exporting key prefixed with
			// "X", and a second scheme "Z".
			dataBuf.writeString("A0");// 生成密钥指令
			dataBuf.writeString("1");// 模式
			dataBuf.writeString("00A");// 密钥类型:00A
			dataBuf.writeString("Z");// 密钥方案:单倍长
			dataBuf.writeString("X" + StringUtil.left(key, 32));// 导出用的密钥
			dataBuf.writeString("Z");// 密钥方案

			byte[] bytes = sendAndRecv(dataBuf.data());

			Buffer buf = BufferUtils.wrappedBuffer(bytes);
			buf.readString(headerLen);// 报文头
			buf.readString(2);// 命令码

			String rspCode = buf.readString(2);// 响应码
			if (!"00".equals(rspCode)) {
				throw new HsmException(getErrorMsg(rspCode));
			}

			// Single-length results are 16 characters each, so both KeyInfo values come out as 16
			// + 16 = 32 characters.
			String encryptKey_lmk = buf.readString(16);// 使用对应索引的LMK加密的密钥
			String encryptKey_key = buf.readString(16);// 使用交易密钥加密的密钥

			String checkValue = buf.readString(16);// 密钥校验值

			KeyInfo keyInfo = new KeyInfo();
			keyInfo.setCipherByLMK(encryptKey_lmk + checkValue);
			keyInfo.setCipherByZMK(encryptKey_key + checkValue);

			return keyInfo;

		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("生成密钥失败", e);
		}
	}

	@Override
	public KeyInfo createTMK(String key, String keyAlg) {
		// TMK creation is the same as ZMK creation, so the same algorithm names are accepted.
		return createZMK(key, keyAlg);
	}

	@Override
	public KeyInfo createTAK(String key, String keyAlg) {
		// DES uses the parent's createTAK, DESede reuses the parent's createZAK, and SM4 reuses
		// the WI request with key type "008".
		if ("DES".equals(keyAlg)) {
			return super.createTAK(key);
		}

		if ("DESede".equals(keyAlg)) {
			return super.createZAK(key);
		}

		if ("SM4".equals(keyAlg)) {
			return createSM4ZAK(key);
		}

		throw new UnsupportedOperationException();
	}

	@Override
	public KeyInfo createTPK(String key, String keyAlg) {
		// Delegates to createZPK, so the same algorithm names are accepted.
		return createZPK(key, keyAlg);
	}

	@Override
	public KeyInfo createTDK(String key, String keyAlg) {
		// Delegates to createZEK, so DES, DESede and SM4 are all accepted.
		return createZEK(key, keyAlg);
	}

	/**
	 * 国密SM4
	 * 
	 * @param data
	 * @param macKey
	 * @return
	 */
	private String genMacEcbSM4(byte[] data, String macKey) {
		// Returns null without contacting the device when ArrayUtil.isEmpty reports the data
		// empty.
		if (ArrayUtil.isEmpty(data)) {
			return null;
		}

		// The folded block is read below at offsets 0–7 and 8–15, so the result must hold at least
		// 16 bytes.
		byte[] block = ArrayUtil.xorPer16Bytes(data);

		// Each 8-byte half becomes 16 hex characters, and their ASCII bytes, not the raw bytes,
		// are what gets sent.
		String block1Str = StringUtil.hexDump(block, 0, 8);// 获取异或后的前16个字符
		String block2Str = StringUtil.hexDump(block, 8, 8);// 获取异或后的后16个字符

		// 发送前16个字符给加密机计算出MAC
		byte[] macBuf = StringUtil.ascStringToBCD(genMac99(block1Str.getBytes(), macKey, "SM4"));

		// 将上一步计算出的MAC与后16个字符进行字节异或
		byte[] tempBuf = block2Str.getBytes();
		// XORs the second half's 16 ASCII bytes in place with the first MAC, byte by byte. macBuf
		// must therefore be no longer than tempBuf.
		for (int i = 0; i < macBuf.length; i++) {
			tempBuf[i] ^= macBuf[i];
		}

		// 再发送异或结果给加密机计算出MAC
		String mac = genMac99(tempBuf, macKey, "SM4");

		// The final value depends only on the leading 4 bytes of the second MAC; the rest of the
		// 32-character reply is dropped.
		byte[] macBcdBuf = StringUtil.ascStringToBCD(mac);
		// 取计算后得到的MAC值的前8个字节作为计算MAC值
		mac = StringUtil.hexDump(macBcdBuf, 0, 4);
		mac = StringUtil.bcdToASCString(mac.getBytes(), 0, 8);
		return mac;
	}

	@Override
	public String genMacEcb(byte[] data, String macKey, String keyAlg) {
		// DES and DESede both use the parent's two-argument genMacEcb; only SM4 takes the
		// two-request path above.
		if ("DES".equals(keyAlg) || "DESede".equals(keyAlg)) {
			return super.genMacEcb(data, macKey);
		}

		if ("SM4".equals(keyAlg)) {
			return genMacEcbSM4(data, macKey);
		}

		throw new UnsupportedOperationException();
	}

	/**
	 * 国密SM4
	 * 
	 * @param data
	 * @param macKey
	 * @return
	 */
	private String genMac99SM4(byte[] data, String macKey) {

		try {

			// Data travels as hex text, two characters per byte, so the capacity is twice the data
			// length plus room for the fixed fields.
			Buffer dataBuf = BufferUtils
					.dynamicBuffer(ArrayUtil.length(data) * 2 + 200);

			dataBuf.writeString(header);
			dataBuf.writeString("W9");									// MAC指令
			dataBuf.writeString("1");									// SM4
			dataBuf.writeString(macKey); 								// 密钥
			dataBuf.writeString("1"); 									// X99
			dataBuf.writeString("1"); 									// 不进行填充

			// Despite the variable name, this is the decimal byte count padded to four digits. For
			// example, 16 bytes gives "0016", followed by 32 hex characters of data.
			String fldLengthHex = StringUtil.addLeftZero(
					String.valueOf(data.length), 4); 					// data字节数
			String fldValueHex = StringUtil.hexDump(data); 				// data
			dataBuf.writeString(fldLengthHex);
			dataBuf.writeString(fldValueHex);

			byte[] bytes = sendAndRecv(dataBuf.data());

			Buffer buf = BufferUtils.wrappedBuffer(bytes);
			buf.readString(headerLen); 									// 报文头
			buf.readString(2); 											// 命令码

			String rspCode = buf.readString(2); 						// 响应码
			if (!"00".equals(rspCode)) {
				throw new HsmException(getErrorMsg(rspCode));
			}

			// The SM4 MAC reply is read as 32 characters and returned as is.
			String mac = buf.readString(32); 							// MAC
			return mac;

		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("计算MAC失败", e);
		}
	}

	@Override
	public String genMac99(byte[] data, String macKey, String keyAlg) {
		// DES and DESede share the parent's genMac99; SM4 sends one W9 request.
		if ("DES".equals(keyAlg) || "DESede".equals(keyAlg)) {
			return super.genMac99(data, macKey);
		}

		if ("SM4".equals(keyAlg)) {
			return genMac99SM4(data, macKey);
		}

		throw new UnsupportedOperationException();
	}

	@Override
	public String genMac919(byte[] data, String macKey, String keyAlg) {
		// Only DESede reaches the parent. Every other name, SM4 included, throws
		// UnsupportedOperationException.
		if ("DESede".equals(keyAlg)) {
			return super.genMac919(data, macKey);
		}

		// 待实现(如果有需求)
		if ("SM4".equals(keyAlg)) {
			throw new UnsupportedOperationException();
		}

		throw new UnsupportedOperationException();
	}

	@Override
	public String genMacEncryptXor(byte[] data, String macKey, String keyAlg) {
		if ("DES".equals(keyAlg) || "DESede".equals(keyAlg)) {
			return super.genMacEncryptXor(data, macKey);
		}

		// For SM4, the folded block goes to the device in a single W9 request, and the full
		// 32-character MAC is returned without the truncation genMacEcbSM4 applies.
		if ("SM4".equals(keyAlg)) {
			byte[] encryptBuf = ArrayUtil.xorPer16Bytes(data);
			return genMac99SM4(encryptBuf, macKey);
		}

		throw new UnsupportedOperationException();
	}

	/**
	 * SM4转换为LMK
	 * 
	 * @param key
	 * @param kek
	 * @param kekIdx
	 * @return
	 */
	private String convertSM4KeyToLMK(String key, String kek, String kekIdx) {
		try {

			Buffer dataBuf = BufferUtils.dynamicBuffer(200);

			dataBuf.writeString(header);
			// WL request: LMK index, the key prefixed with "S", then the protecting key. The
			// reply's 48 characters are a 32-character cipher followed by a 16-character check
			// value.
			dataBuf.writeString("WL");									// SM4密钥转换成LMK下
			dataBuf.writeString(kekIdx); 								// LMK密钥索引
			dataBuf.writeString("S" + key); 							// 待转换密钥ZPK
			dataBuf.writeString(kek); 									// ZMK

			byte[] bytes = sendAndRecv(dataBuf.data());

			Buffer buf = BufferUtils.wrappedBuffer(bytes);
			buf.readString(headerLen); 									// 报文头
			buf.readString(2); 											// 命令码

			String rspCode = buf.readString(2); 						// 响应码
			if (!"00".equals(rspCode)) {
				throw new HsmException(getErrorMsg(rspCode));
			}

			return buf.readString(32 + 16); 							// 转换后的密钥

		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("转换密钥失败", e);
		}
	}

	@Override
	public String convertKeyToLMK(String sourceKey, String destKey, String keyType) {
		try {

			Buffer dataBuf = BufferUtils.dynamicBuffer(200);

			dataBuf.writeString(header);
			dataBuf.writeString("A6");									// 转换成lmk下的单分量指令
			dataBuf.writeString(keyType); 								// LMK密钥索引
			dataBuf.writeString("X" + sourceKey); 						// 密钥
			// A destKey of 32 or more characters is treated as double length: "X" plus its first
			// 32 characters, with scheme "X". A shorter one is sent as its first 16 characters
			// with scheme "Z". A null destKey throws a NullPointerException here, which the catch
			// wraps as "转换密钥失败".
			if (destKey.length() >= 32) {
				dataBuf.writeString("X" + StringUtils.left(destKey, 32)); // ZMK
				dataBuf.writeString("X"); 								// 双倍长
			} else {
				dataBuf.writeString(StringUtils.left(destKey, 16)); 	// ZMK
				dataBuf.writeString("Z"); 								// 单倍长
			}

			byte[] bytes = sendAndRecv(dataBuf.data());

			Buffer buf = BufferUtils.wrappedBuffer(bytes);
			buf.readString(headerLen); 									// 报文头
			buf.readString(2); 											// 命令码

			String rspCode = buf.readString(2); 						// 响应码
			// This request, unlike the others, also treats response code "01" as success.
			if (!"00".equals(rspCode) && !"01".equals(rspCode)) {
				throw new HsmException(getErrorMsg(rspCode));
			}

			// A double-length reply has a one-character identifier to skip before 48 characters. A
			// single-length reply yields 16 + 16 = 32 characters.
			if (destKey.length() >= 32) {
				buf.readString(1);
				return buf.readString(32 + 16);
			} else {
				return buf.readString(16 + 16);
			}

		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("转换密钥失败", e);
		}
	}

	@Override
	public String convertKeyToLMK(String sourceKey, String destKey, String keyType, String keyAlg) {
		// For DES and DESede the call goes to the three-argument A6 method. For SM4 destKey
		// becomes the protecting key and keyType the LMK index of the WL request.
		if ("DES".equals(keyAlg) || "DESede".equals(keyAlg)) {
			return convertKeyToLMK(sourceKey, destKey, keyType);
		}

		if ("SM4".equals(keyAlg)) {
			return convertSM4KeyToLMK(sourceKey, destKey, keyType);
		}

		throw new UnsupportedOperationException();
	}

	/**
	 * RSA公钥包裹的密钥to LMK
	 * 
	 * @param encryKey
	 * @param pubKey
	 * @return
	 */
	@Override
	public String convertKeyToLMK(String encryKey, String pubKey, String encryptType, String encryKeyAlg,
			String encryptKeyScheme) {
		// Only encryptType "000" with encryKeyAlg "RSA" is handled. Scheme "X" (any case) returns
		// the GI result directly, and "R" (any case) converts it further to SM4. Every other
		// combination throws NotImplementedException.
		if ("000".equals(encryptType) && "RSA".equals(encryKeyAlg) && "X".equalsIgnoreCase(encryptKeyScheme)) {
			return convertKeyByPubkeyToLMK(encryKey, pubKey);
		} else if ("000".equals(encryptType) && "RSA".equals(encryKeyAlg) && "R".equalsIgnoreCase(encryptKeyScheme)) {
			return convertSM4KeyByRSAPubkeyToLMK(encryKey, pubKey);
		} else {
			throw new NotImplementedException();
		}
	}

	/**
	 * RSA公钥包裹的密钥先转换成LMK下的3DES密钥,再转换成SM4密钥
	 * 
	 * @param encryKey
	 * @param pubKey
	 * @return
	 */
	private String convertSM4KeyByRSAPubkeyToLMK(String encryKey, String pubKey) {
		// Keeps the first 32 characters of the 48-character GI result, dropping the check value,
		// and converts that cipher under index "000".
		String key = convertKeyByPubkeyToLMK(encryKey, pubKey).substring(0, 32);
		return convertKeyFrom3DESToSM4(key, "000");
	}

	/**
	 * RSA公钥包裹的密钥To LMK
	 * 
	 * @param encryKey
	 * @param pubKey
	 * @return
	 */
	private String convertKeyByPubkeyToLMK(String encryKey, String pubKey) {
		try {

			// Both hex strings are decoded so that the modulus and the wrapped key go into the
			// request as raw bytes, not text.
			byte[] encryData = HexDump.toByteArray(encryKey); // 加密的密钥数据
			byte[] pubKeyData = HexDump.toByteArray(pubKey); // 解密公钥模数数据

			Buffer dataBuf = BufferUtils.dynamicBuffer(2500);

			dataBuf.writeString(header);
			dataBuf.writeString("GI");

			// The padding flag appears only when the setter has been called; otherwise the
			// identity number follows "GI" directly.
			if (StringUtil.isNotEmpty(oddCheckFlagForGI)) {
				dataBuf.writeString(oddCheckFlagForGI);
			}

			dataBuf.writeString("01"); 									// RSA密钥身份标识号
			dataBuf.writeString("00"); 									// 使用IDE(00)
			dataBuf.writeString("0400"); 								// 填充方式RSA PKCS#1 V1.5 格式
			// Lengths are decimal with at least four digits; a 128-byte modulus is written as
			// "0128".
			dataBuf.writeString(String.format("%04d", pubKeyData.length)); // 解密公钥模值长度
			dataBuf.writeBytes(pubKeyData); 							// 解密公钥模值数据
			dataBuf.writeString(";"); 									// 分隔符
			dataBuf.writeString("99"); 									// OpenSSL
			dataBuf.writeString(String.format("%04d", encryData.length)); // 加密的密钥数据长度
			dataBuf.writeBytes(encryData); 								// 密钥值

			byte[] bytes = sendAndRecv(dataBuf.data());

			Buffer buf = BufferUtils.wrappedBuffer(bytes);
			buf.readString(headerLen); 									// 报文头
			buf.readString(2); 											// 命令码

			String rspCode = buf.readString(2); 						// 响应码
			if (!"00".equals(rspCode)) {
				throw new HsmException(getErrorMsg(rspCode));
			}

			// Skips the 16-character hash, then marks the position so the next character can be
			// examined and given back.
			buf.readString(16); 										// Hash值
			buf.markReaderIndex();

			/* 如果不是十六进制字符(密钥标识符)则跳过 */
			String keyFlag = buf.readString(1);
			// A hex character here already belongs to the key, so the reader rewinds to it. A
			// non-hex character is an identifier and stays consumed.
			if (StringUtil.isHexDump(keyFlag)) {
				buf.resetReaderIndex();
			}

			// The result is a 32-character cipher followed by a 16-character check value, 48
			// characters in all.
			return buf.readString(32) + buf.readString(16); 			// ZMK

		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("密钥转换失败", e);
		}
	}

	@Override
	public String convertKeyFrom3DESToSM4(String threeDESKey, String zmkIndex) throws HsmException {
		// Sends three requests in a fixed order, and any non-"00" code stops the chain. The key
		// from step one is reused in steps two and three, so neither of those can run without it.
		try {

			// 第一步-- 得到 LMK3-3 下的密钥
			Buffer dataBuf = BufferUtils.dynamicBuffer(10);

			dataBuf.writeString(header);
			dataBuf.writeString("WI");
			dataBuf.writeString("0");
			dataBuf.writeString("000");

			// Step one sends WI with index "0" and type "000" and no key. Its 33-character reply
			// (identifier plus 32 characters) is kept whole and written back verbatim in the next
			// two requests.
			byte[] bytes = sendAndRecv(dataBuf.data());

			Buffer buf = BufferUtils.wrappedBuffer(bytes);
			buf.readString(headerLen);
			buf.readString(2);

			String rspCode = buf.readString(2);
			if (!"00".equals(rspCode)) {
				throw new HsmException(getErrorMsg(rspCode));
			}

			String LMK3_3Key = buf.readString(1 + 32);

			// 第二步-- 得到临时密钥
			dataBuf = BufferUtils.dynamicBuffer(100);

			dataBuf.writeString(header);
			dataBuf.writeString("ST"); // 转换密钥或者秘钥分量
			dataBuf.writeString("T"); // 密钥标识符 T
			dataBuf.writeString(zmkIndex); // 密钥所用的 LMK 密钥对索引值

			dataBuf.writeString(LMK3_3Key);
			dataBuf.writeString("X" + threeDESKey); // 3DES 密钥分量 或 密钥密文

			// Step two sends ST with identifier "T", the caller's index, the step-one key and the
			// 3DES cipher prefixed with "X". It yields a 33-character temporary key.
			bytes = sendAndRecv(dataBuf.data());

			buf = BufferUtils.wrappedBuffer(bytes);
			buf.readString(headerLen);
			buf.readString(2);

			rspCode = buf.readString(2);
			if (!"00".equals(rspCode)) {
				throw new HsmException(getErrorMsg(rspCode));
			}

			String tmpKey = buf.readString(1 + 32);

			// 第三步-- 用临时密钥加密已知密钥
			dataBuf = BufferUtils.dynamicBuffer(100);

			dataBuf.writeString(header);
			dataBuf.writeString("SV"); // 转换密钥或者秘钥分量
			dataBuf.writeString("T"); // 密钥标识符 T
			dataBuf.writeString(zmkIndex); // 密钥所用的 LMK 密钥对索引值

			dataBuf.writeString(LMK3_3Key);
			dataBuf.writeString(tmpKey); // 3DES 密钥分量 或 密钥密文

			// Step three sends SV with the same index and step-one key plus the temporary key. The
			// 48 characters after the identifier are the result.
			bytes = sendAndRecv(dataBuf.data());

			buf = BufferUtils.wrappedBuffer(bytes);
			buf.readString(headerLen);
			buf.readString(2);

			rspCode = buf.readString(2);
			if (!"00".equals(rspCode)) {
				throw new HsmException(getErrorMsg(rspCode));
			}

			buf.readString(1); // 密钥标识符
			return buf.readString(32) + buf.readString(16);
		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("密钥转换失败", e);
		}
	}

	/**
	 * 将密钥转换成一定类型的ZMK下
	 * 
	 * @param sourceKey
	 * @param destKey
	 * @return
	 */
	@Override
	public String convertKeyToZMK(String sourceKey, String destKey, String keyType, String keyAlg) {
		// Only "R" (any case) selects the SM4 ST request. Every other value, "SM4" included, goes
		// to the inherited three-argument convertKeyToZMK.
		if ("R".equalsIgnoreCase(keyAlg)) {
			return convertKeyToZmkSm4(sourceKey, destKey, keyType);
		} else {
			return convertKeyToZMK(sourceKey, destKey, keyType);
		}
	}

	/**
	 * 将SM4密钥转换成一定类型的ZMK下
	 * 
	 * @param sourceKey
	 * @param destKey
	 * @param keyType
	 * @return
	 */
	private String convertKeyToZmkSm4(String sourceKey, String destKey, String keyType) {
		try {

			Buffer dataBuf = BufferUtils.dynamicBuffer(10);

			dataBuf.writeString(header);
			dataBuf.writeString("ST"); // 转换密钥或者秘钥分量
			dataBuf.writeString("T"); // 密钥标识符 T
			// Single ST request with both keys prefixed with "S". The result is the 32-character
			// cipher plus the 16-character check value after a one-character identifier.
			dataBuf.writeString(keyType); // 密钥所用的 LMK 密钥对索引值

			dataBuf.writeString("S" + sourceKey);
			dataBuf.writeString("S" + destKey);

			byte[] bytes = sendAndRecv(dataBuf.data());

			Buffer buf = BufferUtils.wrappedBuffer(bytes);
			buf.readString(headerLen);
			buf.readString(2);

			String rspCode = buf.readString(2);
			if (!"00".equals(rspCode)) {
				throw new HsmException(getErrorMsg(rspCode));
			}

			buf.readString(1); // 密钥标识符
			return buf.readString(32) + buf.readString(16);
		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("密钥转换失败", e);
		}
	}

	/**
	 * 国密SM4支持
	 * 
	 * @param srcZpk
	 * @param dstZpk
	 * @param format
	 * @param srcPan
	 * @param dstPan
	 * @param srcKeyAlg
	 * @param dstKeyAlg
	 * @return
	 */
	@Override
	public String convertPin(String srcZpk, String dstZpk, String format, String srcPan, String dstPan,
			String srcKeyAlg, String dstKeyAlg) {

		try {

			Buffer dataBuf = BufferUtils.dynamicBuffer(300);

			dataBuf.writeString(header);
			dataBuf.writeString("W8"); // 'W8' pin密钥转换

			// The algorithm flag is "1" for DES or DESede and "2" for SM4. Any other name throws
			// an HsmException, which the catch below passes through unchanged.
			if ("DES".equals(srcKeyAlg) || "DESede".equals(srcKeyAlg)) {
				dataBuf.writeString("1"); // 源PIN密钥的算法标志(1:DES/3DES)
			} else if ("SM4".equals(srcKeyAlg)) {
				dataBuf.writeString("2"); // 源PIN密钥的算法标志(2:SM4)
			} else {
				throw new HsmException("无效的'源PIN块算法'参数值:" + srcKeyAlg);
			}

			if ("DES".equals(dstKeyAlg) || "DESede".equals(dstKeyAlg)) {
				dataBuf.writeString("1"); // 目的PIN密钥的算法标志(1:DES/3DES)
			} else if ("SM4".equals(dstKeyAlg)) {
				dataBuf.writeString("2"); // 目的PIN密钥的算法标志(2:SM4)
			} else {
				throw new HsmException("无效的'目的PIN块算法'参数值:" + dstKeyAlg);
			}

			// A type digit is written only for DES ("1") or DESede ("2"). SM4 keys are written
			// with no type digit, so the field layout differs by algorithm.
			if ("DES".equals(srcKeyAlg)) {
				dataBuf.writeString("1"); // 源密钥的类型（到LMK下使用的类型）
			} else if ("DESede".equals(srcKeyAlg)) {
				dataBuf.writeString("2"); // 源密钥的类型（到LMK下使用的类型）
			}
			dataBuf.writeString(srcZpk); // 源ZPK

			if ("DES".equals(dstKeyAlg)) {
				dataBuf.writeString("1"); // 目的密钥的类型（到LMK下使用的类型）
			} else if ("DESede".equals(dstKeyAlg)) {
				dataBuf.writeString("2"); // 目的密钥的类型（到LMK下使用的类型）
			}
			dataBuf.writeString(dstZpk); // 目的ZPK

			// Input and output formats are both fixed to "01". The format argument carries the PIN
			// block itself, not a format code.
			dataBuf.writeString("01"); // 输入的PIN格式：ANSI9.8
			dataBuf.writeString("01"); // 输出的PIN格式：ANSI9.8
			dataBuf.writeString(format); // ANSI9.8格式的PIN块

			// A PAN longer than 12 characters keeps the 12 characters before its last one. For
			// example, "1234567890123456" takes its right 13, "4567890123456", then the left 12,
			// "456789012345". Exactly 12 is used as is; shorter values go through leftPad0ToBytes
			// to 12.
			if (StringUtil.length(srcPan) > 12) {
				dataBuf.writeString(StringUtil.left(StringUtil.right(srcPan, 13), 12)); // 源主帐号
			} else if (StringUtil.length(srcPan) == 12) {
				dataBuf.writeString(srcPan); // 源主帐号
			} else {
				String tmp = StringUtil.leftPad0ToBytes(srcPan, 12);
				dataBuf.writeString(tmp); // 源主帐号
			}

			if (StringUtil.length(dstPan) > 12) {
				dataBuf.writeString(StringUtil.left(StringUtil.right(dstPan, 13), 12)); // 目的主帐号
			} else if (StringUtil.length(dstPan) == 12) {
				dataBuf.writeString(dstPan); // 目的主帐号
			} else {
				String tmp = StringUtil.leftPad0ToBytes(dstPan, 12);
				dataBuf.writeString(tmp); // 目的主帐号
			}

			byte[] bytes = sendAndRecv(dataBuf.data());

			Buffer buf = BufferUtils.wrappedBuffer(bytes);
			buf.readString(headerLen); // 报文头
			buf.readString(2); // 命令码

			String rspCode = buf.readString(2); // 响应码
			if (!"00".equals(rspCode)) {
				throw new HsmException(getErrorMsg(rspCode));
			}

			// The reply block is 16 characters when the target algorithm is DES or DESede and 32
			// when it is SM4.
			if ("DES".equals(dstKeyAlg) || "DESede".equals(dstKeyAlg)) {
				return buf.readString(16); // 目的ZPK加密的PIN块
			} else {
				return buf.readString(32); // 目的ZPK加密的PIN块
			}

		} catch (HsmException e) {

			throw e;

		} catch (Exception e) {

			throw new HsmException("PIN转换失败", e);

		}
	}

	private String encryptPinSM4(String zpk, String clearPin, String pan) {

		// Applies the same 12-character PAN rule as convertPin, so both methods send identical
		// account fields for the same PAN.
		int panLength = StringUtil.length(pan);
		if (panLength > 12) {
			pan = StringUtil.left(StringUtil.right(pan, 13), 12);
		} else if (panLength != 12) {
			pan = StringUtil.leftPad0ToBytes(pan, 12);
		}

		String sm4Pin = null;

		try {

			Buffer dataBuf = BufferUtils.dynamicBuffer(200);

			dataBuf.writeString(header);
			// First request (WW, mode "0") turns the clear PIN into an intermediate block. That
			// block, taken from everything after one flag character, feeds the WX request below.
			dataBuf.writeString("WW");
			dataBuf.writeString("S");
			dataBuf.writeString("0"); // SM4
			// The trailing "F" is the padding that decryptPinSM4 cuts off at its first 'F'.
			dataBuf.writeString(clearPin + "F"); // 明文PIN
			dataBuf.writeString(";"); // PAD 转SM4格式时指定PIN块的填充字符
			dataBuf.writeString(pan); // 帐号

			byte[] bytes = sendAndRecv(dataBuf.data());

			Buffer buf = BufferUtils.wrappedBuffer(bytes);
			buf.readString(headerLen); // 报文头
			buf.readString(2); // 命令码

			String rspCode = buf.readString(2); // 响应码
			if (!"00".equals(rspCode)) {
				throw new HsmException(getErrorMsg(rspCode));
			}

			buf.readString(1); // SM4标志字符
			sm4Pin = buf.readString(buf.readableBytes()); // PIN块

		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("加密PIN失败", e);
		}

		try {

			Buffer dataBuf = BufferUtils.dynamicBuffer(200);

			dataBuf.writeString(header);
			// Second request (WX, mode "0") encrypts the intermediate block under the SM4 key and
			// returns 32 characters after a flag character. It runs only if the first request
			// succeeded.
			dataBuf.writeString("WX");
			dataBuf.writeString("S");
			dataBuf.writeString("0"); // SM4
			dataBuf.writeString("S" + zpk); // SM4
			dataBuf.writeString(sm4Pin); // PIN块
			dataBuf.writeString(";"); // PAD 转SM4格式时指定PIN块的填充字符
			dataBuf.writeString("01"); // 明文PIN 所按格式
			dataBuf.writeString(pan); // 帐号

			byte[] bytes = sendAndRecv(dataBuf.data());

			Buffer buf = BufferUtils.wrappedBuffer(bytes);
			buf.readString(headerLen); // 报文头
			buf.readString(2); // 命令码

			String rspCode = buf.readString(2); // 响应码
			if (!"00".equals(rspCode)) {
				throw new HsmException(getErrorMsg(rspCode));
			}

			buf.readString(1); // ZPK标志字符
			return buf.readString(32); // PIN块

		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("加密PIN失败", e);
		}
	}

	private String decryptPinSM4(String zpk, String encrytPin, String pan) {

		int panLength = StringUtil.length(pan);
		if (panLength > 12) {
			pan = StringUtil.left(StringUtil.right(pan, 13), 12);
		} else if (panLength != 12) {
			pan = StringUtil.leftPad0ToBytes(pan, 12);
		}

		String sm4Pin = null;

		try {

			Buffer dataBuf = BufferUtils.dynamicBuffer(200);

			dataBuf.writeString(header);
			// Runs the encryption steps in reverse order. WX in mode "1" first recovers the
			// intermediate block, then WW in mode "1" turns it back into the clear PIN.
			dataBuf.writeString("WX");
			dataBuf.writeString("S");
			dataBuf.writeString("1"); // SM4
			dataBuf.writeString("S" + zpk); // SM4
			dataBuf.writeString(encrytPin); // PIN块
			dataBuf.writeString(";"); // PAD 转SM4格式时指定PIN块的填充字符
			dataBuf.writeString("01"); // 明文PIN 所按格式
			dataBuf.writeString(pan); // 帐号

			byte[] bytes = sendAndRecv(dataBuf.data());

			Buffer buf = BufferUtils.wrappedBuffer(bytes);
			buf.readString(headerLen); // 报文头
			buf.readString(2); // 命令码

			String rspCode = buf.readString(2); // 响应码
			if (!"00".equals(rspCode)) {
				throw new HsmException(getErrorMsg(rspCode));
			}

			buf.readString(1); // ZPK标志字符
			sm4Pin = buf.readString(buf.readableBytes()); // PIN块

		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("解密PIN失败", e);
		}

		try {

			Buffer dataBuf = BufferUtils.dynamicBuffer(200);

			dataBuf.writeString(header);
			dataBuf.writeString("WW");
			dataBuf.writeString("S");
			dataBuf.writeString("1"); // SM4
			dataBuf.writeString(sm4Pin); // PIN块
			dataBuf.writeString(";"); // PAD 转SM4格式时指定PIN块的填充字符
			dataBuf.writeString(pan); // 帐号

			byte[] bytes = sendAndRecv(dataBuf.data());

			Buffer buf = BufferUtils.wrappedBuffer(bytes);
			buf.readString(headerLen); // 报文头
			buf.readString(2); // 命令码

			String rspCode = buf.readString(2); // 响应码
			if (!"00".equals(rspCode)) {
				throw new HsmException(getErrorMsg(rspCode));
			}

			buf.readString(1); // SM4标志字符
			String pin = buf.readString(buf.readableBytes()); // PIN块

			// 去掉PIN明文后面的填充
			int idx = pin.toUpperCase().indexOf('F');
			if (idx >= 0) {
				return pin.substring(0, idx);
			}

			return pin;

		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("解密PIN失败", e);
		}
	}

	@Override
	public String encryptPin(String key, String clearPin, String pan, String keyAlg) {
		// DES and DESede use the parent's three-argument encryptPin; SM4 takes the two-request
		// path.
		if ("DES".equals(keyAlg) || "DESede".equals(keyAlg)) {
			return super.encryptPin(key, clearPin, pan);
		}

		if ("SM4".equals(keyAlg)) {
			return encryptPinSM4(key, clearPin, pan);
		}

		throw new UnsupportedOperationException();
	}

	@Override
	public String decryptPin(String key, String encrytPin, String pan, String keyAlg) {
		// Mirrors encryptPin's routing; SM4 takes the two-request path above.
		if ("DES".equals(keyAlg) || "DESede".equals(keyAlg)) {
			return super.decryptPin(key, encrytPin, pan);
		}

		if ("SM4".equals(keyAlg)) {
			return decryptPinSM4(key, encrytPin, pan);
		}

		throw new UnsupportedOperationException();
	}

	/**
	 * 数据加密
	 * 
	 * @param encryptKey
	 *            加密数据的密钥
	 * @param data
	 *            数据
	 * @param algorithm
	 *            算法
	 * @return
	 */
	@Override
	public byte[] encryptData(String encryptKey, byte[] data, String algorithm) {

		try {

			Buffer dataBuf = BufferUtils.dynamicBuffer(200);

			dataBuf.writeString(header);
			dataBuf.writeString("E0"); 									// 'E0' 加解密数据
			dataBuf.writeString("0"); 									// 加解密标志：加密
			dataBuf.writeString("0"); 									// 填充方式：ISO 9797-1报文编码方法1
			dataBuf.writeString("1"); 									// 数据格式 hex
			dataBuf.writeString("0"); 									// 加密模式 ECB
			
			// DES sends the first 16 key characters with no flag, and DESede sends "X" plus the
			// first 32. Any other algorithm name sends no key field.
			if("DES".equalsIgnoreCase(algorithm)){
				dataBuf.writeString(StringUtils.left(encryptKey, 16)); 	// 单倍长 密钥
			}else if("DESede".equalsIgnoreCase(algorithm)){
				dataBuf.writeString("X"); 								// 双倍长 标志
				dataBuf.writeString(StringUtils.left(encryptKey, 32)); 	// 双倍长 密钥
			}

			dataBuf.writeString("1"); 									// 数据源类型
			dataBuf.writeString("1"); 									// 数据长度：定长
			dataBuf.writeString("0"); 									// 0 初始化向量
			dataBuf.writeString("0000"); 								// 保留字段
			dataBuf.writeString("0"); 									// 0
			// The data length becomes a two-byte big-endian value in hex with its first digit
			// dropped. For example, 20 bytes gives "0014" and then "014", so only lengths up to
			// 0xFFF (4095) survive intact.
			dataBuf.writeString(HexDump.toHexString(ShortUtil.unsignedShortToBigEndian(data.length)).substring(1)); // 加密的数据长度

			dataBuf.writeString(HexDump.toHexString(data)); 			// 加密数据

			byte[] bytes = sendAndRecv(dataBuf.data());

			Buffer buf = BufferUtils.wrappedBuffer(bytes);
			buf.readString(headerLen); 									// 报文头
			buf.readString(2); 											// 命令码

			String rspCode = buf.readString(2); 						// 响应码
			if (!"00".equals(rspCode)) {
				throw new HsmException(getErrorMsg(rspCode));
			}

			buf.readString(1); 											// 填充模式
			// After one skipped character, three hex digits give the result length. A leading "0"
			// is added to make two bytes, and twice that many hex characters are read. For
			// example, "010" gives 16 bytes read as 32 characters.
			String result = buf.readString(ShortUtil.bigEndianToUnsignedShort(HexDump.toByteArray("0" + buf.readString(3))) * 2); // 加密结果

			return HexDump.toByteArray(result);

		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("加密数据失败", e);
		}
	}

	@Override
	public KeyPair generateKeyPair() {
		// Uses a default modulus length of 1024 bits.
		return generateKeyPair(1024);
	}

	@Override
	public KeyPair generateKeyPair(int keysize) {

		// Rejects sizes outside 1024–9999, which keeps the decimal length field at exactly four
		// digits.
		if (keysize < 1024 || keysize > 9999) {
			throw new IllegalArgumentException("keysize:" + keysize);
		}

		try {

			Buffer dataBuf = BufferUtils.dynamicBuffer(20);

			dataBuf.writeString(header);
			dataBuf.writeString("34"); 									// RSA密钥对生成
			dataBuf.writeString(String.valueOf(keysize)); 				// 模数长度
			dataBuf.writeString("99"); 									// 以OPENSSL格式导出

			byte[] bytes = sendAndRecv(dataBuf.data());

			Buffer buf = BufferUtils.wrappedBuffer(bytes);
			buf.readString(headerLen); 									// 报文头
			buf.readString(2); 											// 命令码

			String rspCode = buf.readString(2); 						// 响应码
			if (!"00".equals(rspCode)) {
				throw new HsmException(getErrorMsg(rspCode));
			}

			// The private key arrives as a four-digit decimal length followed by that many raw
			// bytes, and it is returned hex-encoded.
			int pvkLen = Integer.parseInt(buf.readString(4)); 			// 私钥长度

			String pvkHex = HexDump.toHexString(buf.readBytes(pvkLen)); // 私钥

			// The public key follows in DER form. The outer sequence and the modulus use a length
			// byte of 0x81 followed by one byte; any other value is treated as followed by a
			// two-byte length.
			buf.readUnsignedByte(); 									// 0x30

			int x = buf.readUnsignedByte();
			if ((x & 0xff) == 0x81) {
				buf.readUnsignedByte(); 								// 总长度
			} else {
				buf.readUnsignedShort(); 								// 总长度
			}

			buf.readUnsignedByte(); 									// 0x02
			x = buf.readUnsignedByte();
			byte[] modulus = buf
					.readBytes((x & 0xff) == 0x81 ? buf.readUnsignedByte() : buf.readUnsignedShort());

			buf.readUnsignedByte(); 									// 0x02
			// The exponent length is read as a single byte.
			byte[] exponent = buf.readBytes(buf.readUnsignedByte());

			// BigInteger(byte[]) reads two's complement. The DER leading zero byte keeps a modulus
			// with its top bit set positive.
			BigInteger modulusBig = new BigInteger(modulus);
			BigInteger exponentBig = new BigInteger(exponent);

			RSAPublicKeySpec spec = new RSAPublicKeySpec(modulusBig, exponentBig);
			KeyFactory factory = KeyFactory.getInstance("RSA");

			// getEncoded on a generated RSA public key yields its X.509 encoding, which is
			// hex-encoded as the public half of the pair.
			String pubKeyHex = HexDump.toHexString(factory.generatePublic(spec).getEncoded());

			return new KeyPair(pubKeyHex, pvkHex);

		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("生成密钥对失败", e);
		}
	}

	private byte[] signWithRSA(KeyPair keyPair, byte[] data) {

		try {

			Buffer dataBuf = BufferUtils.dynamicBuffer(1024);

			dataBuf.writeString(header);
			dataBuf.writeString("37"); // 生成RSA签名
			dataBuf.writeString("1"); // 密钥方案(PKCS#1 V1.5)
			dataBuf.writeString("99"); // Open SSL格式导入

			// The private key bytes and the data go in as raw bytes, each with a decimal length of
			// at least four digits.
			byte[] privateKeyBytes = keyPair.getPrivateKeyBytes();
			dataBuf.writeString(String.format("%04d", privateKeyBytes.length)); // 私钥长度
			dataBuf.writeBytes(privateKeyBytes); // 私钥数据

			dataBuf.writeString(String.format("%04d", data.length)); // 签名数据长度
			dataBuf.writeBytes(data); // 签名数据

			byte[] bytes = sendAndRecv(dataBuf.data());

			Buffer buf = BufferUtils.wrappedBuffer(bytes);
			buf.readString(headerLen); // 报文头
			buf.readString(2); // 命令码

			String rspCode = buf.readString(2); // 响应码
			if (!"00".equals(rspCode)) {
				throw new HsmException(getErrorMsg(rspCode));
			}

			// The reply gives a four-digit decimal signature length followed by that many raw
			// bytes.
			int sigLen = Integer.parseInt(buf.readString(4)); // 签名值长度
			return buf.readBytes(sigLen); // 签名值

		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("计算签名失败", e);
		}
	}

	@Override
	public byte[] sign(KeyPair keyPair, byte[] data, String sigAlg) {

		if ("SHA1WithRSA".equals(sigAlg)) {

			// The device is sent only the 20-byte SHA-1 digest behind a fixed 15-byte prefix, the
			// 35 bytes the buffer is sized for; the data itself never leaves the process.
			MessageDigest digest = getDigest("SHA-1");
			byte[] b = digest.digest(data);

			// hash的object identifier
			Buffer buf = BufferUtils.dynamicBuffer(35);
			buf.writeHexDump("3021300906052B0E03021A05000414"); 		// with
																		// sha1
			buf.writeBytes(b);

			return signWithRSA(keyPair, buf.data());

		} else if ("SHA256WithRSA".equals(sigAlg)) {
			// A 19-byte fixed prefix plus the 32-byte SHA-256 digest gives the 51 bytes the buffer
			// is sized for.
			MessageDigest digest = getDigest("SHA-256");
			byte[] b = digest.digest(data);
			// hash的object identifier
			Buffer buf = BufferUtils.dynamicBuffer(51);
			buf.writeHexDump("3031300D060960864801650304020105000420");
			buf.writeBytes(b);
			return signWithRSA(keyPair, buf.data());
		}

		// Matching is case-sensitive, so any other spelling, such as "sha256withrsa", throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("sigAlg:" + sigAlg);
	}

	@Override
	public byte[] sign(KeyPair keyPair, byte[] data) {
		// Signs with SHA1WithRSA by default.
		return sign(keyPair, data, "SHA1WithRSA");
	}
}
