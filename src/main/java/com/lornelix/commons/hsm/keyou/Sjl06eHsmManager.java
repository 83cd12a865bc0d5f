/*
 * Drives an SJL06E-style hardware security module over TCP to generate keys, translate keys and
 * PIN blocks, compute MACs and encrypt or decrypt data. Every public operation builds a command
 * body as a character string and passes it to doCommand. doCommand opens a new socket per call,
 * frames the request with the configured header, checks the reply header, response code and error
 * code, and returns the payload for the caller to slice. The only shared state is the
 * immutable-after-construction header, default master key and network settings, so calls have no
 * required order.
 */
package com.lornelix.commons.hsm.keyou;

import com.lornelix.commons.StringManager;
import com.lornelix.commons.buffer.Buffer;
import com.lornelix.commons.buffer.BufferUtils;
import com.lornelix.commons.crypto.EcbMac;
import com.lornelix.commons.hsm.HsmException;
import com.lornelix.commons.hsm.HsmInfo;
import com.lornelix.commons.hsm.HsmManagerAdapter;
import com.lornelix.commons.hsm.KeyInfo;
import com.lornelix.commons.io.BlockingInputStream;
import com.lornelix.commons.io.BlockingOutputStream;
import com.lornelix.commons.util.ArrayUtil;
import com.lornelix.commons.util.NetUtil;
import com.lornelix.commons.util.ShortUtil;
import com.lornelix.commons.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SJL06E加密机管理器
 */
public class Sjl06eHsmManager extends HsmManagerAdapter {

	protected final Log logger = LogFactory.getLog(getClass());
	/**
	 * Resource lookup used only by getErrorMsg to turn a device error code into readable text.
	 */
	protected final StringManager sm = StringManager
			.getManager(Sjl06eHsmManager.class);

	/**
	 * Length in hex characters of a double-length key, used both to validate inputs and as slice
	 * offsets in replies; KEY_LEN / 2 (16) is a single-length key.
	 */
	private static final int KEY_LEN = 32;

	/**
	 * Length in hex characters of the key check value appended after each generated key.
	 */
	private static final int CV_LEN = 16;

	/**
	 * 成功代码
	 */
	protected static final String RSP_CODE_SUCC = "00";

	/**
	 * 报文包头，长度8字节
	 */
	protected String header = "JWSJL06E";
	/**
	 * 包头长度
	 */
	protected int headerLen = 8;
	/**
	 * 主密钥
	 */
	protected String zmk;
	/**
	 * 加密机网络
	 */
	protected HsmInfo hsmInfo;

	/**
	 * 初始化
	 * 
	 * @param zmk
	 *            主密钥
	 * @param header
	 *            加密机外送包头
	 * @param headerLen
	 *            包头长度
	 * @param inf
	 *            加密机网络信息
	 */
	public Sjl06eHsmManager(String zmk, String header, int headerLen,
			HsmInfo inf) {
		if (header == null)
			header = "";
		// The header is compared byte-for-byte against each reply in doCommand, so its encoded
		// length must match headerLen; with a null header only headerLen 0 passes.
		if (StringUtil.byteLength(header) != headerLen)
			throw new IllegalArgumentException("header & headerLen");
		this.zmk = zmk;
		this.header = header;
		this.headerLen = headerLen;
		this.hsmInfo = inf;
	}

	/**
	 * 初始化
	 * 
	 * @param zmk
	 *            主密钥
	 * @param inf
	 *            加密机网络信息
	 */
	public Sjl06eHsmManager(String zmk, HsmInfo inf) {
		this(zmk, "JWSJL06E", 8, inf);
	}

