/*
 * Talks to a hardware security module over TCP and exposes key creation, key import, MAC, RSA
 * key-pair, signing and verification. Most methods write the configured header, a two-letter
 * command code and fixed fields as text into a growable buffer, then exchange it once through
 * sendAndRecv. Replies start with the echoed header, two skipped characters and a two-character
 * error code: "00" means success, other codes become an HsmException through getErrorMsg, and any
 * other failure is wrapped in one. The T-prefixed key methods delegate to Z-prefixed ones, which
 * fall back to the zmk field when given a null key. setHsmInfo must run before any request, and
 * setZmk before calls that rely on that fallback.
 */
package com.lornelix.commons.hsm.sunyard;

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
import com.lornelix.commons.util.EBCDICUtil;
import com.lornelix.commons.util.HexDump;
import com.lornelix.commons.util.ShortUtil;
import com.lornelix.commons.util.StringUtil;
import com.lornelix.commons.util.TcpUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 算子密码机1316接口
 */
public class Sjj1316HsmManager extends HsmManagerAdapter {
	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Supplies address, port, read timeout and encoding; isEBCDIC and sendAndRecv dereference it,
	 * so it must be set before any request.
	 */
	protected HsmInfo hsmInfo;
	protected final StringManager sm = StringManager.get(Sjj1316HsmManager.class);
    /**
     * Written as a fixed field into the GR, GN, GV and GW requests.
     */
    protected static final String KEY_IDX = "999999999999999999999999999";
    /**
     * Success value of the two-character error code that every parser reads after the header and
     * two skipped characters.
     */
    protected static final String RET_OK = "00";
    /**
     * Prepended to every request; parsers skip headerLen characters of each reply to pass its
     * echo, so the two fields must stay in step.
     */
    protected String header = "";
    protected int headerLen = 0;
    /**
     * Default key used by createTMK() and by the create methods when they are passed a null key.
     */
    protected String zmk;

	public Sjj1316HsmManager() {
	}

	public void setHsmInfo(HsmInfo hsmInfo) {
		this.hsmInfo = hsmInfo;
	}

    public void setHeader(String header) {
        // A null header is ignored, so header and headerLen keep their previous, matching values
        // (initially "" and 0).
        if (header != null) {
            this.header = header;
            this.headerLen = StringUtil.byteLength(header);
        }
    }

    public void setZmk(String zmk) {
        this.zmk = zmk;
    }

    protected boolean isEBCDIC() {
		return "EBCDIC".equals(hsmInfo.getEncoding());
	}

	/**
	 * Looks up "sjj1316.err." + ret. A lookup that is empty or equals the key itself counts as not
	 * found and falls back to the unknown-error template with the raw code; for example, ret "15"
	 * with a text present yields "[15]" followed by that text.
	 */
	protected String getErrorMsg(String ret) {
        String key = "sjj1316.err." + ret;
        String msg = sm.getString(key);
		return StringUtils.isNotEmpty(msg) && !key.equals(msg) ? "[" + ret + "]" + msg
				: sm.getString("sjj1316.err.unknown", ret);
	}

    /**
     * Protected hook around TcpUtil.connect, so a subclass can change how the socket is opened.
     */
    protected Socket connect(String host, int port, int timeout) throws IOException {
        return TcpUtil.connect(host, port, timeout);
    }

	protected byte[] sendAndRecv(byte[] data) throws Exception {
        return sendAndRecv(data, false);
    }

