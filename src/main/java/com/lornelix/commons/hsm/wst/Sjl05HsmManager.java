/*
 * Talks to a hardware security module over TCP to create keys, re-encrypt keys, compute and check
 * MACs, and encrypt, decrypt or convert PINs and data. Each public operation builds a binary
 * request in a Buffer. The request starts with a two-byte command code written from hex text, and
 * its key and check-value fields are also given as hex strings. The request goes to sendAndRecv,
 * which opens a fresh socket from the configured HsmInfo, exchanges one framed message and closes
 * it. The key-creation methods make two round trips: they generate a key under the LMK, then call
 * convertKeyToZMK to wrap it under a ZMK. Every reply is checked the same way, with a first byte
 * of 'A' meaning success.
 */
package com.lornelix.commons.hsm.wst;

import com.lornelix.commons.StringManager;
import com.lornelix.commons.buffer.Buffer;
import com.lornelix.commons.buffer.BufferUtils;
import com.lornelix.commons.hsm.HsmException;
import com.lornelix.commons.hsm.HsmInfo;
import com.lornelix.commons.hsm.HsmManagerAdapter;
import com.lornelix.commons.hsm.KeyInfo;
import com.lornelix.commons.util.HexDump;
import com.lornelix.commons.util.StringUtil;
import com.lornelix.commons.util.TcpUtil;