	/**
	 * 获取错误信息说明
	 * 
	 * @param cmd
	 *            命令号
	 * @param code
	 *            错误码
	 * @return 错误描述信息
	 */
	protected String getErrorMsg(String cmd, String code) {
		// Falls back in three steps: for cmd "A0" and code "15" it tries "sjl06e.err.A0.15", then
		// "sjl06e.err.15", then "sjl06e.err.unknown", and returns "[15]" plus the text found. A
		// lookup counts as missing when it is empty or echoes a key back.
		String key = "sjl06e.err." + cmd + "." + code;
		String msg = sm.getString(key);
		if (StringUtil.isEmpty(msg) || key.equals(msg))
			msg = sm.getString("sjl06e.err." + code);// 没有绑定命令号的错误信息描述
		if (StringUtil.isEmpty(msg) || msg.startsWith("sjl06e.err."))
			msg = sm.getString("sjl06e.err.unknown");// 最终没有错误描述，默认之
		return "[" + code + "]" + msg;
	}

	/**
	 * 加密机交易
	 * 
	 * @param cmd
	 *            命令号.
	 * @param rspCode
	 *            返回代码.
	 * @param data
	 *            请求数据
	 * @return 返回结果数据
	 * @throws HsmException
	 *             发生错误时抛出的异常
	 */
	protected String doCommand(String cmd, String rspCode, String data)
			throws HsmException {
		if (cmd == null)
			throw new HsmException("无效的指令");
		String req, rsp;
		Socket socket = null;
		String address = hsmInfo.getAddress();
		int port = hsmInfo.getPort();
		int timeout = hsmInfo.getTimeout();
		try {
			// The request is header + two-character command + body, encoded with the HsmInfo
			// encoding, and a new connection is opened for each call.
			req = this.header + cmd + data;
			byte[] bRsp, bReq;
			bReq = req.getBytes(hsmInfo.getEncoding());// 将字符串转换为byte数组
			socket = NetUtil.createNoProxySocket();
			socket.connect(new InetSocketAddress(address, port), timeout);
			// The same timeout bounds both the connect and every later read.
			socket.setSoTimeout(timeout);
			InputStream in = new BlockingInputStream(socket.getInputStream());// 加密机返回流
			OutputStream out = new BlockingOutputStream(socket
					.getOutputStream());// 向加密机发送的流
			if (logger.isDebugEnabled()) {
				logger.debug("发送加密机数据，长度=" + bReq.length);
				logger.debug("发送加密机数据:" + this.header + cmd);
			}
			// Frames the request as a two-byte length followed by the encoded bytes; the reply
			// uses the same framing and its length is read back as a big-endian unsigned short.
			Buffer bRequest = BufferUtils.buffer(bReq.length + 2);
			bRequest.writeShort(bReq.length);
			bRequest.writeBytes(bReq);
			out.write(bRequest.data());
			// 读取返回报文长度
			bRsp = new byte[2];
			int rspLen = in.read(bRsp);
			if (rspLen <= 0)
				throw new HsmException("接收长度失败");
			rspLen = ShortUtil.bigEndianToUnsignedShort(bRsp);
			if (logger.isDebugEnabled())
				logger.debug("收到加密机返回长度:" + rspLen);
			bRsp = new byte[rspLen];// 加密机返回数据
			// 读取返回数据.
			rspLen = in.read(bRsp);
			// A usable reply holds at least the header, two characters of response code and two of
			// error code; a single read must also have filled the whole buffer.
			if (rspLen != bRsp.length || rspLen < headerLen + 2 + 2)
				throw new HsmException("接收报文数据失败或数据无效");
			// Uses the encoded byte length of the header as the offset, so the reply is sliced in
			// bytes rather than in characters.
			int pos = header.getBytes(hsmInfo.getEncoding()).length;
			// 验证加密机返回包头
			rsp = new String(bRsp, 0, pos, hsmInfo.getEncoding());
			if (!header.equals(rsp))
				throw new HsmException("返回包头错误");
			// 获取命令码
			rsp = new String(bRsp, pos, 2, hsmInfo.getEncoding());
			pos += 2;
			// 获取错误码
			String errCode = new String(bRsp, pos, 2, hsmInfo.getEncoding());
			pos += 2;
			// 验证返回代码
			if (rspCode != null && (!rspCode.equals(rsp)))
				throw new HsmException("返回响应代码错误");
			if (!RSP_CODE_SUCC.equals(errCode)) {
				String msg = getErrorMsg(cmd, errCode);
				throw new HsmException(msg);
			}
			// The returned payload is everything after header, response code and error code.
			return new String(bRsp, pos, rspLen - pos, hsmInfo.getEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new HsmException("编码方式错误: " + e.getMessage());
		} catch (UnknownHostException e) {
			throw new HsmException("未知的服务器地址: " + e.getMessage());
		} catch (SocketTimeoutException e) {
			throw new HsmException("网络通信超时: " + e.getMessage());
		} catch (SocketException e) {
			throw new HsmException("网络通信错误: " + e.getMessage());
		} catch (IOException e) {
			throw new HsmException("I/O错误: " + e.getMessage());
		} catch (HsmException e) {
			throw e;
		} catch (Exception e) {
			throw new HsmException("与加密机通讯错误："
					+ (e.getMessage() == null ? "未知错误" : e.getMessage()));
		} finally {
			// Runs on every path, so each command closes its own socket whether it succeeds or
			// fails.
			NetUtil.closeSocketQuietly(socket, true, true);
		}
	}

	/**
	 * Sends an A0 generate request in which the key type is followed by "X"-scheme markers around
	 * the first 32 characters of zmk. The reply carries two "X"-prefixed 32-character keys and a
	 * 16-character check value, so 82 characters are required: key1 is 1–33, key2 is 34–66 and cv
	 * is 66–82. Each KeyInfo cipher is the key followed by the check value.
	 */
	protected KeyInfo A0CmdXByZMK(String zmk, String keyType) throws HsmException {
		if (zmk.length() < KEY_LEN)
			throw new HsmException("密钥长度错");
		zmk = "X" + zmk.substring(0, KEY_LEN);
		StringBuffer sb = new StringBuffer();
		sb.append("1");
		sb.append(keyType);
		sb.append("X");
		sb.append(zmk);
		sb.append("X");
		String rsp = doCommand("A0", "A1", sb.toString());
		if (rsp.length() < KEY_LEN * 2 + 2 + CV_LEN)
			throw new HsmException("返回数据长度不足");
		String key1, key2, cv;
		key1 = rsp.substring(1, 33);
		key2 = rsp.substring(34, 66);
		cv = rsp.substring(66, 82);
		KeyInfo ki = new KeyInfo();
		ki.setCipherByLMK(key1 + cv);
		ki.setCipherByZMK(key2 + cv);
		return ki;
	}

	/**
	 * Same A0 request with "Z" markers; the reply carries two 16-character keys and a 16-character
	 * check value, so 48 characters are required. Each key is padded with zeros on the right to 32
	 * characters before the check value is appended, which keeps both variants' KeyInfo strings 48
	 * characters long.
	 */
	protected KeyInfo A0CmdZByZMK(String zmk, String keyType) throws HsmException {
		if (zmk.length() < KEY_LEN)
			throw new HsmException("密钥长度错");
		zmk = "X" + zmk.substring(0, KEY_LEN);
		StringBuffer sb = new StringBuffer();
		sb.append("1");
		sb.append(keyType);
		sb.append("Z");
		sb.append(zmk);
		sb.append("Z");
		String rsp = doCommand("A0", "A1", sb.toString());
		if (rsp.length() < KEY_LEN + CV_LEN)
			throw new HsmException("返回数据长度不足");
		String key1, key2, cv;
		key1 = rsp.substring(0, KEY_LEN / 2);
		key2 = rsp.substring(KEY_LEN / 2, KEY_LEN);
		cv = rsp.substring(KEY_LEN, KEY_LEN + CV_LEN);
		KeyInfo ki = new KeyInfo();
		ki.setCipherByLMK(StringUtil.addRightZero(key1, KEY_LEN) + cv);
		ki.setCipherByZMK(StringUtil.addRightZero(key2, KEY_LEN) + cv);
		return ki;
	}

	/**
	 * 生成ZMK
	 * 
	 * @param tmk
	 *            用于加密的主密钥，为空时使用默认主密钥
	 */
	@Override
	public KeyInfo createZMK(String tmk) {
		// An empty or null tmk falls back to the master key given to the constructor.
		if (tmk == null || tmk.length() <= 0)
			tmk = this.zmk;
		if (tmk == null || tmk.length() < KEY_LEN)
			throw new HsmException("ZMK长度错误:" + tmk);
		return A0CmdXByZMK(tmk, "000");
	}

	@Override
	public KeyInfo createZAK(String zmk) {
		if (zmk == null || zmk.length() < KEY_LEN)
			throw new HsmException("主密钥长度错误:" + zmk);
		return A0CmdXByZMK(zmk, "008");
	}

	@Override
	public KeyInfo createZPK(String zmk) {
		if (zmk == null || zmk.length() < KEY_LEN)
			throw new HsmException("主密钥长度错误:" + zmk);
		return A0CmdXByZMK(zmk, "001");
	}

	@Override
	public KeyInfo createZEK(String zmk) {
		if (zmk == null || zmk.length() < KEY_LEN)
			throw new HsmException("主密钥长度错误:" + zmk);
		return A0CmdXByZMK(zmk, "00A");
	}

	@Override
	public KeyInfo createTMK() {
		// createTMK and createTMK(String) both end in createZMK, so a TMK is generated exactly
		// like a ZMK.
		return createTMK(zmk);
	}

	@Override
	public KeyInfo createTMK(String tmk) {
		return createZMK(tmk);
	}

	@Override
	public KeyInfo createTAK(String zmk) {
		if (zmk == null || zmk.length() < KEY_LEN)
			throw new HsmException("主密钥长度错误:" + zmk);
		// TAK alone uses the "Z" variant and therefore gets a zero-padded single-length key, while
		// ZAK uses the same type code with the "X" variant.
		return A0CmdZByZMK(zmk, "008");
	}

	@Override
	public KeyInfo createTPK(String zmk) {
		return createZPK(zmk);
	}

	@Override
	public KeyInfo createTDK(String zmk) {
		return createZEK(zmk);
	}

	@Override
	public String convertKeyToLMK(String originKey, String wrapKey,
			String keyCheckValue) {
		// Body is check value, "X" + originKey, then the wrap key; a wrap key longer than 16
		// characters is sent with "X" before and after it, otherwise bare and followed by "Z".
		StringBuffer sb = new StringBuffer();
		sb.append(keyCheckValue);
		sb.append("X" + originKey);
		if (wrapKey.length() > 16) {// 双倍长密钥
			sb.append("X" + wrapKey);
			sb.append('X');
		} else {// 单倍长密钥
			sb.append(wrapKey);
			sb.append('Z');
		}
		String rsp = doCommand("A6", "A7", sb.toString());
		// The double-length reply must be exactly 49 characters and its first character is
		// dropped, so 48 are returned; the single-length reply must be exactly 32 and is returned
		// whole.
		if (wrapKey.length() > 16) {
			if (rsp.length() != 49)
				throw new HsmException("返回数据长度不足:" + rsp);
			return rsp.substring(1, 49);
		} else {
			if (rsp.length() != 32)
				throw new HsmException("返回数据长度不足:" + rsp);
			return rsp;
		}
	}

	@Override
	public String convertKeyToZMK(String originKey, String wrapKey,
			String keyCheckValue) {
		// Same layout and length rules as convertKeyToLMK, sent with the A8/A9 command pair
		// instead of A6/A7.
		StringBuffer sb = new StringBuffer();
		sb.append(keyCheckValue);
		sb.append("X" + originKey);
		if (wrapKey.length() > 16) {// 双倍长密钥
			sb.append("X" + wrapKey);
			sb.append('X');
		} else {// 单倍长密钥
			sb.append(wrapKey);
			sb.append('Z');
		}
		String rsp = doCommand("A8", "A9", sb.toString());
		if (wrapKey.length() > 16) {
			if (rsp.length() != 49)
				throw new HsmException("返回数据长度不足:" + rsp);
			return rsp.substring(1, 49);
		} else {
			if (rsp.length() != 32)
				throw new HsmException("返回数据长度不足:" + rsp);
			return rsp;
		}
	}

	@Override
	public String getCheckValue(String key) {
		throw new UnsupportedOperationException();
	}

	protected String pinZPK2LMK(String zpk, String pinblock, String acctno) {
		StringBuffer sb = new StringBuffer();
		if (StringUtil.isEmpty(zpk))
			throw new HsmException("ZPK为空");
		if (StringUtil.isEmpty(acctno))
			throw new HsmException("账号为空");
		if (StringUtil.isEmpty(pinblock))
			throw new HsmException("PIN为空");
		// Takes the 12 account digits that precede the final digit: for a 16-digit acctno, pos
		// becomes 3 and posEnd 15, giving substring(3, 15).
		int pos = acctno.length();
		if (pos < 13)
			throw new HsmException("账号位数不足");
		pos -= 12 + 1;
		int posEnd = acctno.length() - 1;
		String pan12 = acctno.substring(pos, posEnd);
		// Only the first 32 characters of zpk are sent, prefixed with "X".
		sb.append("X" + StringUtil.left(zpk, KEY_LEN));
		sb.append(pinblock);
		sb.append("01");
		sb.append(pan12);
		return doCommand("JE", "JF", sb.toString());
	}

	@Override
	public String encryptPin(String pek, String pin, String pan12) {
		if (pin == null || pin.length() < 1)
			throw new HsmException("必须输入密码.");
		if (pan12 == null || pan12.length() < 13)
			throw new HsmException("卡号长度不足:" + pan12);
		String lmkPin, out;
		int len = pin.length();
		// The clear PIN is padded with 'F' to 9 characters before the BA command; the first
		// pin.length() + 1 characters of the BA reply are kept as the intermediate block.
		lmkPin = StringUtil.addChar(pin, 9, 'F', "left");
		// Account slicing matches pinZPK2LMK: 12 digits ending just before the last digit.
		int pos = pan12.length() - 12 - 1;
		int posEnd = pan12.length() - 1;
		String pan = pan12.substring(pos, posEnd);
		String rsp1 = doCommand("BA", "BB", new StringBuilder(lmkPin).append(
				pan).toString());
		if (rsp1.length() < (len + 1))
			throw new HsmException("返回数据长度不足");
		String pinBlock = rsp1.substring(0, len + 1);
		StringBuilder sb = new StringBuilder();
		sb.append("X" + StringUtil.left(pek, KEY_LEN));

		sb.append("01");
		sb.append(pan);
		sb.append(pinBlock);
		// The JG reply is cut to its first 16 characters, which is the value returned.
		out = doCommand("JG", "JH", sb.toString());
		if (out.length() < 16)
			throw new HsmException("返回数据长度不足");
		return out.substring(0, 16);
	}

	@Override
	public String decryptPin(String zmk, String pinBlock, String acctno) {
		// Runs two device commands in order: JE translates the block to LMK form, then NG is sent
		// with the 12 account digits and that result.
		String lmkBlock = pinZPK2LMK(zmk, pinBlock, acctno);
		StringBuffer sb = new StringBuffer();
		int pos = acctno.length();
		if (pos < 13)
			throw new HsmException("账号位数不足");
		int pos2 = pos - 13;
		String acct = acctno.substring(pos2, pos2 + 12);
		sb.append(acct);
		sb.append(lmkBlock);
		String value = doCommand("NG", "NH", sb.toString());
		// Keeps the text before the first 'F', so a reply such as "123456FFFFFF" yields "123456".
		return value.split("F")[0];
	}

	@Override
	public String convertPin(String zpk1, String zpk2, String pinblock,
			String panReal) {
		if (zpk1.length() < KEY_LEN)
			throw new HsmException("密钥长度错误:" + zpk1);
		if (pinblock == null || pinblock.length() != 16)
			throw new HsmException("pinData数据错误");
		if (panReal == null || panReal.length() < 13)
			throw new HsmException("主账号长度不足:" + panReal);
		zpk1 = "X" + zpk1.substring(0, KEY_LEN);
		zpk2 = "X" + StringUtil.left(zpk2, KEY_LEN);
		// pos = length − 13, so a 19-digit PAN gives substring(6, 18): the 12 digits before the
		// last one.
		int pos = panReal.length() - 13;
		String acctno = panReal.substring(pos, pos + 12);
		StringBuffer sb = new StringBuffer();
		sb.append(zpk1);
		sb.append(zpk2);
		// Body is source key, target key, "12", the 16-character PIN block, "01", "01" and the 12
		// account digits.
		sb.append("12");
		sb.append(pinblock);
		sb.append("01");
		sb.append("01");
		sb.append(acctno);
		String rsp = doCommand("CC", "CD", sb.toString());
		if (rsp.length() < 20)
			throw new HsmException("返回数据长度不足");
		// The translated block is taken from characters 2–18 of the CD reply, skipping its first
		// two characters; at least 20 characters must be present.
		return rsp.substring(2, 18);
	}

	@Override
	public String convertPin(String zpk, String tgtZPK, String pinblock,
			String panOld, String panNew) {
		if (zpk.length() < KEY_LEN)
			throw new HsmException("密钥长度错误:" + zpk);
		if (pinblock == null || pinblock.length() != 16)
			throw new HsmException("pinData数据错误");
		if (panOld == null || panOld.length() < 13)
			throw new HsmException("主账号长度不足:" + panOld);
		if (panNew == null || panNew.length() < 13)
			throw new HsmException("主账号长度不足:" + panNew);
		zpk = "X" + zpk.substring(0, KEY_LEN);
		tgtZPK = "X" + StringUtil.left(tgtZPK, KEY_LEN);
		int pos = panOld.length() - 13;
		String acctno = panOld.substring(pos, pos + 12);
		StringBuffer sb = new StringBuffer();
		sb.append(zpk);
		sb.append(tgtZPK);
		sb.append("12");
		sb.append(pinblock);
		sb.append("01");
		// Differs from the four-argument overload by sending "10" instead of "01" and appending
		// the full new PAN after the old account digits; the reply is sliced the same way.
		sb.append("10");
		sb.append(acctno);
		sb.append(panNew);
		String rsp = doCommand("CC", "CD", sb.toString());
		if (rsp.length() < 20)
			throw new HsmException("返回数据长度不足");
		return rsp.substring(2, 18);
	}

	@Override
	public String genMac(String data, String zak) {
		// The string is packed with ascStringToBCD before the MAC is computed.
		return genMac(StringUtil.ascStringToBCD(data), zak);
	}

	@Override
	public String genMac(byte[] data, String zak) {
		return genMacEcb(data, zak);
	}

	@Override
	public String genMacEcb(byte[] data, String zak) {
		// Folds the data to 8 bytes with EcbMac.xorForMac, then splits them into two 4-byte
		// halves, each rendered as 8 hex characters.
		byte[] xorData = EcbMac.xorForMac(data);
		String left = StringUtil.hexDump(xorData, 0, 4);
		String right = StringUtil.hexDump(xorData, 4, 4);
		// The left half's 8 ASCII bytes are MACed with genMac99; the 16-character result is packed
		// to 8 bytes and XORed into the right half's 8 ASCII bytes before a second genMac99.
		String lstr = genMac99(left.getBytes(), zak);
		byte[] lstr8 = StringUtil.ascStringToBCD(lstr);
		byte[] tmp = right.getBytes();
		for (int k = 0; k < lstr8.length; k++) {
			tmp[k] = (byte) (tmp[k] ^ lstr8[k]);
		}
		// The first 4 bytes of the second MAC are hex-dumped to 8 characters and passed through
		// bcdToASCString to form the return value.
		String rstr = StringUtil.hexDump(StringUtil.ascStringToBCD(genMac99(
				tmp, zak)), 0, 4);
		return StringUtil.bcdToASCString(rstr.getBytes(), 0, 8);
	}

	private String genMac99DKey(byte[] data, String zak) {
		if (zak.length() < KEY_LEN)
			throw new HsmException("MAC密钥长度错误:" + zak);
		if (data == null)
			throw new HsmException("数据不能为空");
		String key = "X" + zak.substring(0, KEY_LEN);
		// The data length is sent as four hex characters derived from a two-byte big-endian value:
		// 8 bytes becomes "0008". The short cast wraps lengths above 32767.
		String len = StringUtil.bcdToASCString(ShortUtil
				.shortToBigEndian((short) data.length));
		String strData = StringUtil.hexDump(data);
		StringBuffer sb = new StringBuffer();
		sb.append("0");
		sb.append("1");
		// The flag values in this body match genMac919 exactly; only the command pair (MU/MV
		// instead of MS/MT) differs.
		sb.append("1");// 双倍长密钥
		sb.append("1");
		sb.append(key);
		sb.append(len);
		sb.append(strData);
		String rstr = doCommand("MU", "MV", sb.toString());
		// Requires 16 reply characters (KEY_LEN / 2) and returns the first 16.
		if (rstr.length() < KEY_LEN / 2)
			throw new HsmException("返回数据长度不足");
		return rstr.substring(0, 16);
	}

	@Override
	public String genMac99(byte[] data, String zak) {
		if (zak.length() < KEY_LEN / 2)
			throw new HsmException("MAC密钥长度错误:" + zak);
		if (data == null)
			throw new HsmException("数据不能为空");
		// A key of 32 or more characters goes to the double-length MU path unless its second 16
		// characters are all '0'; in that case, and for any 16–31 character key, only the first 16
		// characters are used as a single-length key.
		if (zak.length() >= KEY_LEN) {
			String zeros = "0000000000000000";
			if (!zeros.equals(zak.substring(KEY_LEN / 2, KEY_LEN)))
				return genMac99DKey(data, zak);
		}
		String key = zak.substring(0, KEY_LEN / 2);
		String len = StringUtil.bcdToASCString(ShortUtil
				.shortToBigEndian((short) data.length));
		String strData = StringUtil.hexDump(data);
		StringBuffer sb = new StringBuffer();
		sb.append("0");
		sb.append("1");
		// Third flag "0" marks a single-length key and the key is sent without the "X" prefix; the
		// length and hex data fields follow the same layout as genMac99DKey.
		sb.append("0");// 单倍长密钥
		sb.append("1");
		sb.append(key);
		sb.append(len);
		sb.append(strData);
		String rstr = doCommand("MS", "MT", sb.toString());
		if (rstr.length() < KEY_LEN / 2)
			throw new HsmException("返回数据长度不足");
		return rstr.substring(0, 16);
	}

	@Override
	public String genMac919(byte[] data, String zak) {
		if (zak.length() < KEY_LEN)
			throw new HsmException("MAC密钥长度错误:" + zak);
		if (data == null)
			throw new HsmException("数据不能为空");
		// Uses the same MS command as genMac99, but with flag "1" and an "X"-prefixed 32-character
		// key.
		String key = "X" + zak.substring(0, KEY_LEN);
		String len = StringUtil.bcdToASCString(ShortUtil
				.shortToBigEndian((short) data.length));
		String strData = StringUtil.hexDump(data);
		StringBuffer sb = new StringBuffer();
		sb.append("0");
		sb.append("1");
		sb.append("1");// 双倍长密钥
		sb.append("1");
		sb.append(key);
		sb.append(len);
		sb.append(strData);
		String rstr = doCommand("MS", "MT", sb.toString());
		if (rstr.length() < 16)
			throw new HsmException("返回数据长度不足");
		return rstr.substring(0, 16);
	}

	@Override
	public String genMacEncryptXor(byte[] data, String zak) {
		// The data is folded with ArrayUtil.xorPer8Bytes; keys longer than 16 characters use
		// genMac919, shorter ones genMac99.
		byte[] xorData = ArrayUtil.xorPer8Bytes(data);
		if (zak.length() > 16)
			return genMac919(xorData, zak);
		else
			return genMac99(xorData, zak);
	}

	@Override
	public byte[] decryptData(String key, byte[] data, String serial) {
		// Keys of 32 or more characters are sent as "X" + the first 32; otherwise the first 16
		// characters are sent bare, so shorter keys throw from substring.
		if (key.length() >= KEY_LEN) {
			key = "X" + key.substring(0, KEY_LEN);// 双倍长密钥
		} else {
			key = key.substring(0, 16);
		}
		// The byte count is sent as three hex characters: 300 bytes is 0x012C, hex-dumped to
		// "012C" and cut to "12C".
		String slen = StringUtil.hexDump(ShortUtil
				.shortToBigEndian((short) data.length)).substring(1, 4);
		String sdata = StringUtil.hexDump(data);
		StringBuffer sb = new StringBuffer();
		sb.append("0");
		// The second flag selects the direction: "1" here decrypts, "0" in encryptData encrypts;
		// the rest of the body is identical.
		sb.append("1");// 解密
		sb.append("1");
		sb.append("0");
		sb.append(key);
		sb.append("1");
		sb.append("1");
		sb.append("0");
		sb.append("0000");
		sb.append("0");
		sb.append(slen);
		sb.append(sdata);

		// 返回数据：第1至3位为数据字节数(十六进制)，第4位起为十六进制数据
		String rstr = doCommand("E0", "E1", sb.toString());
		// The reply length field is read as three hex characters prefixed with "0" and decoded as
		// an unsigned short: "12C" becomes "012C", giving 300 bytes, so 600 hex characters from
		// offset 4 are unpacked.
		String plen = rstr.substring(1, 4);
		plen = "0" + plen;
		int plenint = ShortUtil
				.bigEndianToUnsignedShort(StringUtil.ascStringToBCD(plen));
		// 每个字节对应两个十六进制字符
		return StringUtil.ascStringToBCD(rstr.substring(4, 4 + plenint * 2));
	}

	@Override
	public byte[] encryptData(String key, byte[] data, String serial) {
		// Same key handling and body layout as decryptData, with the direction flag set to "0".
		if (key.length() >= KEY_LEN) {
			key = "X" + key.substring(0, KEY_LEN);// 双倍长密钥
		} else {
			key = key.substring(0, 16);
		}
		String slen = StringUtil.hexDump(ShortUtil
				.shortToBigEndian((short) data.length)).substring(1, 4);
		String sdata = StringUtil.hexDump(data);
		StringBuffer sb = new StringBuffer();
		sb.append("0");
		sb.append("0");// 加密
		sb.append("1");
		sb.append("0");
		sb.append(key);
		sb.append("1");
		sb.append("1");
		sb.append("0");
		sb.append("0000");
		sb.append("0");
		sb.append(slen);
		sb.append(sdata);

		// 返回数据：第1至3位为数据字节数(十六进制)，第4位起为十六进制数据
		String rstr = doCommand("E0", "E1", sb.toString());
		// The reply length is decoded the same way as in decryptData, and exactly that many bytes
		// are unpacked from offset 4.
		String plen = rstr.substring(1, 4);
		plen = "0" + plen;
		int plenint = ShortUtil
				.bigEndianToUnsignedShort(StringUtil.ascStringToBCD(plen));
		// 每个字节对应两个十六进制字符
		return StringUtil.ascStringToBCD(rstr.substring(4, 4 + plenint * 2));
	}

}
