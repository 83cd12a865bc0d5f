/*
 * Drives a hardware security module over TCP to create, convert and use keys. Each method builds a
 * text request that starts with the configured header and a two-character command code, then sends
 * it through sendAndRecv. Every reply is parsed the same way: skip headerLen characters, skip two
 * more, read a two-character status, and throw HsmException with getErrorMsg text unless it equals
 * RET_OK. setHsmInfo must be called before any command, and setZmk before any call that falls back
 * to the default key. Many overloads delegate to each other, and the MAC methods all build on
 * genMac99 and genMac919.
 */
package com.lornelix.commons.hsm.tass;

import com.lornelix.commons.StringManager;
import com.lornelix.commons.buffer.Buffer;
import com.lornelix.commons.buffer.BufferUtils;
import com.lornelix.commons.crypto.EcbMac;
import com.lornelix.commons.crypto.KeyPair;
import com.lornelix.commons.hsm.HsmException;
import com.lornelix.commons.hsm.HsmInfo;
import com.lornelix.commons.hsm.HsmManagerAdapter;
import com.lornelix.commons.hsm.KeyInfo;
import com.lornelix.commons.util.ArrayUtil;
import com.lornelix.commons.util.HexDump;
import com.lornelix.commons.util.IntegerUtil;
import com.lornelix.commons.util.ShortUtil;
import com.lornelix.commons.util.StringUtil;
import com.lornelix.commons.util.TcpUtil;