import java.net.Socket;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Sjl05HsmManager extends HsmManagerAdapter {

    protected final Log logger = LogFactory.getLog(getClass());
    /**
     * Resolves error texts from this class's message bundle; getErrorMsg looks up keys of the form
     * sjl05.err.<code> here.
     */
    protected final StringManager sm =
            StringManager.getManager(Sjl05HsmManager.class);

    /**
     * Supplies the address, port and read timeout for every device call, so it has to be set
     * before any operation reaches sendAndRecv.
     */
    private HsmInfo hsmInfo;
    public void setHsmInfo(HsmInfo hsmInfo) {
        this.hsmInfo = hsmInfo;
    }
    
    /**
     * Default ZMK cipher. It is used by the two-argument convert overloads and by createTMK().
     * createZMK, createZAK, createZEK and createZPK also use it when they are given an empty ZMK.
     */
    private String zmk;
    public void setZmk(String zmk) {
        this.zmk = zmk;
    }

    /**
     * 返回码标识执行成功
     */
    private static final char RET_OK = 'A';

    /**
     * 基于LMK的密钥类型标识
     */
    private static final int KEY_TYPE_MK = 1;
    
    /**
     * KEY_TYPE_PIK, KEY_TYPE_MAK and KEY_TYPE_DEK are sent as the raw type byte in the D106
     * generate request. They are also passed to convertKeyToZMK as two hex characters, e.g. 17 as
     * "11", 18 as "12" and 19 as "13".
     */
    private static final int KEY_TYPE_PIK = 17;

    private static final int KEY_TYPE_MAK = 18;

    private static final int KEY_TYPE_DEK = 19;

    /**
     * 密钥异或校验值（密文形式）的ASC长度
     */
    private static int CV_ASC_LEN = 16;

    /**
     * 密钥异或校验值（密文形式）的BCD长度
     */
    private static int CV_BCD_LEN = 8;

    /**
     * 密钥密文（双长度）的ASC长度
     */
    private static int KEY_ASC_LEN = 32;

    /**
     * 密钥密文（双长度）的BCD长度
     */
    private static int KEY_BCD_LEN = 16;

    /**
     * MAC密文的BCD长度
     */
    private static int MAC_BCD_LEN = 8;

    /**
     * PIN Block的BCD长度
     */
    private static int PINBLOCK_BCD_LEN = 8;

    // /////////////////////////////////////////////////////////////////

    /**
     * 获取错误消息
     * 
     * @param errCode 错误码
     * @return String 错误消息
     */
    private String getErrorMsg(String errCode) {
        // A lookup that comes back blank, or equal to the key itself, is treated as a missing
        // entry. For example, code 1F with no sjl05.err.1F entry yields the sjl05.err.unknown text
        // formatted with 1F, while a found entry is returned prefixed as [1F].
        String key = "sjl05.err." + errCode;
        String msg = sm.getString(key);
        msg = StringUtils.isNotEmpty(msg) && !key.equals(msg) ? ("[" + errCode + "]" + msg) :
                sm.getString("sjl05.err.unknown", errCode);

        return msg;
    }

    /**
     * 发送/接收报文
     * 
     * @param body 报文体
     * @return byte[] 返回报文
     * @throws Exception
     */
    private byte[] sendAndRecv(byte[] body) throws Exception {
        // 连接加密机
        Socket sock = null;
        try {
            // Each call opens its own connection and closes it, either in the catch below or in
            // the finally of the exchange, so no socket is kept between calls.
            String address = hsmInfo.getAddress();
            int port = hsmInfo.getPort();
            int timeout = hsmInfo.getTimeout();
            // 5000 is passed to TcpUtil.connect as a fixed value. The configured timeout only
            // becomes the socket read timeout, in milliseconds, so a device that accepts but never
            // answers fails after that time.
            sock = TcpUtil.connect(address, port, 5000);
            sock.setSoTimeout(timeout);
        }
        catch (Exception ex) {
            TcpUtil.close(sock);
            throw new HsmException("连接加密机失败");
        }

        // 发送并接收报文
        try {
            // Both directions use TcpUtil's matching big-endian short length helpers. None of the
            // callers writes a total length into the body it hands in.
            TcpUtil.sendWithBigEndianShortIntLength(sock, body);
            return TcpUtil.recvByBigEndianShortIntLength(sock);
        }
        catch (Exception ex) {
            throw new HsmException("接收加密机响应报文失败", ex);
        }
        finally {
            TcpUtil.close(sock);
        }
    }

    // --------------------------------------------------------------------------------------------------------

    /**
     * 密钥加密（使用控制密钥ZMK）<br>
     * 
     * @param zmk ZMK密钥
     * @param oldKey 被加密的密钥
     * @param oldKeyType 被加密的密钥类型
     * @return 被加密后的密钥密文
     */
    @Override
    public String convertKeyToLMK(String zmk, String oldKey, String oldKeyType) {
        try {
            Buffer rbstream = BufferUtils.buffer(100);

            // Request layout after the command code: source length flag, target length (always
            // double), FFFF, key type byte, the ZMK as its first 32 hex chars, the source key, the
            // check value length and the check value.
            rbstream.writeHexDump("D102");

            // 源密钥长度标识
            int oldLenFlg = KEY_BCD_LEN;
            // oldKey is read as a key cipher followed by its 16-char check value. A 48-char value
            // gives flag 16, with the key in chars 0..31 and the check value in chars 32..47.
            // Anything of 32 chars or fewer gives flag 8, with the key in chars 0..15 and the
            // check value in chars 16..31.
            if (StringUtils.length(oldKey) <= KEY_ASC_LEN) {
                oldLenFlg = KEY_BCD_LEN / 2;
            }

            rbstream.writeByte(oldLenFlg);
            rbstream.writeByte(KEY_BCD_LEN); // 目标密钥双长度
            rbstream.writeHexDump("FFFF");
            // oldKeyType is hex text, so "11" sends the byte 17. A non-hex value throws
            // NumberFormatException, which the last catch wraps in the generic HsmException.
            rbstream.writeByte(Integer.parseInt(oldKeyType, 16));
            rbstream.writeHexDump(StringUtils.left(zmk, KEY_ASC_LEN));
            rbstream.writeHexDump(StringUtils.left(oldKey, oldLenFlg * 2));
            rbstream.writeByte(CV_BCD_LEN);
            rbstream.writeHexDump(StringUtils.mid(oldKey, oldLenFlg * 2,
                    CV_ASC_LEN));

            byte[] in = rbstream.data();

            byte[] out = sendAndRecv(in);

            // The reply's first byte is a status character, and only 'A' counts as success. Any
            // other value is followed by one error-code byte, read as two hex characters and
            // turned into a message.
            Buffer stream = BufferUtils.wrappedBuffer(out);

            char c = (char) stream.readUnsignedByte();
            if (c != RET_OK) {
                // 读取错误码
                String code = stream.readHexDump(1);
                // On success the reply holds a key length byte, then that many key bytes plus the
                // 8-byte check value, all returned as one hex string. A length of 16 gives 24
                // bytes, or 48 hex chars, in the same key-then-check-value layout that oldKey
                // uses.
                throw new HsmException(getErrorMsg(code));
            }

            // 读取密钥密文
            return stream.readHexDump(stream.readUnsignedByte() + CV_BCD_LEN);

        }
        catch (HsmException ex) {
            // HsmException must be unchecked, since it leaves the method without a throws clause.
            // It is rethrown as is so the device's error text is not wrapped again; every other
            // failure becomes the generic message below.
            throw ex;
        }
        catch (Exception ex) {
            throw new HsmException("密钥转加密失败", ex);
        }

    }

    @Override
    public String convertKeyToLMK(String oldKey, String oldKeyType) {
        // Delegates with the configured zmk field as the ZMK.
        return convertKeyToLMK(zmk, oldKey, oldKeyType);
    }

    /**
     * 密钥转加密（转为控制密钥ZMK加密）<br>
     * 
     * @param zmk ZMK密钥
     * @param oldKey 被转加密的密钥
     * @param oldKeyType 被转加密的密钥类型
     * @return 转加密后的密钥密文
     */
    @Override
    public String convertKeyToZMK(String zmk, String oldKey, String oldKeyType) {
        try {
            Buffer wbstream = BufferUtils.buffer(100);

            // Same request and reply layout as convertKeyToLMK, under command D104. oldKey follows
            // the same 32-character split rule, and the result is the key cipher plus its check
            // value under the ZMK.
            wbstream.writeHexDump("D104");

            int oldLenFlg = KEY_BCD_LEN;
            if (StringUtils.length(oldKey) <= KEY_ASC_LEN) {
                oldLenFlg = KEY_BCD_LEN / 2;
            }

            wbstream.writeByte(oldLenFlg);
            wbstream.writeByte(KEY_BCD_LEN);
            wbstream.writeHexDump("FFFF");
            wbstream.writeByte(Integer.parseInt(oldKeyType, 16));
            wbstream.writeHexDump(StringUtils.left(zmk, KEY_ASC_LEN));
            wbstream.writeHexDump(StringUtils.left(oldKey, oldLenFlg * 2));
            wbstream.writeByte(CV_BCD_LEN);
            wbstream.writeHexDump(StringUtils.mid(oldKey, oldLenFlg * 2,
                    CV_ASC_LEN));

            byte[] in = wbstream.data();
            byte[] out = sendAndRecv(in);

            // 1 Byte : Error Code
            // 1 Byte : Check Value Length
            // -- : Key Check Value
            Buffer rbstream = BufferUtils.wrappedBuffer(out);

            char c = (char) rbstream.readUnsignedByte();
            if (c != RET_OK) {
                String code = rbstream.readHexDump(1);

                throw new HsmException(getErrorMsg(code));
            }

            return rbstream.readHexDump(rbstream.readUnsignedByte()
                    + CV_BCD_LEN);
        }
        catch (HsmException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new HsmException("密钥转加密失败", ex);
        }
    }

    @Override
    public String convertKeyToZMK(String oldKey, String oldKeyType) {
        // Delegates with the configured zmk field as the ZMK.
        return convertKeyToZMK(zmk, oldKey, oldKeyType);
    }

    /**
     * 创建主密钥（用ZMK加密，不保存密钥）
     * 
     * @return 生成密钥的密文
     */
    @Override
    public KeyInfo createZMK(String zmk) {
        // An empty zmk falls back to the configured field by calling this method once with it. The
        // recursion stops there because that value is non-empty. With both empty, an
        // IllegalArgumentException is thrown before any device call.
        if (StringUtils.isEmpty(zmk)) {
            if (StringUtils.isEmpty(this.zmk)) {
                throw new IllegalArgumentException("NO ZMK!!!");
            }
            return createZMK(this.zmk); 
        }
        try {
            Buffer rbstream = BufferUtils.buffer(50);

            // Generate request: command, key length 16 for a double-length key, then the key type.
            // No ZMK is sent in this first step.
            rbstream.writeHexDump("D106");
            rbstream.writeByte(KEY_BCD_LEN);
            rbstream.writeByte(KEY_TYPE_MK);
            byte[] in = rbstream.data();

            byte[] out = sendAndRecv(in);

            // 1 Byte : Error Code
            // 1 Byte : Check Value Length
            // -- : Key Check Value
            Buffer stream = BufferUtils.wrappedBuffer(out);

            char c = (char) stream.readUnsignedByte();
            if (c != RET_OK) {
                String code = stream.readHexDump(1);

                throw new HsmException(getErrorMsg(code));
            }

            // 创建密钥完毕
            String keyByLMK =
                    stream.readHexDump(stream.readUnsignedByte() + CV_BCD_LEN);

            // 将密钥用ZMK转加密

            String keyByZMK =
                    convertKeyToZMK(zmk, keyByLMK,
                            HexDump.toHexString((byte) KEY_TYPE_MK));

            // keyByLMK still carries its check value, e.g. 48 hex chars for a 16-byte key, which
            // makes convertKeyToZMK pick the double-length split. The type went over as hex text
            // so that its parseInt(…,16) reads back 1.
            KeyInfo keyInfo = new KeyInfo();
            keyInfo.setCipherByLMK(keyByLMK);
            keyInfo.setCipherByZMK(keyByZMK);

            return keyInfo;
        }
        catch (HsmException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new HsmException("生成主密钥失败", ex);
        }
    }

    /**
     * 创建MAC密钥（用ZMK加密，不保存密钥）。
     * 
     * @return 生成密钥的密钥块。
     */
    @Override
    public KeyInfo createZAK(String zmk) {
        // Same two-step flow as createZMK, with KEY_TYPE_MAK: generate a double-length key under
        // the LMK, then convert it under the ZMK with type text "12".
        if (StringUtils.isEmpty(zmk)) {
            if (StringUtils.isEmpty(this.zmk)) {
                throw new IllegalArgumentException("NO ZMK!!!");
            }
            return createZAK(this.zmk); 
        }
        try {
            Buffer rbstream = BufferUtils.buffer(50);

            rbstream.writeHexDump("D106");
            rbstream.writeByte(KEY_BCD_LEN);
            rbstream.writeByte(KEY_TYPE_MAK);
            byte[] in = rbstream.data();

            byte[] out = sendAndRecv(in);

            // 1 Byte : Error Code
            // 1 Byte : Check Value Length
            // -- : Key Check Value
            Buffer stream = BufferUtils.wrappedBuffer(out);

            char c = (char) stream.readUnsignedByte();
            if (c != RET_OK) {
                String code = stream.readHexDump(1);

                throw new HsmException(getErrorMsg(code));
            }

            // 创建密钥完毕

            String keyByLMK =
                    stream.readHexDump(stream.readUnsignedByte() + CV_BCD_LEN);
            // 将密钥用ZMK转加密

            String keyByZMK =
                    convertKeyToZMK(zmk, keyByLMK,
                            HexDump.toHexString((byte) KEY_TYPE_MAK));

            KeyInfo keyInfo = new KeyInfo();
            keyInfo.setCipherByLMK(keyByLMK);
            keyInfo.setCipherByZMK(keyByZMK);

            return keyInfo;
        }
        catch (HsmException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new HsmException("生成MAK失败", ex);
        }
    }

    /**
     * 创建数据加密密钥（用ZMK加密，不保存密钥）
     * 
     * @return 生成密钥的密钥块。
     */
    @Override
    public KeyInfo createZEK(String zmk) {
        // Same two-step flow as createZMK, with KEY_TYPE_DEK, so the conversion gets type text
        // "13".
        if (StringUtils.isEmpty(zmk)) {
            if (StringUtils.isEmpty(this.zmk)) {
                throw new IllegalArgumentException("NO ZMK!!!");
            }
            return createZEK(this.zmk); 
        }
        try {
            Buffer rbstream = BufferUtils.buffer(50);

            rbstream.writeHexDump("D106");
            rbstream.writeByte(KEY_BCD_LEN);
            rbstream.writeByte(KEY_TYPE_DEK);
            byte[] in = rbstream.data();

            byte[] out = sendAndRecv(in);

            // 1 Byte : Error Code
            // 1 Byte : Check Value Length
            // -- : Key Check Value
            Buffer stream = BufferUtils.wrappedBuffer(out);

            char c = (char) stream.readUnsignedByte();
            if (c != RET_OK) {
                String code = stream.readHexDump(1);

                throw new HsmException(getErrorMsg(code));
            }

            // 创建密钥完毕

            String keyByLMK =
                    stream.readHexDump(stream.readUnsignedByte() + CV_BCD_LEN);
            // 将密钥用ZMK转加密

            String keyByZMK =
                    convertKeyToZMK(zmk, keyByLMK,
                            HexDump.toHexString((byte) KEY_TYPE_DEK));

            KeyInfo keyInfo = new KeyInfo();
            keyInfo.setCipherByLMK(keyByLMK);
            keyInfo.setCipherByZMK(keyByZMK);

            return keyInfo;
        }
        catch (HsmException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new HsmException("生成DEK失败", ex);
        }

    }

    /**
     * 创建个人密码密钥（使用zmk加密，不保存密钥）
     * 
     * @return 生成密钥的密钥块。
     */
    @Override
    public KeyInfo createZPK(String zmk) {
        // Same two-step flow as createZMK, with KEY_TYPE_PIK, so the conversion gets type text
        // "11".
        if (StringUtils.isEmpty(zmk)) {
            if (StringUtils.isEmpty(this.zmk)) {
                throw new IllegalArgumentException("NO ZMK!!!");
            }
            return createZPK(this.zmk); 
        }
        try {
            Buffer rbstream = BufferUtils.buffer(50);

            rbstream.writeHexDump("D106");
            rbstream.writeByte(KEY_BCD_LEN);
            rbstream.writeByte(KEY_TYPE_PIK);
            byte[] in = rbstream.data();

            byte[] out = sendAndRecv(in);

            // 1 Byte : Error Code
            // 1 Byte : Check Value Length
            // -- : Key Check Value
            Buffer stream = BufferUtils.wrappedBuffer(out);

            char c = (char) stream.readUnsignedByte();
            if (c != RET_OK) {
                String code = stream.readHexDump(1);

                throw new HsmException(getErrorMsg(code));
            }

            // 创建密钥完毕

            String keyByLMK =
                    stream.readHexDump(stream.readUnsignedByte() + CV_BCD_LEN);
            // 将密钥用ZMK转加密

            String keyByZMK =
                    convertKeyToZMK(zmk, keyByLMK,
                            HexDump.toHexString((byte) KEY_TYPE_PIK));

            KeyInfo keyInfo = new KeyInfo();
            keyInfo.setCipherByLMK(keyByLMK);
            keyInfo.setCipherByZMK(keyByZMK);

            return keyInfo;
        }
        catch (HsmException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new HsmException("生成PIK失败", ex);
        }
    }

    /**
     * TAK密钥，密钥强度为单长度。<br>
     * 
     * @return 生成密钥的密钥块
     */
    @Override
    public KeyInfo createTAK(String zmk) {
        // zmk is used exactly as passed; unlike createZAK there is no fallback to the configured
        // field.
        try {
            Buffer rbstream = BufferUtils.buffer(50);

            rbstream.writeHexDump("D106");
            // Asks for a single-length key of 8 bytes, so the reply yields 16 key hex chars plus
            // 16 check-value chars. Those 32 chars fall under convertKeyToZMK's single-length
            // split.
            rbstream.writeByte(KEY_BCD_LEN / 2);
            rbstream.writeByte(KEY_TYPE_MAK);
            byte[] in = rbstream.data();

            byte[] out = sendAndRecv(in);

            // 1 Byte : Error Code
            // 1 Byte : Check Value Length
            // -- : Key Check Value
            Buffer stream = BufferUtils.wrappedBuffer(out);

            char c = (char) stream.readUnsignedByte();
            if (c != RET_OK) {
                String code = stream.readHexDump(1);

                throw new HsmException(getErrorMsg(code));
            }

            // 创建密钥完毕
            String keyByLMK =
                    stream.readHexDump(stream.readUnsignedByte() + CV_BCD_LEN);
            // 将密钥用ZMK转加密
            String keyByZMK =
                    convertKeyToZMK(zmk, keyByLMK,
                            HexDump.toHexString((byte) KEY_TYPE_MAK));

            // Both ciphers are rewritten into the 48-character layout of a double-length key: the
            // first 16 key hex chars, 16 zero chars, then the last 16 chars as the check value. A
            // 32-char LMK cipher K(16)+CV(16) becomes K, 16 zeros, CV.
            keyByLMK = StringUtils.left(keyByLMK, KEY_ASC_LEN / 2)
                    + "0000000000000000"
                    + StringUtils.right(keyByLMK, CV_ASC_LEN);
            keyByZMK = StringUtils.left(keyByZMK, KEY_ASC_LEN / 2)
                    + "0000000000000000"
                    + StringUtils.right(keyByZMK, CV_ASC_LEN);

            KeyInfo keyInfo = new KeyInfo();
            keyInfo.setCipherByLMK(keyByLMK);
            keyInfo.setCipherByZMK(keyByZMK);

            return keyInfo;
        }
        catch (HsmException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new HsmException("生成MAK失败", ex);
        }
    }
    
    /**
     * TDK密钥
     * 
     * @return 生成密钥的密钥块
     */
    @Override
    public KeyInfo createTDK(String zmk) {
        // A TDK is generated exactly as a ZEK, including the ZMK fallback.
        return createZEK(zmk);
    }
    
    /**
     * TMK密钥
     * 
     * @return 生成密钥的密钥块
     */
    @Override
    public KeyInfo createTMK() {
        // Passes the configured zmk; createZMK's fallback turns an empty value into an
        // IllegalArgumentException.
        return createTMK(this.zmk);
    }

    @Override
    public KeyInfo createTMK(String zmk) {
        // A TMK is generated exactly as a ZMK.
        return createZMK(zmk);
    }

    /**
     * TPK密钥
     * 
     * @return 生成密钥的密钥块
     */
    @Override
    public KeyInfo createTPK(String zmk) {
        // A TPK is generated exactly as a ZPK.
        return createZPK(zmk);
    }
    // --------------------------------------------------------------------------------------------------------

    /**
     * 产生Mac值。
     * 
     * @param message 报文数据字符串。
     * @param keyCipher 主密钥（被LMK加密）。
     * @return String mac值（为字符串）。
     */
    @Override
    public String genMac(String message, String keyCipher) {
        // Converts the text with StringUtil.ascStringToBCD and uses the byte[] overload, which
        // computes the ECB MAC.
        return genMac(StringUtil.ascStringToBCD(message), keyCipher);
    }
    
    /**
     * 使用ANSI X9.19算法产生MAC。
     * 
     * @param message 报文数据。
     * @param keyCipher 主密钥。
     * @return String mac值。
     */
    @Override
    public String genMac919(byte[] message, String keyCipher) {
        try {
            // 3 - ANSI 9.19 4 - ECB mode
            Buffer wbstream = BufferUtils.buffer(1024);

            // MAC request after the command: algorithm byte, key length, key, an all-zero initial
            // vector, a two-byte message length, then the message. Here the algorithm is 3 and the
            // key is double length, sent as 16 plus the first 32 hex chars of keyCipher.
            wbstream.writeHexDump("D132");
            wbstream.writeByte(3);
            wbstream.writeByte(KEY_BCD_LEN);
            wbstream.writeHexDump(StringUtils.left(keyCipher, KEY_ASC_LEN));

            // 8字节的ICV
            wbstream.writeBytes(new byte[8]);
            wbstream.writeShort(message.length);
            wbstream.writeBytes(message);

            byte[] in = wbstream.data();

            byte[] out = sendAndRecv(in);

            Buffer rbstream = BufferUtils.wrappedBuffer(out);
            char c = (char) rbstream.readUnsignedByte();
            if (c != RET_OK) {
                String code = rbstream.readHexDump(1);

                throw new HsmException(getErrorMsg(code));
            }

            // 读取MAC
            String macStr = rbstream.readHexDump(MAC_BCD_LEN);
            // The MAC is the 8 bytes after the status byte, returned as 16 hex characters.
            return macStr;

        }
        catch (HsmException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new HsmException("计算MAC失败", ex);
        }
    }

    /**
     * 使用（银联规范） ANSI X9.19算法产生报文的MAC
     * 
     * @param message 报文数据
     * @param keyCipher 传输密钥
     * @return String mac值
     */
    @Override
    public String genMac99(byte[] message, String keyCipher) {
        try {
            // 3 - ANSI 9.19 4 - ECB mode
            Buffer wbstream = BufferUtils.buffer(1024);

            wbstream.writeHexDump("D132");
            wbstream.writeByte(2); // ANSI 9.19 CBC
            // Single-length key: length 8 and only the first 16 hex chars of keyCipher are sent,
            // so a 32-char cipher is cut to its first half.
            wbstream.writeByte(KEY_BCD_LEN / 2);
            wbstream.writeHexDump(StringUtils
                    .left(keyCipher, KEY_ASC_LEN / 2));

            // 8字节的ICV
            wbstream.writeBytes(new byte[8]);
            wbstream.writeShort(message.length);
            wbstream.writeBytes(message);

            byte[] in = wbstream.data();

            byte[] out = sendAndRecv(in);

            Buffer rbstream = BufferUtils.wrappedBuffer(out);
            char c = (char) rbstream.readUnsignedByte();
            if (c != RET_OK) {
                String code = rbstream.readHexDump(1);

                throw new HsmException(getErrorMsg(code));
            }

            // 读取MAC
            return rbstream.readHexDump(MAC_BCD_LEN);

        }
        catch (HsmException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new HsmException("计算MAC失败", ex);
        }
    }

    /**
     * 产生ECB的mac值。
     * 
     * @param message 报文数据
     * @param keyCipher 主密钥
     * @return macValue Mac值。
     */
    @Override
    public String genMacEcb(byte[] message, String keyCipher) {
        try {
            // 3 - ANSI 9.19 4 - ECB mode
            Buffer wbstream = BufferUtils.buffer(1024);

            wbstream.writeHexDump("D132");
            wbstream.writeByte(4); // ANSI 9.19 ECB
            // Same single-length key handling as genMac99; only the algorithm byte differs.
            wbstream.writeByte(KEY_BCD_LEN / 2);
            wbstream.writeHexDump(StringUtils
                    .left(keyCipher, KEY_ASC_LEN / 2));

            // 8字节的ICV
            wbstream.writeBytes(new byte[8]);
            wbstream.writeShort(message.length);
            wbstream.writeBytes(message);

            byte[] in = wbstream.data();

            byte[] out = sendAndRecv(in);

            Buffer rbstream = BufferUtils.wrappedBuffer(out);
            char c = (char) rbstream.readUnsignedByte();
            if (c != RET_OK) {
                String code = rbstream.readHexDump(1);

                throw new HsmException(getErrorMsg(code));
            }

            // 读取MAC
            String macStr = rbstream.readHexDump(MAC_BCD_LEN);
            // The 16 hex characters read back are not returned as they are. Their character bytes
            // are hex-encoded and cut to 16 chars, i.e. the codes of the first 8 MAC characters.
            // In an ASCII-compatible default charset, a reply starting 1A2B gives a result
            // starting 31413242.
            String mac =
                    StringUtils.left(
                            HexDump.toHexString(macStr.getBytes()), MAC_BCD_LEN * 2);
            return mac;
        }
        catch (HsmException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new HsmException("计算MAC失败", ex);
        }
    }
    
    /**
     * MAC计算（ECB方式）<br>
     * 
     * @param message 报文数据
     * @param keyCipher 传输密钥
     * @return String mac值
     */
    @Override
    public String genMac(byte[] message, String keyCipher) {
        // Plain MAC calls go to the ECB variant, and so do both verifyMac overloads.
        return genMacEcb(message, keyCipher);
    }
    
    /**
     * MAC计算（方式1，拆分为8字节，分别异或，然后对结果字符串的两个密钥分量，通过单长度密钥加/解/加的方式进行处理）<br>
     * 
     * @param message 报文数据
     * @param keyCipher 传输密钥
     * @return String mac值
     */
    @Override
    public String genMacEncryptXor(byte[] message, String keyCipher) {
        try {
            // 3 - ANSI 9.19 4 - ECB mode
            Buffer wbstream = BufferUtils.buffer(1024);

            wbstream.writeHexDump("D132");
            // Algorithm byte 1 with a double-length key made of the first 32 hex chars. The reply
            // is read like genMac919's, with no re-encoding.
            wbstream.writeByte(1);
            wbstream.writeByte(KEY_BCD_LEN);
            wbstream.writeHexDump(StringUtils.left(keyCipher, KEY_ASC_LEN));

            // 8字节的ICV
            wbstream.writeBytes(new byte[8]);
            wbstream.writeShort(message.length);
            wbstream.writeBytes(message);

            byte[] in = wbstream.data();

            byte[] out = sendAndRecv(in);

            Buffer rbstream = BufferUtils.wrappedBuffer(out);
            char c = (char) rbstream.readUnsignedByte();
            if (c != RET_OK) {
                String code = rbstream.readHexDump(1);

                throw new HsmException(getErrorMsg(code));
            }

            // 读取MAC
            return rbstream.readHexDump(MAC_BCD_LEN);

        }
        catch (HsmException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new HsmException("计算MAC失败", ex);
        }

    }
    
    /**
     * 验证MAC。
     * 
     * @param cipherByLMK 传输密钥（被LMK加密）。
     * @param checkData 报文数据。
     * @param checkMac 报文MAC值(转换成ASCII).
     */
    @Override
    public boolean verifyMac(byte[] checkData, byte[] checkMac,
            String cipherByLMK) {
        // The MAC is recomputed on the ECB path and compared, ignoring case, with checkMac turned
        // into hex text. checkMac must therefore be the bytes whose hex form equals that 16-char
        // output, e.g. 8 bytes.
        String leftMac = genMac(checkData, cipherByLMK);
        return StringUtils.equalsIgnoreCase(leftMac, HexDump.toHexString(checkMac));
    }

    /**
     * 验证报文Mac。
     * 
     * @param cipherByLMK 传输密钥（被LMK加密）。
     * @param checkData 报文数据。
     * @param checkMac 报文MAC值(转换成ASCII形式字符串).
     */
    @Override
    public boolean verifyMac(String checkData, String checkMac,
            String cipherByLMK) {
        // checkMac is compared directly, ignoring case, with the 16-char output of the String
        // genMac, so it must already be in that hex form.
        String leftMac = genMac(checkData, cipherByLMK);
        return StringUtils.equalsIgnoreCase(leftMac, checkMac);
    }

    /**
     * 解密PIN Block。
     * 
     * @param keyCipher 密钥（被LMK加密传输）。
     * @param pinBlockCiperh pinBlock的密文(ASC)。
     * @param clearPan 主账户号。
     * @return PIN明文。
     */
    @Override
    public String decryptPin(String keyCipher, String pinBlockCiperh,
            String clearPan) {
        try {
            Buffer wbstream = BufferUtils.buffer(1024);

            // Request: command, double-length key (16 plus the first 32 hex chars), format byte,
            // the PIN block cipher as hex, then the PAN as plain text with no length or
            // terminator.
            wbstream.writeHexDump("D126");
            wbstream.writeByte(KEY_BCD_LEN);
            wbstream.writeHexDump(StringUtils.left(keyCipher, KEY_ASC_LEN));
            wbstream.writeByte(1); // Format Code
            wbstream.writeHexDump(pinBlockCiperh);
            wbstream.writeString(clearPan);
            byte[] in = wbstream.data();

            byte[] out = sendAndRecv(in);

            Buffer rbstream = BufferUtils.wrappedBuffer(out);
            char c = (char) rbstream.readUnsignedByte();
            if (c != RET_OK) {
                String code = rbstream.readHexDump(1);

                throw new HsmException(getErrorMsg(code));
            }

            // The reply carries the PIN length in one byte, followed by that many PIN characters;
            // length 6 returns a 6-character PIN.
            int pinLen = rbstream.readUnsignedByte();
            String pin = rbstream.readString(pinLen);
            return pin;
        }
        catch (HsmException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new HsmException("解密PIN失败", ex);
        }

    }

    /**
     * 加密PIN Block。
     * 
     * @param keyCipher 密钥（被LMK加密传输）。
     * @param pinValue PIN明文。
     * @param clearPan 主账户号。
     * @return PIN密文（ASC形式）。
     */
    @Override
    public String encryptPin(String keyCipher, String pinValue, String clearPan) {
        try {
            Buffer wbstream = BufferUtils.buffer(1024);

            wbstream.writeHexDump("D122");
            wbstream.writeByte(KEY_BCD_LEN);
            wbstream.writeHexDump(StringUtils.left(keyCipher, KEY_ASC_LEN));
            wbstream.writeByte(1); // Format Code

            // The PIN length goes into one byte taken from pinValue.length(), ahead of the PIN
            // text and the PAN. A null pinValue throws NullPointerException here, which the last
            // catch wraps.
            wbstream.writeByte(pinValue.length());
            wbstream.writeString(pinValue);
            wbstream.writeString(clearPan);

            byte[] in = wbstream.data();
            byte[] out = sendAndRecv(in);

            Buffer rbstream = BufferUtils.wrappedBuffer(out);
            char c = (char) rbstream.readUnsignedByte();
            if (c != RET_OK) {
                String code = rbstream.readHexDump(1);

                throw new HsmException(getErrorMsg(code));
            }

            String pinBlock = rbstream.readHexDump(PINBLOCK_BCD_LEN); // 读取PIN Block密文
            return pinBlock;
        }
        catch (HsmException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new HsmException("加密PIN失败", ex);
        }
    }

    /**
     * PIN Block转加密。
     * 
     * @param destKeyCipher 目标机构密钥（密文形式）。
     * @param sourceKeyCipher 源机构密钥（密文形式）。
     * @param pinBlock pinBlock密文（ASC形式）。
     * @param clearPan 主账户号（明文）。
     * @return result PIN Block密文。
     */
    @Override
    public String convertPin(String destKeyCipher, String sourceKeyCipher,
            String pinBlock, String clearPan) {
        try {
            Buffer wbstream = BufferUtils.buffer(1024);

            // The destination key comes before the source key, each sent as length 16 plus its
            // first 32 hex chars.
            wbstream.writeHexDump("D124");
            wbstream.writeByte(KEY_BCD_LEN);
            wbstream.writeHexDump(StringUtils
                    .left(destKeyCipher, KEY_ASC_LEN));
            wbstream.writeByte(KEY_BCD_LEN);
            wbstream.writeHexDump(StringUtils.left(sourceKeyCipher,
                    KEY_ASC_LEN));

            wbstream.writeByte(1);
            wbstream.writeByte(1); // Format Code
            wbstream.writeHexDump(pinBlock);
            // The PAN is sent twice, each copy closed by ';'. This call therefore builds the same
            // request as the five-argument overload given the same account number as source and
            // destination.
            wbstream.writeString(clearPan);
            wbstream.writeString(";");

            wbstream.writeString(clearPan);
            wbstream.writeString(";");

            byte[] in = wbstream.data();
            byte[] out = sendAndRecv(in);

            Buffer rbstream = BufferUtils.wrappedBuffer(out);
            char c = (char) rbstream.readUnsignedByte();
            if (c != RET_OK) {
                String code = rbstream.readHexDump(1);

                throw new HsmException(getErrorMsg(code));
            }
            String newPinBlock = rbstream.readHexDump(PINBLOCK_BCD_LEN); // 读取PIN Block密文
            return newPinBlock;

        }
        catch (HsmException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new HsmException("PIN转换失败", ex);
        }
    }

    /**
     * PIN Block转加密。
     * 
     * @param destKeyCipher 目标机构密钥（密文形式）。
     * @param sourceKeyCipher 源机构密钥（密文形式）。
     * @param pinBlock pinBlock密文（ASC形式）。
     * @param sourcePan 源主账户号（明文）。
     * @param destPan 目标主账户号（明文）。
     * @return result PIN Block密文。
     */
    @Override
    public String convertPin(String destKeyCipher, String sourceKeyCipher,
            String pinBlock, String sourcePan, String destPan) {
        try {
            Buffer wbstream = BufferUtils.buffer(1024);

            wbstream.writeHexDump("D124");
            wbstream.writeByte(KEY_BCD_LEN);
            wbstream.writeHexDump(StringUtils
                    .left(destKeyCipher, KEY_ASC_LEN));
            wbstream.writeByte(KEY_BCD_LEN);
            wbstream.writeHexDump(StringUtils.left(sourceKeyCipher,
                    KEY_ASC_LEN));

            wbstream.writeByte(1);
            wbstream.writeByte(1); // Format Code
            wbstream.writeHexDump(pinBlock);
            // Source PAN first, then destination PAN, each closed by ';'. The reply is read as the
            // new 8-byte PIN block.
            wbstream.writeString(sourcePan);
            wbstream.writeString(";");

            wbstream.writeString(destPan);
            wbstream.writeString(";");

            byte[] in = wbstream.data();
            byte[] out = sendAndRecv(in);

            Buffer rbstream = BufferUtils.wrappedBuffer(out);
            char c = (char) rbstream.readUnsignedByte();
            if (c != RET_OK) {
                String code = rbstream.readHexDump(1);

                throw new HsmException(getErrorMsg(code));
            }
            String newPinBlock = rbstream.readHexDump(PINBLOCK_BCD_LEN); // 读取PIN Block密文
            return newPinBlock;

        }
        catch (HsmException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new HsmException("PIN转换失败", ex);
        }
    }

    /**
     * 数据加密。
     * 
     * @param keyCipher 密钥。
     * @param data 被加密的数据。
     * @param padType 填充方式（十六进制字符串）。
     * @return byte[] 加密结果。
     */
    @Override
    public byte[] encryptData(String keyCipher, byte[] data, String padType) {
        try {
            Buffer wbstream = BufferUtils.buffer(1024);

            wbstream.writeHexDump("D112");
            // padType is hex text turned into one byte, so "01" sends 1. Unlike the MAC and PIN
            // requests, no key length byte comes before the key; only its first 32 hex chars are
            // sent.
            wbstream.writeByte(Integer.parseInt(padType, 16));
            wbstream.writeHexDump(StringUtils.left(keyCipher, KEY_ASC_LEN));
            wbstream.writeShort(data.length);
            wbstream.writeBytes(data);

            byte[] in = wbstream.data();
            byte[] out = sendAndRecv(in);

            Buffer rbstream = BufferUtils.wrappedBuffer(out);
            char c = (char) rbstream.readUnsignedByte();
            if (c != RET_OK) {
                String code = rbstream.readHexDump(1);
                throw new HsmException(getErrorMsg(code));
            }

            // After the status byte, the reply body is an unsigned two-byte length followed by
            // that many result bytes, which are returned as is.
            int len = rbstream.readUnsignedShort();
            return rbstream.readBytes(len);

        }
        catch (HsmException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new HsmException("加密PIN失败", ex);
        }
    }
    
    /**
     * 数据解密。
     * 
     * @param keyCipher 密钥。
     * @param data 待解密的数据。
     * @param padType 填充方式（十六进制字符串）。
     * @return byte[] 解密结果。
     */
    @Override
    public byte[] decryptData(String keyCipher, byte[] data, String padType) {
        try {
            Buffer wbstream = BufferUtils.buffer(1024);

            // Same layout as encryptData, under command D114. The reply is read the same way and
            // gives the decrypted bytes.
            wbstream.writeHexDump("D114");
            wbstream.writeByte(Integer.parseInt(padType, 16));
            wbstream.writeHexDump(StringUtils.left(keyCipher, KEY_ASC_LEN));
            wbstream.writeShort(data.length);
            wbstream.writeBytes(data);

            byte[] in = wbstream.data();
            byte[] out = sendAndRecv(in);

            Buffer rbstream = BufferUtils.wrappedBuffer(out);
            char c = (char) rbstream.readUnsignedByte();
            if (c != RET_OK) {
                String code = rbstream.readHexDump(1);
                throw new HsmException(getErrorMsg(code));
            }

            int len = rbstream.readUnsignedShort();
            return rbstream.readBytes(len);

        }
        catch (HsmException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new HsmException("加密PIN失败", ex);
        }
    }
}
