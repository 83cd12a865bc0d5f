// Stand-in for a hardware security module: a loopback TCP server speaking the 2-byte-length frames of the library's SJL06E, SJJ1214, SJJ1316 (EBCDIC), SJJ1310 and SJL05 (binary) clients, doing the key, PIN, MAC and data work in software under its own LMK.
package hsmstub;

import com.lornelix.commons.crypto.ANSIx919;
import com.lornelix.commons.crypto.ANSIx98;
import com.lornelix.commons.crypto.ANSIx99;
import com.lornelix.commons.crypto.DES;
import com.lornelix.commons.crypto.EcbMac;
import com.lornelix.commons.crypto.KeyReader;
import com.lornelix.commons.crypto.SM4;
import com.lornelix.commons.crypto.SM4Utils;
import com.lornelix.commons.crypto.TripleDES;
import com.lornelix.commons.util.ArrayUtil;
import com.lornelix.commons.util.EBCDICUtil;
import com.lornelix.commons.util.HexDump;
import com.lornelix.commons.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Text commands are header + 2-char command + fields and are answered with header + command+1 +
 * 2-char error code + fields; a frame whose first byte is not ASCII is EBCDIC text. Binary
 * commands start with 0xD1 and are answered with 'A' + fields or 'E' + an error byte. Keys travel
 * encrypted under the LMK (3DES, or SM4 for the SM4 commands). Error codes: 15 malformed input,
 * 01 check value mismatch, 02 bad signature, 12 unknown key pair, 68 unknown command.
 */
public class HsmStandIn {

    /** The local master key the stand-in encrypts its keys under (a test key, hex). */
    public static final String TEST_LMK = "0123456789ABCDEFFEDCBA9876543210";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final int port;
    private final String header;
    private final byte[] lmk = HexDump.toByteArray(TEST_LMK);
    private ServerSocket server;

    /** @param header the text header the clients send and get back ("" for none) */
    public HsmStandIn(int port, String header) {
        this.port = port;
        this.header = header == null ? "" : header;
    }