	/**
	 * Opens a new socket for each call and closes it in the finally block, so no connection is
	 * reused. Framing is a big-endian short length prefix in both directions. With isASCII the
	 * request is converted to EBCDIC before sending and the reply back to ASCII, so callers build
	 * and parse plain ASCII text; every request built in this class passes true.
	 */
	protected byte[] sendAndRecv(byte[] data, boolean isASCII) throws Exception{
		Socket sock = null;
		try{
			String host = hsmInfo.getAddress();
			int port = hsmInfo.getPort();
			int timeout = hsmInfo.getTimeout();
			// The connect timeout is the fixed 3000, while hsmInfo's timeout only sets the read
			// timeout on the next line.
			sock = connect(host, port, 3000);
			sock.setSoTimeout(timeout);
		}catch (Exception e) {
			TcpUtil.close(sock);
			throw new HsmException("连接加密机失败");
		}

		byte[] result;
		try{
            if (isASCII) {
                logger.debug("ASCII:");
                logger.debug(new String(data));
                data = EBCDICUtil.ASCIIToEBCDIC(data);
            }
			TcpUtil.sendWithBigEndianShortIntLength(sock, data);
			result = TcpUtil.recvByBigEndianShortIntLength(sock);
            if (isASCII) {
                result = EBCDICUtil.EBCDICToASCII(result);
                logger.debug("ASCII:");
                logger.debug(new String(result));
            } else {
                // The debug log reads the header plus four bytes (two skipped characters and the
                // error code); a reply shorter than that throws and is wrapped below.
                if (isEBCDIC() && logger.isDebugEnabled()) {
                    byte[] header = BufferUtils.wrappedBuffer(result).readBytes(headerLen + 4);
                    header = EBCDICUtil.EBCDICToASCII(header);
                    logger.debug("header~return_code=" + new String(header));
                }
            }
		}catch (Exception e) {
			throw new HsmException("接收加密机响应报文失败", e);
		}finally {
			TcpUtil.close(sock);
		}

		return result;
	}

	/**
	 * Converts between platform-default-charset text and EBCDIC when the configured encoding is
	 * EBCDIC; otherwise bytes pass through unchanged.
	 */
	protected byte[] getBytes(String text) {
		byte[] data = text.getBytes();
		if (isEBCDIC()) return EBCDICUtil.ASCIIToEBCDIC(data);
		return data;
	}

	protected String toString(byte[] data) {
		if (isEBCDIC()) return new String(EBCDICUtil.EBCDICToASCII(data));
		return new String(data);
	}

	@Override
	public String getCheckValue(String key) {
		return getCheckValue(key, "000");
	}

	/**
	 * Sends command BU. Algorithm "000" maps to "00", "001" to "01", "008" to "08", and any other
	 * value, including null, to "0A". A key of up to 16 characters is sent with flag "0" as is; a
	 * longer one gets flag "1" and an "X" prefix, so a 32-character key goes out as "1X" plus the
	 * key. On success the 16 characters after the error code are the check value.
	 */
	@Override
	public String getCheckValue(String key, String algorithm) {
		try {
			Buffer request = BufferUtils.dynamicBuffer(100);
			request.writeString(header);
			request.writeString("BU");
			if ("000".equals(algorithm)) {
				request.writeString("00");
			} else if ("001".equals(algorithm)) {
				request.writeString("01");
			} else if ("008".equals(algorithm)) {
				request.writeString("08");
			} else {
				request.writeString("0A");
			}
			if (StringUtil.length(key) <= 16) {
				request.writeString("0");
				request.writeString(key);
			} else {
				request.writeString("1");
				request.writeString("X" + key);
			}

			Buffer response = BufferUtils.wrappedBuffer(sendAndRecv(request.data(), true));
			// Skips the echoed header and two characters before the error code; every parser below
			// repeats this layout.
			response.readString(headerLen);
			response.readString(2);
			String errorCode = response.readString(2);
			if (RET_OK.equals(errorCode)) {
				return response.readString(16);
			} else {
				throw new HsmException(getErrorMsg(errorCode));
			}
		}catch (HsmException e) {
			throw e;
		}catch (Exception e) {
			throw new HsmException("密钥转换失败", e);
		}
	}

	@Override
	public String convertKeyToLMK(String key, String algorithm) {
		return convertKeyToLMK(zmk, key, algorithm);
	}

	@Override
	public String convertKeyToLMK(String zmk, String key, String algorithm) {
		throw new NotImplementedException();
	}