import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Sjj1310HsmManager extends HsmManagerAdapter {
	protected final Log logger = LogFactory.getLog(getClass());
	/**
	 * Resolves the "sjj1310.err.*" message keys used by getErrorMsg.
	 */
	protected final StringManager sm = StringManager.getManager(Sjj1310HsmManager.class);
	/**
	 * A reply succeeds only when the two status characters, which follow the header and two
	 * skipped characters, equal this value.
	 */
	private static final String RET_OK = "00";
	/**
	 * Supplies the address, port and read timeout for every connection opened in sendAndRecv.
	 */
	private HsmInfo hsmInfo;
	/**
	 * Default parent key. The create methods use it when parentKey is empty, and the two-argument
	 * convert overloads pass it on as the wrapping key.
	 */
	private String zmk;
	/**
	 * Sent before every command; headerLen is skipped at the start of every response.
	 */
	private String header = "";
	/**
	 * Byte length of header, used with readString(headerLen) to skip the header that each response
	 * starts with.
	 */
	private int headerLen = 0;

	public void setHsmInfo(HsmInfo hsmInfo) {
		this.hsmInfo = hsmInfo;
	}

	/**
	 * A null argument leaves both fields unchanged. Setting them together keeps the request prefix
	 * and the response skip in step.
	 */
	public void setHeader(String header) {
		if (header != null) {
			this.header = header;
			this.headerLen = StringUtil.byteLength(header);
		}
	}

	public void setZmk(String zmk) {
		this.zmk = zmk;
	}

	/**
	 * Treats the lookup as missing when it is empty or just echoes the key. For example, code "15"
	 * with a message entry gives "[15]" followed by the text; with no entry it falls back to
	 * sjj1310.err.unknown formatted with "15".
	 */
	private String getErrorMsg(String retCode) {
		String key = "sjj1310.err." + retCode;

		String value = sm.getString(key);

		if (StringUtils.isNotEmpty(value) && !key.equals(value)) {
			return "[" + retCode + "]" + value;
		}

		return sm.getString("sjj1310.err.unknown", retCode);
	}

	/**
	 * Opens a new socket for each command and closes it on every path. Connect failures and
	 * send/receive failures are reported with two different HsmException messages.
	 */
	private byte[] sendAndRecv(byte[] request) throws Exception {
		Socket socket = null;

		try {
			String ip = hsmInfo.getAddress();
			int port = hsmInfo.getPort();
			int timeout = hsmInfo.getTimeout();

			socket = TcpUtil.connect(ip, port, 5000);
			socket.setSoTimeout(timeout);
		} catch (Exception e) {
			// Closes the socket here because the connect may have succeeded before setSoTimeout
			// threw.
			TcpUtil.close(socket);

			throw new HsmException("连接加密机失败");
		}

		try {
			// Both directions use a big-endian short length prefix, so the request and its reply
			// are framed the same way.
			TcpUtil.sendWithBigEndianShortIntLength(socket, request);

			return TcpUtil.recvByBigEndianShortIntLength(socket);
		} catch (Exception e) {
			throw new HsmException("接收加密机响应报文失败", e);
		} finally {
			TcpUtil.close(socket);
		}
	}

	@Override
	public String convertKeyToLMK(String zmk, String keyCipherByZmk, String keyType) {
		throw new NotImplementedException();
	}

	@Override
	public String convertKeyToLMK(String keyCipherByZmk, String keyType) {
		return convertKeyToLMK(zmk, keyCipherByZmk, keyType);
	}

	/**
	 * Only privateKeyIndex "000" with keyType "RSA" is accepted; any other combination throws
	 * NotImplementedException before contacting the HSM.
	 */
	@Override
	public String convertKeyToLMK(String selfPK, String keyCipherBySelfPK, String privateKeyIndex, String keyType) {
		if (!"000".equals(privateKeyIndex)) {
			throw new NotImplementedException();
		}

		if (!"RSA".equals(keyType)) {
			throw new NotImplementedException();
		}

		return convertKeyByPubkeyToLMK(selfPK, keyCipherBySelfPK);
	}

	/**
	 * keyFormat is compared case-insensitively: "X" selects convertKeyByPubkeyToLMK and "R"
	 * selects convertSM4KeyByRSAPubkeyToLMK. The two helpers differ only in that one flag
	 * character.
	 */
	@Override
	public String convertKeyToLMK(String selfPK, String keyCipherBySelfPK, String privateKeyIndex, String keyType, String keyFormat) {
		if ("000".equals(privateKeyIndex) && "RSA".equals(keyType) && "X".equalsIgnoreCase(keyFormat)) {
			return convertKeyByPubkeyToLMK(selfPK, keyCipherBySelfPK);
		} else if ("000".equals(privateKeyIndex) && "RSA".equals(keyType) && "R".equalsIgnoreCase(keyFormat)) {
			return convertSM4KeyByRSAPubkeyToLMK(selfPK, keyCipherBySelfPK);
		} else {
			throw new NotImplementedException();
		}
	}

	/**
	 * Request layout: header, "TW", "01", "000", flag "R", sixteen zeros, the cipher length in hex
	 * from ShortUtil.toHexString, the raw cipher bytes, "99", the public-key struct length as
	 * zero-padded decimal, then the struct bytes. The two length fields use different bases. For
	 * example, a 270-byte struct is written as "0270", while the cipher length goes through the
	 * hex conversion.
	 */
	private String convertSM4KeyByRSAPubkeyToLMK(String selfPK, String keyCipherBySelfPK) {

		try {

			// Both arguments are hex text. They are decoded so that raw bytes can sit in the
			// request between the text fields.
			byte[] publicKeyStruct = HexDump.toByteArray(selfPK);
			byte[] keyCipherByRSAPubkey = HexDump.toByteArray(keyCipherBySelfPK);

			Buffer request = BufferUtils.dynamicBuffer(2048);
			request.writeString(header);
			request.writeString("TW");
			request.writeString("01");
			request.writeString("000");
			request.writeString("R");
			request.writeString("0000000000000000");
			request.writeString(ShortUtil.toHexString(keyCipherByRSAPubkey.length));
			request.writeBytes(keyCipherByRSAPubkey);
			request.writeString("99");
			request.writeString(StringUtil.leftPad0ToBytes("" + publicKeyStruct.length, 4));
			request.writeBytes(publicKeyStruct);

			byte[] response = sendAndRecv(request.data());
			Buffer buf = BufferUtils.wrappedBuffer(response);
			buf.readString(headerLen);
			buf.readString(2);
			String errCode = buf.readString(2);
			if (!RET_OK.equals(errCode)) {
				throw new HsmException(getErrorMsg(errCode));
			}

			buf.readString(1);
			// Skips a one-character flag and returns 32 characters followed by 16, a 48-character
			// value in the same shape as the KeyInfo ciphers.
			return buf.readString(32) + buf.readString(16);
		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("密钥转换失败", e);
		}
	}

	/**
	 * Same request layout and reply parsing as convertSM4KeyByRSAPubkeyToLMK, except the flag is
	 * "X" instead of "R".
	 */
	private String convertKeyByPubkeyToLMK(String selfPK, String keyCipherBySelfPK) {

		try {

			byte[] publicKeyStruct = HexDump.toByteArray(selfPK);
			byte[] keyCipherByRSAPubkey = HexDump.toByteArray(keyCipherBySelfPK);

			Buffer request = BufferUtils.dynamicBuffer(2048);
			request.writeString(header);
			request.writeString("TW");
			request.writeString("01");
			request.writeString("000");
			request.writeString("X");
			request.writeString("0000000000000000");
			request.writeString(ShortUtil.toHexString(keyCipherByRSAPubkey.length));
			request.writeBytes(keyCipherByRSAPubkey);
			request.writeString("99");
			request.writeString(StringUtil.leftPad0ToBytes("" + publicKeyStruct.length, 4));
			request.writeBytes(publicKeyStruct);

			byte[] response = sendAndRecv(request.data());
			Buffer buf = BufferUtils.wrappedBuffer(response);
			buf.readString(headerLen);
			buf.readString(2);
			String errCode = buf.readString(2);
			if (!RET_OK.equals(errCode)) {
				throw new HsmException(getErrorMsg(errCode));
			}

			buf.readString(1);
			return buf.readString(32) + buf.readString(16);
		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("密钥转换失败", e);
		}
	}

	/**
	 * The fields are written back to back with no separators or length fields. The length of
	 * keyType, zmk and keyCipherByLMK therefore decides where each following field starts in the
	 * request.
	 */
	@Override
	public String convertKeyToZMK(String zmk, String keyCipherByLMK, String keyType) {
		try {
			Buffer request = BufferUtils.dynamicBuffer(200);
			request.writeString(header);
			request.writeString("A8");
			request.writeString(keyType); // 密钥类型
			request.writeString("X" + zmk);
			request.writeString("X" + keyCipherByLMK);
			request.writeString("X");

			byte[] response = sendAndRecv(request.data());
			Buffer buf = BufferUtils.wrappedBuffer(response);
			buf.readString(headerLen);
			buf.readString(2);
			String errCode = buf.readString(2);
			if (!RET_OK.equals(errCode)) {
				throw new HsmException(getErrorMsg(errCode));
			}

			buf.readString(1);
			// The result is 48 characters: 32 after a one-character flag, then 16 more.
			return buf.readString(32) + buf.readString(16);
		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("密钥转换失败", e);
		}
	}

	@Override
	public String convertKeyToZMK(String keyCipherByLMK, String keyType) {
		// Uses the key set through setZmk as the wrapping key.
		return convertKeyToZMK(zmk, keyCipherByLMK, keyType);
	}

	/**
	 * Sends the same request as createZMK but with "R" in the three flag positions. Unlike
	 * createZMK, it has no fallback to zmk when parentKey is empty.
	 */
	private KeyInfo createSM4ZMK(String parentKey) {

		try {
			Buffer request = BufferUtils.dynamicBuffer(50);
			request.writeString(header);
			request.writeString("A0");
			request.writeString("1");
			request.writeString("000");
			request.writeString("R");
			request.writeString("R");
			// Only the first 32 characters of parentKey are sent. A 48-character KeyInfo value
			// (cipher plus 16-character check value) can therefore be passed back as a parent,
			// because its check value is cut off.
			request.writeString(StringUtil.left(parentKey, 32));
			request.writeString("R");

			byte[] response = sendAndRecv(request.data());
			Buffer buf = BufferUtils.wrappedBuffer(response);
			buf.readString(headerLen);
			buf.readString(2);
			String errCode = buf.readString(2);
			if (!RET_OK.equals(errCode)) {
				throw new HsmException(getErrorMsg(errCode));
			}

			buf.readString(1); // 跳过1位标识
			String keyCipherByLMK = buf.readString(32); // lmk方密钥密文
			buf.readString(1); // 跳过1位标识
			String keyCipherByZMK = buf.readString(32); // zmk方密钥密文
			String checkValue = buf.readString(16); // 密钥校验值
			KeyInfo keyInfo = new KeyInfo();
			// Both ciphers get the same 16-character check value appended, so each stored value is
			// 48 characters long.
			keyInfo.setCipherByLMK(keyCipherByLMK + checkValue);
			keyInfo.setCipherByZMK(keyCipherByZMK + checkValue);

			return keyInfo;
		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("生成主密钥失败", e);
		}
	}

	@Override
	public KeyInfo createZMK(String parentKey, String keyAlgor) {
		// Matching is exact and case-sensitive. Any other algorithm name throws
		// UnsupportedOperationException, not the NotImplementedException used elsewhere.
		if ("DESede".equals(keyAlgor)) {
			return createZMK(parentKey);
		} else if ("SM4".equals(keyAlgor)) {
			return createSM4ZMK(parentKey);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public KeyInfo createZMK(String parentKey) {
		// An empty parentKey triggers one recursive call with zmk. That second call cannot recurse
		// again, because zmk has just been checked to be non-empty.
		if (StringUtils.isEmpty(parentKey)) {
			if (StringUtils.isEmpty(zmk)) {
				throw new IllegalArgumentException("NO ZMK!!!");
			}

			return createZMK(zmk);
		}

		try {
			Buffer request = BufferUtils.dynamicBuffer(50);
			request.writeString(header);
			request.writeString("A0");
			request.writeString("1");
			// This three-character field is the only difference between the X-flag create
			// requests: "000" here, "008" in createZAK, "00A" in createZEK and "001" in createZPK.
			request.writeString("000");
			request.writeString("X");
			request.writeString("X");
			request.writeString(StringUtil.left(parentKey, 32));
			request.writeString("X");

			byte[] response = sendAndRecv(request.data());
			Buffer buf = BufferUtils.wrappedBuffer(response);
			buf.readString(headerLen);
			buf.readString(2);
			String errCode = buf.readString(2);
			if (!RET_OK.equals(errCode)) {
				throw new HsmException(getErrorMsg(errCode));
			}

			buf.readString(1); // 跳过1位标识
			String keyCipherByLMK = buf.readString(32); // lmk方密钥密文
			buf.readString(1); // 跳过1位标识
			String keyCipherByZMK = buf.readString(32); // zmk方密钥密文
			String checkValue = buf.readString(16); // 密钥校验值
			KeyInfo keyInfo = new KeyInfo();
			keyInfo.setCipherByLMK(keyCipherByLMK + checkValue);
			keyInfo.setCipherByZMK(keyCipherByZMK + checkValue);

			return keyInfo;
		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("生成主密钥失败", e);
		}
	}

	/**
	 * Same flow as createZMK, including the zmk fallback, but with field "008".
	 */
	@Override
	public KeyInfo createZAK(String parentKey) {
		if (StringUtils.isEmpty(parentKey)) {
			if (StringUtils.isEmpty(zmk)) {
				throw new IllegalArgumentException("NO ZMK!!!");
			}

			return createZAK(zmk);
		}

		try {
			Buffer request = BufferUtils.dynamicBuffer(50);
			request.writeString(header);
			request.writeString("A0");
			request.writeString("1");
			request.writeString("008");
			request.writeString("X");
			request.writeString("X");
			request.writeString(StringUtil.left(parentKey, 32));
			request.writeString("X");

			byte[] response = sendAndRecv(request.data());
			Buffer buf = BufferUtils.wrappedBuffer(response);
			buf.readString(headerLen);
			buf.readString(2);
			String errCode = buf.readString(2);
			if (!RET_OK.equals(errCode)) {
				throw new HsmException(getErrorMsg(errCode));
			}

			buf.readString(1); // 跳过1位标识
			String keyCipherByLMK = buf.readString(32); // lmk方密钥密文
			buf.readString(1); // 跳过1位标识
			String keyCipherByZMK = buf.readString(32); // zmk方密钥密文
			String checkValue = buf.readString(16); // 密钥校验值
			KeyInfo keyInfo = new KeyInfo();
			keyInfo.setCipherByLMK(keyCipherByLMK + checkValue);
			keyInfo.setCipherByZMK(keyCipherByZMK + checkValue);

			return keyInfo;
		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("生成MAK失败", e);
		}
	}

	/**
	 * Same flow as createZMK with field "00A". createTDK also reaches the HSM through this method.
	 */
	@Override
	public KeyInfo createZEK(String parentKey) {
		if (StringUtils.isEmpty(parentKey)) {
			if (StringUtils.isEmpty(zmk)) {
				throw new IllegalArgumentException("NO ZMK!!!");
			}

			return createZEK(zmk);
		}

		try {
			Buffer request = BufferUtils.dynamicBuffer(50);
			request.writeString(header);
			request.writeString("A0");
			request.writeString("1");
			request.writeString("00A"); // 密钥使用，数据加密
			request.writeString("X");
			request.writeString("X");
			request.writeString(StringUtil.left(parentKey, 32));
			request.writeString("X");

			byte[] response = sendAndRecv(request.data());
			Buffer buf = BufferUtils.wrappedBuffer(response);
			buf.readString(headerLen);
			buf.readString(2);
			String errCode = buf.readString(2);
			if (!RET_OK.equals(errCode)) {
				throw new HsmException(getErrorMsg(errCode));
			}

			buf.readString(1); // 跳过1位标识
			String keyCipherByLMK = buf.readString(32); // lmk方密钥密文
			buf.readString(1); // 跳过1位标识
			String keyCipherByZMK = buf.readString(32); // zmk方密钥密文
			String checkValue = buf.readString(16); // 密钥校验值
			KeyInfo keyInfo = new KeyInfo();
			keyInfo.setCipherByLMK(keyCipherByLMK + checkValue);
			keyInfo.setCipherByZMK(keyCipherByZMK + checkValue);

			return keyInfo;
		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("生成DEK失败", e);
		}
	}

	/**
	 * Same flow as createZMK with field "001". createTPK delegates here.
	 */
	@Override
	public KeyInfo createZPK(String parentKey) {
		if (StringUtils.isEmpty(parentKey)) {
			if (StringUtils.isEmpty(zmk)) {
				throw new IllegalArgumentException("NO ZMK!!!");
			}

			return createZPK(zmk);
		}

		try {
			Buffer request = BufferUtils.dynamicBuffer(50);
			request.writeString(header);
			request.writeString("A0");
			request.writeString("1");
			request.writeString("001");
			request.writeString("X");
			request.writeString("X");
			request.writeString(StringUtil.left(parentKey, 32));
			request.writeString("X");

			byte[] response = sendAndRecv(request.data());
			Buffer buf = BufferUtils.wrappedBuffer(response);
			buf.readString(headerLen);
			buf.readString(2);
			String errCode = buf.readString(2);
			if (!RET_OK.equals(errCode)) {
				throw new HsmException(getErrorMsg(errCode));
			}

			buf.readString(1); // 跳过1位标识
			String keyCipherByLMK = buf.readString(32); // lmk方密钥密文
			buf.readString(1); // 跳过1位标识
			String keyCipherByZMK = buf.readString(32); // zmk方密钥密文
			String checkValue = buf.readString(16); // 密钥校验值
			KeyInfo keyInfo = new KeyInfo();
			keyInfo.setCipherByLMK(keyCipherByLMK + checkValue);
			keyInfo.setCipherByZMK(keyCipherByZMK + checkValue);

			return keyInfo;
		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("生成PIK失败", e);
		}
	}

	/**
	 * Has no empty-parentKey fallback. The request carries "Z" flags, and the parent key is joined
	 * to its "X" prefix as a single field. The reply has no flag characters before the ciphers.
	 */
	@Override
	public KeyInfo createTAK(String parentKey) {
		try {
			Buffer request = BufferUtils.dynamicBuffer(50);
			request.writeString(header);
			request.writeString("A0");
			request.writeString("1");
			request.writeString("008");
			request.writeString("Z");
			request.writeString("X" + StringUtil.left(parentKey, 32));
			request.writeString("Z");

			byte[] response = sendAndRecv(request.data());
			Buffer buf = BufferUtils.wrappedBuffer(response);
			buf.readString(headerLen);
			buf.readString(2);
			String errCode = buf.readString(2);
			if (!RET_OK.equals(errCode)) {
				throw new HsmException(getErrorMsg(errCode));
			}

			// Each 16-character cipher is padded with sixteen zeros to 32 characters. With the
			// check value added, the result has the same 48-character shape as the other create
			// methods. genMacEncryptXor recognises this zero half and routes such keys to
			// genMac99.
			String keyCipherByLMK = buf.readString(16) + "0000000000000000";
			String keyCipherByZMK = buf.readString(16) + "0000000000000000";
			String checkValue = buf.readString(16); // 密钥校验值
			KeyInfo keyInfo = new KeyInfo();
			keyInfo.setCipherByLMK(keyCipherByLMK + checkValue);
			keyInfo.setCipherByZMK(keyCipherByZMK + checkValue);

			return keyInfo;
		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("生成MAK失败", e);
		}
	}

	@Override
	public KeyInfo createTDK(String parentKey) {
		// Data keys are created exactly as by createZEK.
		return createZEK(parentKey);
	}

	@Override
	public KeyInfo createTMK() {
		// With an empty zmk, this reaches createZMK with an empty parentKey, which then throws
		// IllegalArgumentException.
		return createTMK(zmk);
	}

	@Override
	public KeyInfo createTMK(String parentKey) {
		return createZMK(parentKey);
	}

	@Override
	public KeyInfo createTPK(String parentKey) {
		return createZPK(parentKey);
	}

	@Override
	public String genMac(byte[] data, String macKey) {
		// The plain MAC is the ECB-style result of genMacEcb, which calls the HSM twice through
		// genMac99.
		return genMacEcb(data, macKey);
	}

	@Override
	public String genMac(String data, String macKey) {
		// The string is converted with StringUtil.ascStringToBCD before the MAC is computed.
		// verifyMac(String, ...) goes through this same conversion.
		return genMac(StringUtil.ascStringToBCD(data), macKey);
	}

	@Override
	public String genMac919(byte[] data, String macKey) {
		// Returns null for empty data without opening a connection.
		if (ArrayUtil.isEmpty(data)) {
			return null;
		}

		try {
			Buffer request = BufferUtils.dynamicBuffer(100);
			request.writeString(header);
			// The request is "MS" followed by four one-character flags, the key, the hex length
			// from ShortUtil.toHexString and the data as hex. It differs from genMac99 only in the
			// third flag ("1" here, "0" there) and in sending 32 key characters instead of 16.
			request.writeString("MS");
			request.writeString("0");
			request.writeString("1");
			request.writeString("1");
			request.writeString("1");
			request.writeString(StringUtil.left(macKey, 32));
			request.writeString(ShortUtil.toHexString(data.length));
			request.writeString(HexDump.toHexString(data));

			byte[] response = sendAndRecv(request.data());
			Buffer buf = BufferUtils.wrappedBuffer(response);
			buf.readString(headerLen);
			buf.readString(2);
			String errCode = buf.readString(2);
			if (!RET_OK.equals(errCode)) {
				throw new HsmException(getErrorMsg(errCode));
			}

			// The MAC is the 16 characters that follow the status.
			return buf.readString(16);
		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("计算MAC失败", e);
		}
	}

	@Override
	public String genMac99(byte[] data, String macKey) {
		if (ArrayUtil.isEmpty(data)) {
			return null;
		}

		try {
			Buffer request = BufferUtils.dynamicBuffer(100);
			request.writeString(header);
			request.writeString("MS");
			request.writeString("0");
			request.writeString("1");
			request.writeString("0");
			request.writeString("1");
			// Only the first 16 characters of macKey are sent, so a 48-character key contributes
			// just its first half.
			request.writeString(StringUtil.left(macKey, 16));
			request.writeString(ShortUtil.toHexString(data.length));
			request.writeString(HexDump.toHexString(data));

			byte[] response = sendAndRecv(request.data());
			Buffer buf = BufferUtils.wrappedBuffer(response);
			buf.readString(headerLen);
			buf.readString(2);
			String errCode = buf.readString(2);
			if (!RET_OK.equals(errCode)) {
				throw new HsmException(getErrorMsg(errCode));
			}

			return buf.readString(16);
		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("计算MAC失败", e);
		}
	}

	/**
	 * XORs the data with EcbMac.xorForMac and splits the result into two 4-byte halves written as
	 * hex text. It MACs the left half's ASCII bytes and XORs the binary form of that MAC into the
	 * right half's ASCII bytes. It then MACs that result and returns the hex of its first 4 bytes,
	 * converted back through bcdToASCString.
	 */
	@Override
	public String genMacEcb(byte[] dataByte, String key) {
		if (ArrayUtil.isEmpty(dataByte))
			return null;
		byte[] XORByte = EcbMac.xorForMac(dataByte);
		String left = StringUtil.hexDump(XORByte, 0, 4);
		String right = StringUtil.hexDump(XORByte, 4, 4);
		byte[] tempbyte = StringUtil.ascStringToBCD(genMac99(left.getBytes(), key));
		byte[] rightByte = right.getBytes();
		// The loop runs for tempbyte.length, so rightByte must be at least as long as the decoded
		// MAC.
		for (int i = 0; i < tempbyte.length; i++) {
			rightByte[i] = (byte) (tempbyte[i] ^ rightByte[i]);
		}
		tempbyte = StringUtil.ascStringToBCD(genMac99(rightByte, key));
		left = StringUtil.hexDump(tempbyte, 0, 4);
		tempbyte = left.getBytes();
		return StringUtil.bcdToASCString(tempbyte, 0, 8);
	}

	@Override
	public String genMacEncryptXor(byte[] dataByte, String key) {
		// Folds the data into 8 bytes with xorPer8Bytes before choosing the MAC routine.
		byte[] XORByte = ArrayUtil.xorPer8Bytes(dataByte);
		// A key of 32 or more characters whose characters 16 to 32 are all zero is treated as
		// single-length and goes to genMac99. For example, 16 key characters followed by sixteen
		// "0", as produced by createTAK, go to genMac99. Any other long key goes to genMac919, and
		// shorter keys always go to genMac99.
		if (StringUtils.length(key) >= 32) {
			if ("0000000000000000".equals(StringUtils.substring(key, 16, 32))) {
				return genMac99(XORByte, key);
			} else {
				return genMac919(XORByte, key);
			}
		} else {
			return genMac99(XORByte, key);
		}
	}

	@Override
	public boolean verifyMac(byte[] data, byte[] mac, String macKey) {
		// The expected MAC arrives as bytes and is compared as hex text. Case is ignored because
		// the two hex strings may differ in letter case.
		String mac2 = HexDump.toHexString(mac);

		return StringUtils.equalsIgnoreCase(genMac(data, macKey), mac2);
	}

	@Override
	public boolean verifyMac(String data, String mac, String macKey) {
		return StringUtils.equalsIgnoreCase(genMac(data, macKey), mac);
	}

	@Override
	public String decryptPin(String pin, String pinKey, String pan) {
		throw new NotImplementedException();
	}

	@Override
	public String encryptPin(String pin, String pinKey, String pan) {
		throw new NotImplementedException();
	}

	@Override
	public String convertPin(String pinBlock, String srcPinKey, String destPinKey, String srcPan) {
		throw new NotImplementedException();
	}

	/**
	 * The request is "TI", then the source and destination keys, each with a scheme digit "2" and
	 * an "X" prefix, then "12", the PIN block, and each PAN field with its format "01". The
	 * reply's 16 characters after the status are returned as the converted PIN block.
	 */
	@Override
	public String convertPin(String pinBlock, String srcPinKey, String destPinKey, String srcPan, String destPan) {
		try {
			Buffer request = BufferUtils.dynamicBuffer(200);
			request.writeString(header);
			request.writeString("TI");
			request.writeString("2");
			request.writeString("X" + StringUtil.left(srcPinKey, 32));
			request.writeString("2");
			request.writeString("X" + StringUtil.left(destPinKey, 32));
			request.writeString("12");
			request.writeString(pinBlock);
			request.writeString("01"); // 源PAN格式
			// Derives a 12-character PAN field. An empty PAN becomes twelve zeros, and a PAN of up
			// to 12 characters is left-padded with zeros. A longer PAN loses its last character
			// and keeps the rightmost 12: "1234567890123456" becomes "123456789012345" and then
			// "456789012345". The same rule applies to the destination PAN.
			request.writeString(StringUtil.isEmpty(srcPan) ? "000000000000" : (srcPan.length() <= 12 ? StringUtil.leftPad0ToBytes(srcPan, 12) : StringUtil.right(StringUtil.left(srcPan, srcPan.length() - 1), 12)));
			request.writeString("01"); // 目的PAN格式
			request.writeString(StringUtil.isEmpty(destPan) ? "000000000000" : (destPan.length() <= 12 ? StringUtil.leftPad0ToBytes(destPan, 12) : StringUtil.right(StringUtil.left(destPan, destPan.length() - 1), 12)));

			byte[] response = sendAndRecv(request.data());
			Buffer buf = BufferUtils.wrappedBuffer(response);
			buf.readString(headerLen);
			buf.readString(2);
			String errCode = buf.readString(2);
			if (!RET_OK.equals(errCode)) {
				throw new HsmException(getErrorMsg(errCode));
			}

			return buf.readString(16);
		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("PIN转换失败", e);
		}
	}

	@Override
	public byte[] encryptData(String key, byte[] data, String type) {
		// Returns null for empty data without contacting the HSM.
		if (ArrayUtil.isEmpty(data)) {
			return null;
		}

		try {
			// 不做长度检查，由使用者保证数据长度
			Buffer request = BufferUtils.dynamicBuffer(100);
			request.writeString(header); // 包头
			request.writeString("E0"); // 命令代码
			request.writeString("0");
			// Mode "0" here and "1" in decryptData is the only difference between the two
			// requests.
			request.writeString("0"); // 模式
			request.writeString("1"); // 密钥方案，1-双倍长
			request.writeString("0"); // 算法
			request.writeString("X" + StringUtil.left(key, 32));
			request.writeString("1"); // 填充类型
			request.writeString("1");
			request.writeString("0");
			request.writeString("0000"); // 填充域
			request.writeString("0");
			// Keeps the last three of the four hex digits. For example, 24 bytes gives "0018",
			// which is sent as "018". A length above 0xFFF would lose its leading digit.
			String srcCipherLen = ShortUtil.toHexString(data.length).substring(1, 4); // 以16进制表示的明文数据长度
			String srcCipher = HexDump.toHexString(data); // 以16进制表示的明文
			request.writeString(srcCipherLen);
			request.writeString(srcCipher);

			byte[] response = sendAndRecv(request.data());
			Buffer buf = BufferUtils.wrappedBuffer(response);
			buf.readString(headerLen);
			buf.readString(2);
			String errCode = buf.readString(2);
			if (!RET_OK.equals(errCode)) {
				throw new HsmException(getErrorMsg(errCode));
			}

			buf.readString(1); // 跳过1位
			String desCipherLenHex = buf.readString(3); // 以16进制表示的密文长度
			// The reply length counts bytes in hex, but the data comes back as hex text with two
			// characters per byte. For example, "010" means 16 bytes, so 32 characters are read
			// and decoded.
			int desCipherLenBytes = IntegerUtil.fromHexString(desCipherLenHex) * 2;

			return HexDump.toByteArray(buf.readString(desCipherLenBytes));
		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("计算MAC失败", e);
		}
	}

	@Override
	public byte[] decryptData(String key, byte[] data, String type) {
		if (ArrayUtil.isEmpty(data)) {
			return null;
		}

		try {
			// 不做长度检查，由使用者保证数据长度
			Buffer request = BufferUtils.dynamicBuffer(100);
			request.writeString(header); // 包头
			request.writeString("E0"); // 命令代码
			request.writeString("0");
			request.writeString("1"); // 模式
			request.writeString("1"); // 密钥方案，1-双倍长
			request.writeString("0"); // 算法
			request.writeString("X" + StringUtil.left(key, 32));
			request.writeString("1"); // 填充类型
			request.writeString("1");
			request.writeString("0");
			request.writeString("0000"); // 填充域
			request.writeString("0");
			String srcCipherLen = ShortUtil.toHexString(data.length).substring(1, 4); // 以16进制表示的密文数据长度
			String srcCipher = HexDump.toHexString(data); // 以16进制表示的密文
			request.writeString(srcCipherLen);
			request.writeString(srcCipher);

			byte[] response = sendAndRecv(request.data());
			Buffer buf = BufferUtils.wrappedBuffer(response);
			buf.readString(headerLen);
			buf.readString(2);
			String errCode = buf.readString(2);
			if (!RET_OK.equals(errCode)) {
				throw new HsmException(getErrorMsg(errCode));
			}

			buf.readString(1); // 跳过1位
			String desCipherLenHex = buf.readString(3); // 以16进制表示的明文长度
			int desCipherLenBytes = IntegerUtil.fromHexString(desCipherLenHex) * 2;

			return HexDump.toByteArray(buf.readString(desCipherLenBytes));
		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("计算MAC失败", e);
		}
	}

	@Override
	public KeyPair generateKeyPair(int keyLen) {
		try {
			Buffer request = BufferUtils.dynamicBuffer(50);
			request.writeString(header);
			request.writeString("EI");
			request.writeString("2");
			// keyLen is written as a plain decimal string, so its digit count decides where the
			// following "01" field begins.
			request.writeString(String.valueOf(keyLen)); // 模长
			request.writeString("01");

			byte[] response = sendAndRecv(request.data());
			Buffer buf = BufferUtils.wrappedBuffer(response);
			buf.readString(headerLen);
			buf.readString(2);
			String errCode = buf.readString(2);
			if (!RET_OK.equals(errCode)) {
				throw new HsmException(getErrorMsg(errCode));
			}

			// The public key comes back as nested tag-length-value data: an outer sequence, the
			// modulus, then the exponent. Only the lengths are used to step through the tags.
			buf.readUnsignedByte(); // TAG
			int seqLenFlag = buf.readUnsignedByte();
			// 0x81 表示长度占1字节，否则占2字节
			if (seqLenFlag == 0x81) {
				buf.readUnsignedByte();
			} else {
				buf.readUnsignedShort();
			}
			buf.readUnsignedByte();
			int modulusLenFlag = buf.readUnsignedByte();
			int modulusLenByte = 0;
			// Follows the same length-byte rule as the outer sequence: one length byte after 0x81,
			// otherwise two.
			if (modulusLenFlag == 0x81) {
				modulusLenByte = buf.readUnsignedByte();
			} else {
				modulusLenByte = buf.readUnsignedShort();
			}
			byte[] modulusByte = buf.readBytes(modulusLenByte);
			buf.readUnsignedByte();
			// Reads the exponent length as a single byte, with no long-form check.
			int publicExponentLen = buf.readUnsignedByte();
			byte[] publicExponentByte = buf.readBytes(publicExponentLen);

			// BigInteger(byte[]) reads two's complement, so the modulus is positive only when its
			// first byte is below 0x80. A leading 0x00 byte in the reply ensures this.
			BigInteger modulus = new BigInteger(modulusByte);
			BigInteger exponent = new BigInteger(publicExponentByte);
			RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, exponent);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(rsaPublicKeySpec);
			// For RSA, getEncoded gives the standard X.509 SubjectPublicKeyInfo DER form, which is
			// returned as hex.
			byte[] publicKeyByteArray = publicKey.getEncoded();

			// The private key follows as a four-digit decimal length and then that many raw bytes.
			// They are returned as hex exactly as received.
			int privateKeyLen = Integer.parseInt(buf.readString(4));
			byte[] privateKeyByteArray = buf.readBytes(privateKeyLen);

			KeyPair keyPair = new KeyPair();
			keyPair.setPrivateKey(HexDump.toHexString(privateKeyByteArray));
			keyPair.setPublicKey(HexDump.toHexString(publicKeyByteArray));

			return keyPair;
		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("生成密钥对失败", e);
		}
	}
}