    /** Arguments: port [header]; serves until the process is stopped. */
    public static void main(String[] args) throws Exception {
        HsmStandIn hsm = new HsmStandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "");
        hsm.start();
        System.out.println("HSM stand-in on 127.0.0.1:" + hsm.port() + ", header \"" + hsm.header + "\"");
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "hsm-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] req = new byte[in.readUnsignedShort()];
                in.readFully(req);
                byte[] rsp = answer(req);
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                out.writeShort(rsp.length);
                out.write(rsp);
                out.flush();
            } catch (IOException e) {
                // the client went away or the server is stopped
            }
        }
    }

    byte[] answer(byte[] req) {
        if (req.length > 1 && (req[0] & 0xff) == 0xD1 && (req[1] & 0xff) < 0x80) {
            return binary(req);
        }
        boolean ebcdic = req.length > 0 && (req[0] & 0xff) >= 0x80;
        String s = new String(ebcdic ? EBCDICUtil.EBCDICToASCII(req) : req, StandardCharsets.ISO_8859_1);
        byte[] rsp = text(s).getBytes(StandardCharsets.ISO_8859_1);
        return ebcdic ? EBCDICUtil.ASCIIToEBCDIC(rsp) : rsp;
    }

    private static class Failure extends RuntimeException {
        final String code;

        Failure(String code) {
            this.code = code;
        }
    }

    // ---------------------------------------------------------------- text commands

    private String text(String s) {
        int h = header.length();
        if (s.length() < h + 2 || !s.startsWith(header)) {
            return header + "ZZ15";
        }
        String cmd = s.substring(h, h + 2);
        String d = s.substring(h + 2);
        String prefix = header + cmd.charAt(0) + (char) (cmd.charAt(1) + 1);
        try {
            return prefix + "00" + command(cmd, d);
        } catch (Failure f) {
            return prefix + f.code;
        } catch (Exception e) {
            return prefix + "15";
        }
    }

    private String command(String cmd, String d) throws Exception {
        switch (cmd) {
            case "A0": { // 1 + type(3) + X|Z + X zmk(32) + X|Z [...]: a new key under LMK and ZMK + check value
                if (d.charAt(4) == 'R') { // 1 + type(3) + R R zmk(32) R: an SM4 key, R + under LMK, R + under ZMK, check value
                    byte[] zmk = SM4.decode(bytes(d.substring(6, 38)), lmk);
                    byte[] key = random(16);
                    return "R" + hex(SM4.encode(key, lmk)) + "R" + hex(SM4.encode(key, zmk)) + sm4Kcv(key);
                }
                boolean dbl = d.charAt(4) == 'X';
                byte[] zmk = underLmk(d.substring(6, 38));
                byte[] key = random(dbl ? 16 : 8);
                String kcv = hex(enc(new byte[8], key));
                String byLmk = hex(enc(key, lmk));
                String byZmk = hex(enc(key, zmk));
                return dbl ? "X" + byLmk + "X" + byZmk + kcv : byLmk + byZmk + kcv;
            }
            case "A6": { // type(3) + X zmk(32) + X key(32) X | key(16) Z: the key from under the ZMK to under the LMK + check value
                byte[] key = dec(bytes(d.substring(d.charAt(36) == 'X' ? 37 : 36, d.length() - 1)), underLmk(d.substring(4, 36)));
                return (d.endsWith("X") ? "X" : "") + hex(enc(key, lmk)) + hex(enc(new byte[8], key));
            }
            case "WL": { // index + S key(32) + kek(32): the SM4 key from under the kek to under the LMK + check value
                int s = d.indexOf('S');
                byte[] key = SM4.decode(bytes(d.substring(s + 1, s + 33)), SM4.decode(bytes(d.substring(s + 33, s + 65)), lmk));
                return hex(SM4.encode(key, lmk)) + sm4Kcv(key);
            }
            case "ST": // T + index + S kek(32) + S|X key(32), both under the LMK: S + the key under the kek + check value
            case "SV": { // T + index + S kek(32) + S key under the kek(32): S + the key as an SM4 key under the LMK + check value
                String k = d.substring(d.length() - 33);
                byte[] kek = SM4.decode(bytes(d.substring(d.length() - 65, d.length() - 33)), lmk);
                if (cmd.equals("SV")) {
                    byte[] key = SM4.decode(bytes(k.substring(1)), kek);
                    return "S" + hex(SM4.encode(key, lmk)) + sm4Kcv(key);
                }
                byte[] key = k.charAt(0) == 'S' ? SM4.decode(bytes(k.substring(1)), lmk) : underLmk(k.substring(1));
                return "S" + hex(SM4.encode(key, kek)) + (k.charAt(0) == 'S' ? sm4Kcv(key) : hex(enc(new byte[8], key)));
            }
            case "W8": { // algs 1 DES|2 SM4 (src, dst) + [type 1|2] zpk + [type 1|2] zpk + 01 01 + block + PAN(12) + PAN(12): block under dst
                byte[][] zpk = new byte[2][];
                int p = 2;
                for (int i = 0; i < 2; i++) {
                    boolean sm4 = d.charAt(i) == '2';
                    int len = sm4 ? 32 : d.charAt(p++) == '1' ? 16 : 32;
                    zpk[i] = sm4 ? SM4.decode(bytes(d.substring(p, p + len)), lmk) : underLmk(d.substring(p, p + len));
                    p += len;
                }
                String pan = d.substring(d.length() - 24, d.length() - 12) + "0", newPan = d.substring(d.length() - 12) + "0";
                String block = d.substring(p + 4, d.length() - 24);
                String pin = d.charAt(0) == '2' ? SM4Utils.decodePin(bytes(block), pan, zpk[0]) : pin(block, pan.substring(0, 12), zpk[0]);
                return hex(d.charAt(1) == '2' ? SM4Utils.encodePin(pin, newPan, zpk[1]) : ANSIx98.encode(pin, newPan, zpk[1]));
            }
            case "GI": { // [P|Q] 01 00 0400 + len(4) + public key modulus ; 99 + len(4) + key block under that public key: hash(16) X key(32) + check value
                int p = d.charAt(0) == 'P' || d.charAt(0) == 'Q' ? 9 : 8;
                byte[] m = rawField(d, p);
                BigInteger modulus = new BigInteger(1, m);
                byte[] block = rawField(d, p + 7 + m.length);
                PrivateKey pvk = pairs.values().stream().filter(k -> ((RSAKey) k).getModulus().equals(modulus)).findFirst()
                        .orElseThrow(() -> new Failure("12")); // not a pair of this device
                return StringUtil.md5sum(block).substring(0, 16) + lmkKey('X', rsa(Cipher.DECRYPT_MODE, pvk, block));
            }
            case "34": { // bits + 99: a new RSA key pair: len(4) + private key + public key (DER RSAPublicKey)
                KeyPair pair = rsaPair(Integer.parseInt(d.substring(0, d.length() - 2)));
                return field(bytes(lmkPrivate(pair.getPrivate()))) + new String(pkcs1Public(pair), StandardCharsets.ISO_8859_1);
            }
            case "37": { // 1 99 + len(4) + private key + len(4) + DigestInfo: len(4) + PKCS#1 v1.5 signature
                byte[] pvk = rawField(d, 3);
                return field(rsa(Cipher.ENCRYPT_MODE, rsaPrivate(hex(pvk)), rawField(d, 7 + pvk.length)));
            }
            case "BU": { // type(2) + 0 key(16) | 1 X key(32): check value
                String key = d.charAt(2) == '0' ? d.substring(3, 19) : d.substring(4, 36);
                return hex(enc(new byte[8], underLmk(key)));
            }
            case "MS": // mode(4) + [X] key + len(4 hex) + hex data: X9.19 (double key) or X9.9 (single key)
            case "MU": { // the same with a double key and X9.9
                int pos = d.charAt(4) == 'X' ? 5 : 4;
                int keyLen = d.charAt(2) == '1' ? 32 : 16;
                byte[] key = underLmk(d.substring(pos, pos + keyLen));
                pos += keyLen;
                int len = Integer.parseInt(d.substring(pos, pos + 4), 16);
                String data = d.substring(pos + 4);
                if (data.length() != len * 2 && data.length() != len) { // SJJ1316 counts hex chars
                    throw new Failure("15");
                }
                byte[] bytes = bytes(data);
                byte[] mac = keyLen == 32 && cmd.equals("MS") ? ANSIx919.mac(key, bytes) : ANSIx99.mac(key, bytes);
                return hex(mac);
            }
            case "BA": { // PIN padded with F + PAN(12): PIN under LMK
                String pan = d.substring(d.length() - 12);
                return lmkPin(d.substring(0, d.length() - 12).replace("F", ""), pan);
            }
            case "JG": { // X zpk(32) + 01 + PAN(12) + PIN under LMK: PIN block
                String pan = d.substring(35, 47);
                return hex(ANSIx98.encode(clearPin(d.substring(47), pan), pan + "0", underLmk(d.substring(1, 33))));
            }
            case "JE": { // X zpk(32) + block(16) + 01 + PAN(12): PIN under LMK
                String pan = d.substring(51, 63);
                return lmkPin(pin(d.substring(33, 49), pan, underLmk(d.substring(1, 33))), pan);
            }
            case "NG": { // PAN(12) + PIN under LMK: clear PIN padded with F
                return (clearPin(d.substring(12), d.substring(0, 12)) + "FFFFFFFFFFFF").substring(0, 12);
            }
            case "CC": { // X zpk1(32) X zpk2(32) 12 block(16) 01 01|10 PAN(12) [new PAN]: PIN length + new block + 01
                String pan = d.substring(88, 100);
                String newPan = d.substring(86, 88).equals("10") ? d.substring(100, d.length() - 1) : pan;
                String pin = pin(d.substring(68, 84), pan, underLmk(d.substring(1, 33)));
                byte[] block = ANSIx98.encode(pin, newPan.substring(newPan.length() - 12) + "0", underLmk(d.substring(34, 66)));
                return String.format("%02d", pin.length()) + hex(block) + "01";
            }
            case "TI": { // 2 X src(32) 2 X dst(32) 12 block(16) 01 PAN(12) 01 PAN(12): new block
                String pin = pin(d.substring(70, 86), d.substring(88, 100), underLmk(d.substring(2, 34)));
                return hex(ANSIx98.encode(pin, d.substring(102, 114) + "0", underLmk(d.substring(36, 68))));
            }
            case "E0": { // 0 + 0 enc|1 dec + 1 0 + X key(32)|key(16) + 1 1 0 0000 0 + len(3 hex) + hex data
                int pos = d.charAt(4) == 'X' ? 37 : 20;
                byte[] key = underLmk(d.charAt(4) == 'X' ? d.substring(5, 37) : d.substring(4, 20));
                int len = Integer.parseInt(d.substring(pos + 8, pos + 11), 16);
                byte[] data = bytes(d.substring(pos + 11));
                if (data.length != len) {
                    throw new Failure("15");
                }
                byte[] out = d.charAt(1) == '0' ? enc(data, key) : dec(data, key);
                return "0" + String.format("%03X", out.length) + hex(out);
            }
            case "WI": { // 1 + type(3) + S + kek(32): a new SM4 key under LMK and the kek + check value (0 + type(3): under LMK)
                byte[] key = random(16);
                if (d.charAt(0) == '0') {
                    return "S" + hex(SM4.encode(key, lmk)) + sm4Kcv(key);
                }
                byte[] kek = SM4.decode(bytes(d.substring(5, 37)), lmk);
                return "S" + hex(SM4.encode(key, lmk)) + "S" + hex(SM4.encode(key, kek)) + sm4Kcv(key);
            }
            case "W9": { // 1 + key(32) + 1 (X9.9) + 1 (no pad) + len(4 decimal) + hex data: SM4 CBC MAC
                byte[] key = SM4.decode(bytes(d.substring(1, 33)), lmk);
                int len = Integer.parseInt(d.substring(35, 39));
                byte[] data = bytes(d.substring(39));
                if (data.length != len) {
                    throw new Failure("15");
                }
                byte[] mac = new byte[16];
                byte[] padded = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
                for (int i = 0; i < padded.length; i += 16) {
                    for (int j = 0; j < 16; j++) {
                        mac[j] ^= padded[i + j];
                    }
                    mac = SM4.encode(mac, key);
                }
                return hex(mac);
            }
            case "WW": { // S 0 PIN F ; PAN(12): S + SM4 PIN under LMK | S 1 PIN under LMK ; PAN: S + PIN F...
                int semi = d.indexOf(';');
                if (d.charAt(1) == '0') {
                    byte[] pin = (d.substring(2, semi) + "FFFFFFFFFFFFFFFF").substring(0, 16).getBytes(StandardCharsets.US_ASCII);
                    return "S" + hex(SM4.encode(pin, lmk));
                }
                return "S" + new String(SM4.decode(bytes(d.substring(2, semi)), lmk), StandardCharsets.US_ASCII);
            }
            case "WX": { // S 0|1 S zpk(32) + PIN under LMK|block ; 01 PAN(12): S + block|PIN under LMK
                byte[] zpk = SM4.decode(bytes(d.substring(3, 35)), lmk);
                int semi = d.indexOf(';');
                String pan = d.substring(semi + 3, semi + 15) + "0";
                if (d.charAt(1) == '0') {
                    String pin = new String(SM4.decode(bytes(d.substring(35, semi)), lmk), StandardCharsets.US_ASCII);
                    return "S" + hex(SM4Utils.encodePin(pin.substring(0, pin.indexOf('F')), pan, zpk));
                }
                String pin = SM4Utils.decodePin(bytes(d.substring(35, semi)), pan, zpk);
                byte[] padded = (pin + "FFFFFFFFFFFFFFFF").substring(0, 16).getBytes(StandardCharsets.US_ASCII);
                return "S" + hex(SM4.encode(padded, lmk));
            }
            case "A8": { // type + X zmk(32) + X key(32) X | key(16) Z: [X] the key under the ZMK + check value
                int p = d.indexOf('X') + 1;
                byte[] zmk = underLmk(d.substring(p, p + 32));
                boolean dbl = d.charAt(p + 32) == 'X';
                byte[] key = underLmk(dbl ? d.substring(p + 33, p + 65) : d.substring(p + 32, p + 48));
                return (dbl ? "X" : "") + hex(enc(key, zmk)) + hex(enc(new byte[8], key));
            }
            case "GN": { // 1 + bits(4) + index(27) + dates(16): hex of exponent(3) + 00 + modulus + private key under LMK
                int bits = Integer.parseInt(d.substring(1, 5));
                KeyPair pair = rsaPair(bits);
                RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
                byte[] m = pub.getModulus().toByteArray();
                return hex(pub.getPublicExponent().toByteArray()) + "00" + hex(Arrays.copyOfRange(m, m.length - bits / 8, m.length))
                        + lmkPrivate(pair.getPrivate());
            }
            case "EI": { // 2 + bits + 01: public key (PKCS#1 DER) + len(4) + private key under LMK (bytes)
                KeyPair pair = rsaPair(Integer.parseInt(d.substring(1, d.length() - 2)));
                return new String(pkcs1Public(pair), StandardCharsets.ISO_8859_1) + field(bytes(lmkPrivate(pair.getPrivate())));
            }
            case "GR": { // 1 000 + len(4) + hex RSA cipher + index(27) + len(4) + private key under LMK + ;X0: X + key under LMK + check value
                String cipher = field(d, 4);
                return lmkKey('X', rsa(Cipher.DECRYPT_MODE, rsaPrivate(field(d, 8 + cipher.length() + 27)), bytes(cipher)));
            }
            case "TW": { // 01 000 X|R 0(16) + len(4 hex) + RSA cipher + 99 + len(4) + public key (X.509): X|R + key under LMK + check value
                int n = Integer.parseInt(d.substring(22, 26), 16);
                PrivateKey key = pairs.get(hex(rawField(d, 28 + n)));
                if (key == null) { // not a pair of this device
                    throw new Failure("12");
                }
                return lmkKey(d.charAt(5), rsa(Cipher.DECRYPT_MODE, key, d.substring(26, 26 + n).getBytes(StandardCharsets.ISO_8859_1)));
            }
            case "GV": { // hash (0 SHA-1, 1 SHA-256, 2 MD5) + 1 + len(4) + hex data + index(27) + len(4) + private key under LMK: len(4) + hex signature
                String data = field(d, 2);
                Signature sig = signature(d.charAt(0));
                sig.initSign(rsaPrivate(field(d, 6 + data.length() + 27)));
                sig.update(bytes(data));
                String s = hex(sig.sign());
                return String.format("%04d", s.length()) + s;
            }
            case "GW": { // hash + 1 + len(4) + hex signature + len(4) + hex data + index(27) + len(4) + public key (X.509 hex): 00, or 02 for a bad signature
                String s = field(d, 2);
                String data = field(d, 6 + s.length());
                Signature sig = signature(d.charAt(0));
                sig.initVerify(KeyReader.toRSAPublicKey(bytes(field(d, 10 + s.length() + data.length() + 27))));
                sig.update(bytes(data));
                if (!sig.verify(bytes(s))) {
                    throw new Failure("02");
                }
                return "";
            }
            default:
                throw new Failure("68");
        }
    }

    // A PIN under the LMK: PIN + its length digit, each digit shifted by a digit of the LMK-encrypted PAN
    private String lmkPin(String pin, String pan) {
        if (!pin.matches("\\d{4,12}")) {
            throw new Failure("15");
        }
        String plain = pin + pin.length() % 10;
        byte[] ks = enc(bytes("0000" + pan), lmk);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < plain.length(); i++) {
            sb.append((plain.charAt(i) - '0' + (ks[i % 8] & 0x0f)) % 10);
        }
        return sb.toString();
    }

    private static String sm4Kcv(byte[] key) {
        return hex(SM4.encode(new byte[16], key)).substring(0, 16);
    }

    // a field of 4 decimal digits of length and as many raw bytes: read at p, or made
    private static byte[] rawField(String d, int p) {
        return field(d, p).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String field(byte[] b) {
        return String.format("%04d", b.length) + new String(b, StandardCharsets.ISO_8859_1);
    }

    private String clearPin(String lmkPin, String pan) {
        byte[] ks = enc(bytes("0000" + pan), lmk);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lmkPin.length(); i++) {
            sb.append((lmkPin.charAt(i) - '0' + 10 - (ks[i % 8] & 0x0f) % 10) % 10);
        }
        String pin = sb.substring(0, sb.length() - 1);
        if (sb.charAt(sb.length() - 1) - '0' != pin.length() % 10) {
            throw new Failure("15");
        }
        return pin;
    }

    // the PIN of an ANSI X9.8 block; a block that doesn't decode to digits is malformed
    private static String pin(String block, String pan12, byte[] zpk) {
        String pin = ANSIx98.decode(bytes(block), pan12 + "0", zpk);
        if (!pin.matches("\\d{4,12}")) {
            throw new Failure("01");
        }
        return pin;
    }

    // ---------------------------------------------------------------- binary commands (SJL05)

    private byte[] binary(byte[] req) {
        ByteBuffer in = ByteBuffer.wrap(req, 2, req.length - 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('A');
        try {
            switch (req[1]) {
                case 0x06: { // key length + type: a new key under LMK + check value
                    byte[] key = random(in.get());
                    out.write(key.length);
                    out.writeBytes(enc(key, lmk));
                    out.writeBytes(enc(new byte[8], key));
                    break;
                }
                case 0x02: // key length + 0x10 + FFFF + type + zmk(16) + key + 0x08 + check value:
                case 0x04: { // the key from under the ZMK to under the LMK (02) or back (04)
                    int len = in.get();
                    in.get();
                    in.getShort();
                    in.get();
                    byte[] zmk = dec(take(in, 16), lmk);
                    byte[] key = dec(take(in, len), req[1] == 0x02 ? zmk : lmk);
                    in.get();
                    byte[] kcv = take(in, 8);
                    if (!Arrays.equals(kcv, enc(new byte[8], key))) {
                        throw new Failure("01");
                    }
                    out.write(len);
                    out.writeBytes(enc(key, req[1] == 0x02 ? lmk : zmk));
                    out.writeBytes(kcv);
                    break;
                }
                case 0x32: { // mode + key length + key + ICV(8) + length(2) + data: MAC(8)
                    int mode = in.get();
                    byte[] key = dec(take(in, in.get()), lmk);
                    take(in, 8);
                    byte[] data = take(in, in.getShort());
                    byte[] mac = mode == 1 ? enc(ArrayUtil.xorPer8Bytes(data), key)
                            : mode == 2 ? ANSIx99.mac(key, data)
                            : mode == 3 ? ANSIx919.mac(key, data)
                            : ecbMac(data, key);
                    out.writeBytes(Arrays.copyOf(mac, 8));
                    break;
                }
                case 0x22: { // 0x10 + key(16) + 01 + PIN length + PIN + PAN: PIN block
                    byte[] key = dec(take(in, in.get()), lmk);
                    in.get();
                    String pin = new String(take(in, in.get()), StandardCharsets.US_ASCII);
                    if (!pin.matches("\\d{4,12}")) {
                        throw new Failure("15");
                    }
                    out.writeBytes(ANSIx98.encode(pin, rest(in), key));
                    break;
                }
                case 0x26: { // 0x10 + key(16) + 01 + block(8) + PAN: PIN length + PIN
                    byte[] key = dec(take(in, in.get()), lmk);
                    in.get();
                    byte[] block = take(in, 8);
                    String pan = rest(in);
                    String pin = pin(hex(block), pan.substring(pan.length() - 13, pan.length() - 1), key);
                    out.write(pin.length());
                    out.writeBytes(pin.getBytes(StandardCharsets.US_ASCII));
                    break;
                }
                case 0x24: { // 0x10 + dst(16) + 0x10 + src(16) + 01 01 + block(8) + PAN ; PAN ;: new block
                    byte[] dst = dec(take(in, in.get()), lmk);
                    byte[] src = dec(take(in, in.get()), lmk);
                    in.getShort();
                    byte[] block = take(in, 8);
                    String[] pans = rest(in).split(";");
                    String pin = pin(hex(block), pans[0].substring(pans[0].length() - 13, pans[0].length() - 1), src);
                    out.writeBytes(ANSIx98.encode(pin, pans[pans.length - 1], dst));
                    break;
                }
                case 0x12: // pad + key(8|16, no length) + length(2) + data: data encrypted (12) or decrypted (14)
                case 0x14: {
                    in.get();
                    int keyLen = in.remaining() >= 18 && in.remaining() - 18 == (in.getShort(in.position() + 16) & 0xffff) ? 16 : 8;
                    byte[] key = dec(take(in, keyLen), lmk);
                    byte[] data = take(in, in.getShort() & 0xffff);
                    byte[] result = req[1] == 0x12 ? enc(data, key) : dec(data, key);
                    out.write(result.length >> 8);
                    out.write(result.length);
                    out.writeBytes(result);
                    break;
                }
                default:
                    throw new Failure("68");
            }
            return out.toByteArray();
        } catch (Failure f) {
            return new byte[] {'E', (byte) Integer.parseInt(f.code, 16)};
        } catch (RuntimeException e) {
            return new byte[] {'E', 0x15};
        }
    }

    private static byte[] take(ByteBuffer in, int n) {
        byte[] b = new byte[n];
        in.get(b);
        return b;
    }

    private static String rest(ByteBuffer in) {
        return new String(take(in, in.remaining()), StandardCharsets.US_ASCII);
    }

    // ---------------------------------------------------------------- crypto helpers

    private byte[] underLmk(String keyHex) {
        return dec(bytes(keyHex), lmk);
    }

    // DES for an 8-byte key, 3DES for a 16-byte one; ECB, whole blocks only
    private static byte[] enc(byte[] data, byte[] key) {
        return key.length == 8 ? DES.encode(data, key) : TripleDES.encode(data, key);
    }

    private static byte[] dec(byte[] data, byte[] key) {
        return key.length == 8 ? DES.decode(data, key) : TripleDES.decode(data, key);
    }

    private static byte[] random(int n) {
        if (n != 8 && n != 16) {
            throw new Failure("15");
        }
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static byte[] bytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new Failure("15");
        }
        return HexDump.toByteArray(hex);
    }

    private static String hex(byte[] b) {
        return HexDump.toHexString(b);
    }

    // ---------------------------------------------------------------- RSA, SM4 and ECB MAC helpers

    /** The private keys of the RSA pairs made here, by their public key (X.509, hex): TW and GI import under them. */
    private final Map<String, PrivateKey> pairs = new HashMap<>();

    private KeyPair rsaPair(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits, RANDOM);
        KeyPair pair = generator.generateKeyPair();
        pairs.put(hex(pair.getPublic().getEncoded()), pair.getPrivate());
        return pair;
    }

    // an RSA private key as it goes out and comes back: PKCS#8 padded with zeros to whole blocks, under the LMK, hex
    private String lmkPrivate(PrivateKey key) {
        return hex(enc(ArrayUtil.rightPadToMultiOf8Bytes(key.getEncoded()), lmk));
    }

    // the PKCS#8 key without its zero padding
    private PrivateKey rsaPrivate(String keyHex) throws Exception {
        byte[] der = underLmk(keyHex);
        return KeyReader.toRSAPrivateKey(Arrays.copyOf(der, 4 + ((der[2] & 0xff) << 8 | der[3] & 0xff)));
    }

    private static byte[] pkcs1Public(KeyPair pair) {
        return SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()).getPublicKeyData().getBytes();
    }

    // RSA PKCS#1 v1.5 with a private key: decrypt a key block, or sign a DigestInfo (ENCRYPT_MODE)
    private static byte[] rsa(int mode, PrivateKey key, byte[] data) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(mode, key);
        return rsa.doFinal(data);
    }

    private static Signature signature(char hash) throws Exception {
        return Signature.getInstance(new String[] {"SHA1", "SHA256", "MD5"}[hash - '0'] + "withRSA");
    }

    // a field of 4 decimal digits of length and that many characters, at pos
    private static String field(String d, int pos) {
        return d.substring(pos + 4, pos + 4 + Integer.parseInt(d.substring(pos, pos + 4)));
    }

    // scheme + the key under the LMK + its check value: R for SM4, else 3DES
    private String lmkKey(char scheme, byte[] key) {
        return scheme == 'R' ? "R" + hex(SM4.encode(key, lmk)) + sm4Kcv(key)
                : scheme + hex(enc(key, lmk)) + hex(enc(new byte[8], key));
    }

    // the ECB MAC's last block: the hex text of the data's XOR, its left half encrypted and XORed into its right half, encrypted
    private static byte[] ecbMac(byte[] data, byte[] key) {
        byte[] text = hex(EcbMac.xorForMac(data)).getBytes(StandardCharsets.US_ASCII);
        byte[] left = enc(Arrays.copyOf(text, 8), key);
        for (int i = 0; i < 8; i++) {
            text[8 + i] ^= left[i];
        }
        return enc(Arrays.copyOfRange(text, 8, 16), key);
    }
}