	/**
	 * Only version "000" with "RSA" reaches the public-key import; the five-argument overload also
	 * requires key form "X", matched without regard to case.
	 */
	@Override
	public String convertKeyToLMK(String keyType, String keyContent, String versionNum, String encrptAlg) {
		if ("000".equals(versionNum) && "RSA".equals(encrptAlg)) {
			return convertKeyByPubkeyToLMK(keyType, keyContent);
		}
		throw new NotImplementedException();
	}
	@Override
	public String convertKeyToLMK(String keyType, String keyContent, String versionNum, String encrptAlg, String asymKeyForm) {
		if ("000".equals(versionNum) && "RSA".equals(encrptAlg) && "X".equalsIgnoreCase(asymKeyForm)) {
			return convertKeyByPubkeyToLMK(keyType, keyContent);
		}
		throw new NotImplementedException();
	}

	/**
	 * Sends command GR with the key content and key type, each preceded by its character count as
	 * four zero-padded decimal digits (a 256-character content gives "0256"). On success it skips
	 * one character and returns the next 32 and 16 characters joined, 48 characters in all.
	 */
	protected String convertKeyByPubkeyToLMK(String keyType, String keyContent) {
		try {
			Buffer request = BufferUtils.dynamicBuffer(5120);
			request.writeString(header);
			request.writeString("GR");
			request.writeString("1");
			request.writeString("000");

			request.writeString(String.format("%04d", keyContent.length()));
			request.writeString(keyContent);
			request.writeString(KEY_IDX);
			request.writeString(String.format("%04d", keyType.length()));
			request.writeString(keyType);
			// The separator and the two trailing single-character fields are constant.
			request.writeString(";");
			request.writeString("X");
			request.writeString("0");

			Buffer response = BufferUtils.wrappedBuffer(sendAndRecv(request.data(), true));
			response.readString(headerLen);
			response.readString(2);
			String errorCode = response.readString(2);
			if (RET_OK.equals(errorCode)) {
				response.readString(1);
				String encKey = response.readString(32);
				encKey += response.readString(16);
				return encKey;
			} else {
				throw new HsmException(getErrorMsg(errorCode));
			}
		}catch (HsmException e) {
			throw e;
		}catch (Exception e) {
			throw new HsmException("密钥转换失败", e);
		}
	}

	/**
	 * Sends A0 with type "008" and scheme "Z", using at most the first 32 characters of key with
	 * an "X" prefix. The reply holds two 16-character ciphers, under LMK then ZMK; each is padded
	 * with sixteen zeros to 32 characters, and whatever remains in the reply is the check value
	 * appended to both.
	 */
	@Override
	public KeyInfo createTAK(String key) {
		try {
			Buffer request = BufferUtils.dynamicBuffer(50);
			request.writeString(header);
			request.writeString("A0");
			request.writeString("1");
			request.writeString("008");
			request.writeString("Z");
			request.writeString("X" + StringUtil.left(key, 32));
			request.writeString("Z");

			Buffer response = BufferUtils.wrappedBuffer(sendAndRecv(request.data(), true));
			response.readString(headerLen);
			response.readString(2);
			String errorCode = response.readString(2);
			if (RET_OK.equals(errorCode)) {
				// The zero right half is what genMacEncryptXor tests for to choose single-length
				// genMac99.
				String cipherByLMK = response.readString(16) + "0000000000000000";
				String cipherByZMK = response.readString(16) + "0000000000000000";
				String checkValue = response.readString(response.readableBytes());

				KeyInfo keyInfo = new KeyInfo();
				keyInfo.setCipherByLMK(cipherByLMK + checkValue);
				keyInfo.setCipherByZMK(cipherByZMK + checkValue);
				return keyInfo;
			} else {
				throw new HsmException(getErrorMsg(errorCode));
			}
		}catch (HsmException e) {
			throw e;
		}catch (Exception e) {
			throw new HsmException("生成MAK失败", e);
		}
	}

	/**
	 * "DES" gives the padded single-length key from createTAK; "DESede" goes to createZAK with key
	 * acting as the ZMK. Any other value throws UnsupportedOperationException.
	 */
	@Override
	public KeyInfo createTAK(String key, String algorithm) {
		if ("DES".equals(algorithm)) {
			return createTAK(key);
		} else if ("DESede".equals(algorithm)) {
			return createZAK(key);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public KeyInfo createTDK(String key) {
		return createZEK(key);
	}

	@Override
	public KeyInfo createTDK(String key, String algorithm) {
		return createZEK(key, algorithm);
	}

	/**
	 * Passes the zmk field; when it is null createZMK falls back to the same field and throws
	 * IllegalArgumentException because it is empty.
	 */
	@Override
	public KeyInfo createTMK() {
		return createZMK(zmk);
	}

	@Override
	public KeyInfo createTMK(String key) {
		return createZMK(key);
	}

	@Override
	public KeyInfo createTMK(String key, String algorithm) {
		return createZMK(key, algorithm);
	}

	@Override
	public KeyInfo createTPK(String key) {
		return createZPK(key);
	}

	@Override
	public KeyInfo createTPK(String key, String algorithm) {
		return createZPK(key, algorithm);
	}

	/**
	 * The argument is the ZMK under which the new key is returned. A null argument retries with
	 * the zmk field, and an empty field throws IllegalArgumentException, so the recursion runs at
	 * most once. The reply gives two 32-character ciphers, each preceded by one skipped scheme
	 * character, and the remaining characters are the check value.
	 */
	@Override
	public KeyInfo createZAK(String zmk) {
		if (zmk != null) {
			try {
				Buffer request = BufferUtils.dynamicBuffer(50);
				request.writeString(header);
				request.writeString("A0");
				request.writeString("1");
				// Same key type as createTAK, but the "X" schemes give 32-character ciphers with
				// no padding.
				request.writeString("008");
				request.writeString("X");
				request.writeString("X");
				request.writeString(StringUtil.left(zmk, 32));
				request.writeString("X");

				Buffer response = BufferUtils.wrappedBuffer(sendAndRecv(request.data(), true));
				response.readString(headerLen);
				response.readString(2);
				String errorCode = response.readString(2);
				if (RET_OK.equals(errorCode)) {
					response.readString(1);
					String cipherByLMK = response.readString(32);
					response.readString(1);
					String cipherByZMK = response.readString(32);
					String checkValue = response.readString(response.readableBytes());

					KeyInfo keyInfo = new KeyInfo();
					keyInfo.setCipherByLMK(cipherByLMK + checkValue);
					keyInfo.setCipherByZMK(cipherByZMK + checkValue);
					return keyInfo;
				} else {
					throw new HsmException(getErrorMsg(errorCode));
				}
			}catch (HsmException e) {
				throw e;
			}catch (Exception e) {
				throw new HsmException("生成MAK失败", e);
			}
		} else if (StringUtils.isEmpty(this.zmk)) {
			throw new IllegalArgumentException("NO ZMK!!!");
		} else {
			return createZAK(this.zmk);
		}
	}

	@Override
	public KeyInfo createZAK(String key, String algorithm) {
		if ("DESede".equals(algorithm)) {
			return createZAK(key);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Same exchange and null-key fallback as createZAK, differing only in key type "00A".
	 */
	@Override
	public KeyInfo createZEK(String key) {
		if (key != null) {
			try {
				Buffer request = BufferUtils.dynamicBuffer(50);
				request.writeString(header);
				request.writeString("A0");
				request.writeString("1");
				request.writeString("00A");
				request.writeString("X");
				request.writeString("X");
				request.writeString(StringUtil.left(key, 32));
				request.writeString("X");

				Buffer response = BufferUtils.wrappedBuffer(sendAndRecv(request.data(), true));
				response.readString(headerLen);
				response.readString(2);
				String errorCode = response.readString(2);
				if (RET_OK.equals(errorCode)) {
					response.readString(1);
					String cipherByLMK = response.readString(32);
					response.readString(1);
					String cipherByZMK = response.readString(32);
					String checkValue = response.readString(response.readableBytes());

					KeyInfo keyInfo = new KeyInfo();
					keyInfo.setCipherByLMK(cipherByLMK + checkValue);
					keyInfo.setCipherByZMK(cipherByZMK + checkValue);
					return keyInfo;
				} else {
					throw new HsmException(getErrorMsg(errorCode));
				}
			}catch (HsmException e) {
				throw e;
			}catch (Exception e) {
				throw new HsmException("生成DEK失败", e);
			}
		} else if (StringUtils.isEmpty(this.zmk)) {
			throw new IllegalArgumentException("NO ZMK!!!");
		} else {
			return createZEK(this.zmk);
		}
	}

	@Override
	public KeyInfo createZEK(String key, String algorithm) {
		if ("DESede".equals(algorithm)) {
			return createZEK(key);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Same exchange as createZAK with key type "000", followed by four extra constant
	 * single-character fields.
	 */
	@Override
	public KeyInfo createZMK(String key) {
		if (key != null) {
			try {
				Buffer request = BufferUtils.dynamicBuffer(50);
				request.writeString(header);
				request.writeString("A0");
				request.writeString("1");
				request.writeString("000");
				request.writeString("X");
				request.writeString("X");
				request.writeString(StringUtil.left(key, 32));
				request.writeString("X");
				request.writeString("P");
				request.writeString("2");
				request.writeString("M");
				request.writeString("1");

				Buffer response = BufferUtils.wrappedBuffer(sendAndRecv(request.data(), true));
				response.readString(headerLen);
				response.readString(2);
				String errorCode = response.readString(2);
				if (RET_OK.equals(errorCode)) {
					response.readString(1);
					String cipherByLMK = response.readString(32);
					response.readString(1);
					String cipherByZMK = response.readString(32);
					String checkValue = response.readString(response.readableBytes());

					KeyInfo keyInfo = new KeyInfo();
					keyInfo.setCipherByLMK(cipherByLMK + checkValue);
					keyInfo.setCipherByZMK(cipherByZMK + checkValue);
					return keyInfo;
				} else {
					throw new HsmException(getErrorMsg(errorCode));
				}
			}catch (HsmException e) {
				throw e;
			}catch (Exception e) {
				throw new HsmException("生成主密钥失败", e);
			}
		} else if (StringUtils.isEmpty(this.zmk)) {
			throw new IllegalArgumentException("NO ZMK!!!");
		} else {
			return createZMK(this.zmk);
		}
	}

	@Override
	public KeyInfo createZMK(String key, String algorithm) {
		if ("DESede".equals(algorithm)) {
			return createZMK(key);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Same exchange as createZAK with key type "001".
	 */
	@Override
	public KeyInfo createZPK(String key) {
		if (key != null) {
			try {
				Buffer request = BufferUtils.dynamicBuffer(50);
				request.writeString(header);
				request.writeString("A0");
				request.writeString("1");
				request.writeString("001");
				request.writeString("X");
				request.writeString("X");
				request.writeString(StringUtil.left(key, 32));
				request.writeString("X");

				Buffer response = BufferUtils.wrappedBuffer(sendAndRecv(request.data(), true));
				response.readString(headerLen);
				response.readString(2);
				String errorCode = response.readString(2);
				if (RET_OK.equals(errorCode)) {
					response.readString(1);
					String cipherByLMK = response.readString(32);
					response.readString(1);
					String cipherByZMK = response.readString(32);
					String checkValue = response.readString(response.readableBytes());

					KeyInfo keyInfo = new KeyInfo();
					keyInfo.setCipherByLMK(cipherByLMK + checkValue);
					keyInfo.setCipherByZMK(cipherByZMK + checkValue);
					return keyInfo;
				} else {
					throw new HsmException(getErrorMsg(errorCode));
				}
			}catch (HsmException e) {
				throw e;
			}catch (Exception e) {
				throw new HsmException("生成PIK失败", e);
			}
		} else if (StringUtils.isEmpty(this.zmk)) {
			throw new IllegalArgumentException("NO ZMK!!!");
		} else {
			return createZPK(this.zmk);
		}
	}

	@Override
	public KeyInfo createZPK(String key, String algorithm) {
		if ("DESede".equals(algorithm)) {
			return createZPK(key);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Packs the text with StringUtil.ascStringToBCD before taking the ECB-style MAC of the bytes.
	 */
	@Override
	public String genMac(String data, String key) {
		return genMac(StringUtil.ascStringToBCD(data), key);
	}

	@Override
	public String genMac(byte[] data, String key) {
		return genMacEcb(data, key);
	}

	/**
	 * Empty data returns null without contacting the module. Sends MS with fixed flags, the key as
	 * "X" plus at most 32 characters, the length of the hex text (twice the byte count, so 8 bytes
	 * give 16) through ShortUtil.toHexString, and the data as hex. Returns the 16 characters after
	 * the error code.
	 */
	@Override
	public String genMac919(byte[] data, String key) {
		if (ArrayUtil.isEmpty(data)) {
			return null;
		}

		try{
			Buffer request = BufferUtils.dynamicBuffer(100);
			request.writeString(header);
			request.writeString("MS");
			request.writeString("0");
			request.writeString("1");
			request.writeString("1");
			request.writeString("1");
			request.writeString("X" + StringUtil.left(key, 32));
			request.writeString(ShortUtil.toHexString(data.length * 2));
			request.writeString(HexDump.toHexString(data));

			Buffer response = BufferUtils.wrappedBuffer(sendAndRecv(request.data(), true));
			response.readString(headerLen);
			response.readString(2);
			String errorCode = response.readString(2);
			if (RET_OK.equals(errorCode)) {
				return response.readString(16);
			} else {
				throw new HsmException(getErrorMsg(errorCode));
			}
		}catch (HsmException e) {
			throw e;
		}catch (Exception e) {
			throw new HsmException("计算MAC失败", e);
		}
	}

	@Override
	public String genMac919(byte[] data, String key, String algorithm) {
		if ("DESede".equals(algorithm)) {
			return genMac919(data, key);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Same MS exchange as genMac919, but the fourth flag is "0" and the key is at most its first
	 * 16 characters with no "X" prefix.
	 */
	@Override
	public String genMac99(byte[] data, String key) {
		if (ArrayUtil.isEmpty(data)) {
			return null;
		}

		try{
			Buffer request = BufferUtils.dynamicBuffer(100);
			request.writeString(header);
			request.writeString("MS");
			request.writeString("0");
			request.writeString("1");
			request.writeString("0");
			request.writeString("1");
			request.writeString(StringUtil.left(key, 16));
			request.writeString(ShortUtil.toHexString(data.length * 2));
			request.writeString(HexDump.toHexString(data));

			Buffer response = BufferUtils.wrappedBuffer(sendAndRecv(request.data(), true));
			response.readString(headerLen);
			response.readString(2);
			String errorCode = response.readString(2);
			if (RET_OK.equals(errorCode)) {
				return response.readString(16);
			} else {
				throw new HsmException(getErrorMsg(errorCode));
			}
		}catch (HsmException e) {
			throw e;
		}catch (Exception e) {
			throw new HsmException("计算MAC失败", e);
		}
	}

	@Override
	public String genMac99(byte[] data, String key, String algorithm) {
		if ("DES".equals(algorithm)) {
			return genMac99(data, key);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Folds the data with EcbMac.xorForMac, then hex-dumps bytes 0..3 as A and 4..7 as B. The
	 * ASCII bytes of A go through genMac99 and the result is packed into C. B's ASCII bytes are
	 * XORed with C and MACed again, and the first four bytes of that second result are returned as
	 * text. The loop assumes B has at least as many bytes as C.
	 */
	@Override
	public String genMacEcb(byte[] data, String key) {
		if (ArrayUtil.isEmpty(data)) {
			return null;
		}

		byte[] data_xor = EcbMac.xorForMac(data);
		String A = StringUtil.hexDump(data_xor, 0, 4);
		String B = StringUtil.hexDump(data_xor, 4, 4);
		byte[] C = StringUtil.ascStringToBCD(genMac99(A.getBytes(), key));
		byte[] D = B.getBytes();
		for (int i = 0; i < C.length; ++i) {
			D[i] ^= C[i];
		}
		byte[] E = StringUtil.ascStringToBCD(genMac99(D, key));
		return StringUtil.bcdToASCString(StringUtil.hexDump(E, 0, 4).getBytes(),0,
				8);
	}

	@Override
	public String genMacEcb(byte[] data, String key, String algorithm) {
		if ("DES".equals(algorithm)) {
			return genMacEcb(data, key);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * XORs the data in 8-byte blocks, then lets the key pick the call. For a key of 32 or more
	 * characters whose characters 16 to 31 are sixteen zeros (as createTAK produces), genMac99
	 * uses only the left half. Any other long key uses genMac919, and shorter keys use genMac99.
	 */
	@Override
	public String genMacEncryptXor(byte[] data, String key) {
		byte[] data_xor = ArrayUtil.xorPer8Bytes(data);
		if (StringUtils.length(key) >= 32) {
			if ("0000000000000000".equals(StringUtils.substring(key, 16, 32))) {
				return genMac99(data_xor, key);
			} else {
				return genMac919(data_xor, key);
			}
		} else {
			return genMac99(data_xor, key);
		}
	}

	/**
	 * "DES" and "DESede" are treated alike because the key's form, not the algorithm, picks the
	 * MAC call.
	 */
	@Override
	public String genMacEncryptXor(byte[] data, String key, String algorithm) {
		if ("DESede".equals(algorithm) || "DES".equals(algorithm)) {
			return genMacEncryptXor(data, key);
		} else {
			throw new UnsupportedOperationException("alg=" + algorithm);
		}
	}

	/**
	 * Same result as genMacEncryptXor.
	 */
	@Override
	public String genMacXor(byte[] data, String key) {
		return genMacEncryptXor(data, key);
	}

	@Override
	public String genMacXor(byte[] data, String key, String algorithm) {
		return genMacEncryptXor(data, key, algorithm);
	}

	@Override
	public KeyPair generateKeyPair() {
		return generateKeyPair(1024);
	}

	/**
	 * Sends GN with the modulus length as four decimal digits, KEY_IDX and two constant
	 * eight-digit fields. The rest of the reply is hex text decoded to bytes: 3 exponent bytes,
	 * one skipped byte, modulusLength / 8 modulus bytes (128 for 1024), and the remaining bytes as
	 * the private key. The public key is rebuilt through KeyFactory and kept in its standard X.509
	 * encoding as hex, while the private key stays the module's bytes as hex.
	 */
	@Override
	public KeyPair generateKeyPair(int modulusLength) {
		try{
			Buffer request = BufferUtils.dynamicBuffer(50);
			request.writeString(header);
			request.writeString("GN");
			request.writeString("1");
			request.writeString(String.format("%04d", modulusLength));
			request.writeString(KEY_IDX);
			request.writeString("19991231");
			request.writeString("20991231");

			Buffer response = BufferUtils.wrappedBuffer(sendAndRecv(request.data(), true));
			response.readString(headerLen);
			response.readString(2);
			String errorCode = response.readString(2);
			if (RET_OK.equals(errorCode)) {
				String sepKey = response.readString(response.readableBytes());
				response = BufferUtils.wrappedBuffer(HexDump.toByteArray(sepKey));
				byte[] expotent = response.readBytes(3);
				response.readByte();
				byte[] modulus = response.readBytes(modulusLength / 8);
				byte[] privKey = response.readBytes(response.readableBytes());
				// the modulus bytes are unsigned
				BigInteger m = new BigInteger(1, modulus);
				// Read as signed, so bytes 01 00 01 give 65537; a first byte with its top bit set
				// would give a negative exponent.
				BigInteger e = new BigInteger(expotent);
				RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
				KeyFactory fact = KeyFactory.getInstance("RSA");
				byte[] pubKey = fact.generatePublic(keySpec).getEncoded();

				KeyPair keyPair = new KeyPair();
				keyPair.setPrivateKey(HexDump.toHexString(privKey));
				keyPair.setPublicKey(HexDump.toHexString(pubKey));
				return keyPair;
			} else {
				throw new HsmException(getErrorMsg(errorCode));
			}
		}catch (HsmException e) {
			throw e;
		}catch (Exception e) {
			throw new HsmException("生成密钥对失败", e);
		}
	}

	/**
	 * Maps SHA1, SHA256 and MD5 with RSA to type digits 0, 1 and 2; any other name throws
	 * UnsupportedOperationException.
	 */
	@Override
	public byte[] sign(KeyPair keyPair, byte[] data, String algorithm) {
		if ("SHA1WithRSA".equals(algorithm)) {
			return signWithRSA(keyPair, data, 0);
		} else if ("SHA256WithRSA".equals(algorithm)) {
			return signWithRSA(keyPair, data, 1);
		} else if ("MD5WithRSA".equals(algorithm)) {
			return signWithRSA(keyPair, data, 2);
		} else {
			throw new UnsupportedOperationException(algorithm);
		}
	}

	/**
	 * Sends GV with the type digit, the data's hex length as four decimal digits (10 bytes give
	 * "0020"), the hex data, KEY_IDX, and the private-key text from keyPair with its length. The
	 * reply carries a four-digit decimal length and then that many hex characters, decoded to the
	 * signature bytes.
	 */
	protected byte[] signWithRSA(KeyPair keyPair, byte[] data, int type) {
		try{
			Buffer request = BufferUtils.dynamicBuffer(50);
			request.writeString(header);
			request.writeString("GV");
			request.writeString(String.valueOf(type));
			request.writeString("1");
			request.writeString(String.format("%04d", data.length * 2));
			request.writeString(HexDump.toHexString(data));
			request.writeString(KEY_IDX);
			String priKey = keyPair.getPrivateKey();
			request.writeString(String.format("%04d", priKey.length()));
			request.writeString(priKey);

			Buffer response = BufferUtils.wrappedBuffer(sendAndRecv(request.data(), true));
			response.readString(headerLen);
			response.readString(2);
			String errorCode = response.readString(2);
			if (RET_OK.equals(errorCode)) {
				int length = Integer.parseInt(response.readString(4));
				String sign = response.readString(length);
				return HexDump.toByteArray(sign);
			} else {
				throw new HsmException(getErrorMsg(errorCode));
			}
		}catch (HsmException e) {
			throw e;
		}catch (Exception e) {
			throw new HsmException("计算签名失败", e);
		}
	}

	@Override
	public byte[] sign(KeyPair keyPair, byte[] data) {
		return sign(keyPair, data, "SHA1WithRSA");
	}

	/**
	 * Same algorithm-to-digit mapping as sign.
	 */
	@Override
	public boolean verifySign(KeyPair keyPair, byte[] data, byte[] sign, String algorithm) {
		if ("SHA1WithRSA".equals(algorithm)) {
			return verifyWithRSA(keyPair, data, sign, 0);
		} else if ("SHA256WithRSA".equals(algorithm)) {
			return verifyWithRSA(keyPair, data, sign, 1);
		} else if ("MD5WithRSA".equals(algorithm)) {
			return verifyWithRSA(keyPair, data, sign, 2);
		} else {
			throw new UnsupportedOperationException(algorithm);
		}
	}

	/**
	 * Sends GW with the signature and data as length-prefixed hex, then KEY_IDX and the public-key
	 * text with its length. Error code "00" means verified, "02" means the signature does not
	 * match, and any other code throws.
	 */
	public boolean verifyWithRSA(KeyPair keyPair, byte[] data, byte[] sign, int type) {
		try{
			Buffer request = BufferUtils.dynamicBuffer(50);
			request.writeString(header);
			request.writeString("GW");
			request.writeString(String.valueOf(type));
			request.writeString("1");
			request.writeString(String.format("%04d", sign.length * 2));
			request.writeString(HexDump.toHexString(sign));
			request.writeString(String.format("%04d", data.length * 2));
			request.writeString(HexDump.toHexString(data));
			request.writeString(KEY_IDX);
			String pubKey = keyPair.getPublicKey();
			request.writeString(String.format("%04d", pubKey.length()));
			request.writeString(pubKey);

			Buffer response = BufferUtils.wrappedBuffer(sendAndRecv(request.data(), true));
			response.readString(headerLen);
			response.readString(2);
			String errorCode = response.readString(2);
			if (RET_OK.equals(errorCode)) {
				return true;
			} else if ("02".equals(errorCode)) {
				return false;
			} else {
				throw new HsmException(getErrorMsg(errorCode));
			}
		}catch (HsmException e) {
			throw e;
		}catch (Exception e) {
			throw new HsmException("生成密钥对失败", e);
		}
	}

	/**
	 * Defaults to SHA1WithRSA, matching sign(KeyPair, byte[]).
	 */
	@Override
	public boolean verifySign(KeyPair keyPair, byte[] data, byte[] sign) {
		return verifySign(keyPair, data, sign, "SHA1WithRSA");
	}
}
