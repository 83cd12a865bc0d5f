/*
 * Simulates an HSM in software. Working keys are kept as hex strings encrypted under the LMK with
 * TripleDES, followed by a 16-digit check value. Each operation first recovers its clear key with
 * decodeKeyByLMK, then does PIN translation (ANSIx98), MAC, data encryption or RSA work in memory.
 * The LMK is a static that getLMK reads on every call, so replacing it (SoftHsmManagerInitializer
 * does) changes what every instance decrypts. RSA private keys leave generateKeyPair padded and
 * encrypted under the LMK, and sign, buildCertificate and decryptPrivateKey reverse that step
 * before use.
 */
package com.lornelix.commons.hsm.sim;

import com.lornelix.commons.crypto.ANSIx919;
import com.lornelix.commons.crypto.ANSIx98;
import com.lornelix.commons.crypto.ANSIx99;
import com.lornelix.commons.crypto.CertificateSubject;
import com.lornelix.commons.crypto.DES;
import com.lornelix.commons.crypto.EcbMac;
import com.lornelix.commons.crypto.KeyPair;
import com.lornelix.commons.crypto.KeyReader;
import com.lornelix.commons.crypto.TripleDES;
import com.lornelix.commons.hsm.HsmException;
import com.lornelix.commons.hsm.HsmManagerAdapter;
import com.lornelix.commons.hsm.KeyInfo;
import com.lornelix.commons.util.ArrayUtil;
import com.lornelix.commons.util.DateTimeUtil;
import com.lornelix.commons.util.HexDump;
import com.lornelix.commons.util.RandomUtils;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class SoftHsmManager extends HsmManagerAdapter {

    /**
     * Mutable and shared by all instances. Because getLMK converts it afresh each time, an
     * assignment takes effect immediately for existing objects.
     */
    protected static String LMK = "11111111111111112222222222222222";
    /**
     * Captured once at class initialisation, so it keeps the first LMK even after LMK is
     * reassigned. SoftHsmManagerInitializer compares the two to detect a second run.
     */
    protected static final String LMK_DEFAULT = LMK;

    /**
     * A single provider instance handed straight to JcaContentSignerBuilder in buildCertificate,
     * so the provider does not have to be registered with java.security.Security.
     */
    protected static final Provider BC_PROVIDER = new BouncyCastleProvider();

    /**
     * Hex of the ZMK encrypted under the LMK, with or without its check value. getZMK decrypts it
     * on every call, and the no-argument constructor passes the LMK hex string itself here.
     */
    protected final String zmkByLMK;
    /**
     * Hex-digit length of keys made by createTAK: 16 gives an 8-byte key, 32 a 16-byte key.
     */
    protected final int takLen;

    public SoftHsmManager() {
        this(LMK);
    }

    public SoftHsmManager(String zmkByLMK) {
        this(zmkByLMK, 16);
    }

    public SoftHsmManager(String zmkByLMK, int takLen) {
        // Stored unchecked. A malformed value only fails later, when getZMK or a method using the
        // default ZMK runs.
        this.zmkByLMK = zmkByLMK;

        if (takLen != 16 && takLen != 32) {
            throw new IllegalArgumentException("takLen=" + takLen);
        }
        this.takLen = takLen;
    }

    // HOOK
    protected byte[] getLMK() {
        return HexDump.toByteArray(LMK);
    }

    // HOOK
    protected byte[] getZMK() {
        return decodeKeyByLMK(this.zmkByLMK);
    }

    /**
     * Encrypts one block of 8 zero bytes under the key, using TripleDES for keys of 16 bytes or
     * more and DES otherwise. The result is 16 hex digits, which callers append after the cipher
     * text. For example, an 8-byte TAK takes the DES branch.
     */
    protected String getCheckValue(byte[] key) {
        byte[] data = new byte[8];
        if (key.length >= 16) {
            return HexDump.toHexString(TripleDES.encode(data, key));
        } else {
            return HexDump.toHexString(DES.encode(data, key));
        }
    }

    // The key part alone: a double-length key, or a single-length TAK padded with 16 zeros (createTAK), before any check value
    protected byte[] decodeKeyByLMK(String k) {
        // Example: a 48-digit value (32-digit cipher + check value) keeps its first 32 digits. A
        // single-length TAK stored as 16-digit cipher + 16 zeros + check value matches the zeros
        // at offset 16 and keeps 16. A bare 16-digit value fails startsWith and min(16, 32) keeps
        // all 16.
        k = k.substring(0, k.startsWith("0000000000000000", 16) ? 16 : Math.min(k.length(), 32));
        return TripleDES.decode(HexDump.toByteArray(k), getLMK());
    }

    protected byte[] decodeKeyByZMK(String k) {
        // Unlike decodeKeyByLMK, nothing is trimmed, so k must be the cipher text alone, without a
        // check value.
        return TripleDES.decode(HexDump.toByteArray(k), getZMK());
    }

    @Override
    public String convertKeyToLMK(String zmkByLMK, String keyByZMK, String keyType, String encoding) {
        // RSA means zmkByLMK holds an LMK-encrypted RSA private key and keyByZMK is RSA/PKCS1
        // cipher text. NONE means keyByZMK is the clear key. Any other value falls back to
        // TripleDES under the ZMK.
        if ("RSA".equalsIgnoreCase(encoding)) {
            try {
                // The private key blob is decrypted whole, not through decodeKeyByLMK, whose
                // 32-digit trimming would cut it short.
                RSAPrivateKey privateKey = KeyReader.toRSAPrivateKey(TripleDES.decode(HexDump.toByteArray(zmkByLMK), getLMK()));
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, privateKey);

                byte[] k = cipher.doFinal(HexDump.toByteArray(keyByZMK));

                // Output has the same layout as the other branches: LMK cipher hex followed by the
                // check value of the clear key.
                return HexDump.toHexString(TripleDES.encode(k, getLMK())) + getCheckValue(k);
            } catch (Exception ex) {
                // Padding errors, bad key encodings and missing algorithms all surface as
                // HsmException with the original cause attached.
                throw new HsmException(ex.getMessage(), ex);
            }
        } else if ("NONE".equalsIgnoreCase(encoding)) {
            byte[] k = HexDump.toByteArray(keyByZMK);
            return HexDump.toHexString(TripleDES.encode(k, getLMK())) + getCheckValue(k);
        } else {
            return convertKeyToLMK(zmkByLMK, keyByZMK, keyType);
        }
    }

    @Override
    public String convertKeyToLMK(String zmkByLMK, String keyByZMK, String keyType) {
        byte[] zmk = decodeKeyByLMK(zmkByLMK);
        // Only the ZMK is trimmed. keyByZMK must carry no check value, because the whole string is
        // decrypted.
        byte[] k = TripleDES.decode(HexDump.toByteArray(keyByZMK), zmk);
        byte[] d = TripleDES.encode(k, getLMK());
        String c = getCheckValue(k);
        return HexDump.toHexString(d) + c;
    }

    @Override
    public String convertKeyToLMK(String keyByZMK, String keyType) {
        // Uses the ZMK given to the constructor.
        return convertKeyToLMK(zmkByLMK, keyByZMK, keyType);
    }

    @Override
    public String convertKeyToZMK(String zmkByLMK, String keyByLMK, String keyType) {
        // Inverse of convertKeyToLMK. The check value is taken from the clear key, so it equals
        // the one convertKeyToLMK produced for the same key.
        byte[] k = decodeKeyByLMK(keyByLMK);
        byte[] d = TripleDES.encode(k, decodeKeyByLMK(zmkByLMK));
        String c = getCheckValue(k);
        return HexDump.toHexString(d) + c;
    }

    @Override
    public String convertKeyToZMK(String keyByLMK, String keyType) {
        return convertKeyToZMK(zmkByLMK, keyByLMK, keyType);
    }

    @Override
    public String convertPin(String orginalZppkByLMK, String desstZppkByLMK, String pinBlock, String pan) {
        byte[] orignalPak = decodeKeyByLMK(orginalZppkByLMK);
        byte[] desstPak = decodeKeyByLMK(desstZppkByLMK);
        // The PIN is decoded under the source key and re-encoded under the destination key with
        // the same PAN, and it exists in clear only as this local string.
        String pin = ANSIx98.decode(HexDump.toByteArray(pinBlock), pan, orignalPak);
        byte[] buf = ANSIx98.encode(pin, pan, desstPak);
        return HexDump.toHexString(buf);
    }

    @Override
    public String convertPin(String orginalZppkByLMK, String desstZppkByLMK, String pinBlock, String orginalPAN, String destPAN) {
        byte[] orignalPak = decodeKeyByLMK(orginalZppkByLMK);
        byte[] desstPak = decodeKeyByLMK(desstZppkByLMK);
        // Same as above, except the PIN block is rebuilt with a different PAN on the destination
        // side.
        String pin = ANSIx98.decode(HexDump.toByteArray(pinBlock), orginalPAN, orignalPak);
        return HexDump.toHexString(ANSIx98.encode(pin, destPAN, desstPak));
    }
    
    @Override
    public KeyInfo createTAK(String zmkByLMK) {
        // randomHex(takLen) yields 8 or 16 bytes. The same clear key is then encrypted twice:
        // under the supplied ZMK for export and under the LMK for storage.
        byte[] k = HexDump.toByteArray(RandomUtils.randomHex(takLen));
        byte[] b1 = TripleDES.encode(k, decodeKeyByLMK(zmkByLMK));
        byte[] b2 = TripleDES.encode(k, getLMK());
        String c = getCheckValue(k);

        String s1 = HexDump.toHexString(b1);
        String s2 = HexDump.toHexString(b2);
        // Since takLen is 16 or 32, this only runs for an 8-byte key. Sixteen zero digits pad both
        // ciphers to the usual 32-digit length, and decodeKeyByLMK later uses those zeros to
        // recover the single-length key.
        if (takLen <= 16) {
            String temp = HexDump.toHexString(new byte[8]);
            s1 += temp;
            s2 += temp;
        }

        KeyInfo ki = new KeyInfo();
        ki.setCipherByLMK(s2 + c);
        ki.setCipherByZMK(s1 + c);
        return ki;
    }

    @Override
    public KeyInfo createTMK() {
        // The key is always 16 bytes (32 hex digits) and is exported under the constructor's ZMK
        // rather than a supplied one.
        byte[] k = HexDump.toByteArray(RandomUtils.randomHex(32));
        byte[] b1 = TripleDES.encode(k, getZMK());
        byte[] b2 = TripleDES.encode(k, getLMK());
        String c = getCheckValue(k);

        String s1 = HexDump.toHexString(b1);
        String s2 = HexDump.toHexString(b2);

        KeyInfo ki = new KeyInfo();
        ki.setCipherByLMK(s2 + c);
        ki.setCipherByZMK(s1 + c);
        return ki;
    }

    @Override
    public KeyInfo createTMK(String zmkByLMK) {
        // createTPK, createTDK and createZAK build their keys the same way: a fresh 16-byte key,
        // encrypted under the supplied key and under the LMK, with the check value appended to
        // both.
        byte[] k = HexDump.toByteArray(RandomUtils.randomHex(32));
        byte[] b1 = TripleDES.encode(k, decodeKeyByLMK(zmkByLMK));
        byte[] b2 = TripleDES.encode(k, getLMK());
        String c = getCheckValue(k);

        String s1 = HexDump.toHexString(b1);
        String s2 = HexDump.toHexString(b2);

        KeyInfo ki = new KeyInfo();
        ki.setCipherByLMK(s2 + c);
        ki.setCipherByZMK(s1 + c);
        return ki;
    }

    @Override
    public KeyInfo createTPK(String zmkByLMK) {
        byte[] k = HexDump.toByteArray(RandomUtils.randomHex(32));
        byte[] b1 = TripleDES.encode(k, decodeKeyByLMK(zmkByLMK));
        byte[] b2 = TripleDES.encode(k, getLMK());
        String c = getCheckValue(k);

        String s1 = HexDump.toHexString(b1);
        String s2 = HexDump.toHexString(b2);

        KeyInfo ki = new KeyInfo();
        ki.setCipherByLMK(s2 + c);
        ki.setCipherByZMK(s1 + c);
        return ki;
    }

    @Override
    public KeyInfo createTDK(String zmkByLMK) {
        byte[] k = HexDump.toByteArray(RandomUtils.randomHex(32));
        byte[] b1 = TripleDES.encode(k, decodeKeyByLMK(zmkByLMK));
        byte[] b2 = TripleDES.encode(k, getLMK());
        String c = getCheckValue(k);

        String s1 = HexDump.toHexString(b1);
        String s2 = HexDump.toHexString(b2);

        KeyInfo ki = new KeyInfo();
        ki.setCipherByLMK(s2 + c);
        ki.setCipherByZMK(s1 + c);
        return ki;
    }

    @Override
    public KeyInfo createZMK(String tmkByLMK) {
        // A ZMK is produced exactly like a TMK, exported under the key passed in.
        return createTMK(tmkByLMK);
    }

    @Override
    public KeyInfo createZAK(String tmkByLMK) {
        byte[] k = HexDump.toByteArray(RandomUtils.randomHex(32));
        byte[] b1 = TripleDES.encode(k, decodeKeyByLMK(tmkByLMK));
        byte[] b2 = TripleDES.encode(k, getLMK());
        String c = getCheckValue(k);

        String s1 = HexDump.toHexString(b1);
        String s2 = HexDump.toHexString(b2);

        KeyInfo ki = new KeyInfo();
        ki.setCipherByLMK(s2 + c);
        ki.setCipherByZMK(s1 + c);
        return ki;
    }

    // FIXME 是否需要区分 TPK 和 TMK 的长度
    @Override
    public KeyInfo createZPK(String zmkByLMK) {
        // The ZPK comes out double-length, like a TPK.
        return createTPK(zmkByLMK);
    }

    @Override
    public KeyInfo createZEK(String tmkByLMK) {
        // The ZEK comes out double-length, like a TDK.
        return createTDK(tmkByLMK);
    }

    @Override
    public String decryptPin(String bZppkByLMK, String pinBlock, String pan) {
        byte[] k = decodeKeyByLMK(bZppkByLMK);
        // Returns the clear PIN decoded from the block with the given PAN.
        return ANSIx98.decode(HexDump.toByteArray(pinBlock), pan, k);
    }

    @Override
    public String encryptPin(String bZppkByLMK, String plainPin, String pan) {
        byte[] k = decodeKeyByLMK(bZppkByLMK);
        return HexDump.toHexString(ANSIx98.encode(plainPin, pan, k));
    }

    @Override
    public String genMac(String data, String bZakByLMK) {
        // The data string is read as hex, so "3132" MACs the two bytes 0x31 0x32. The plain genMac
        // routes to the ECB MAC.
        return genMac(HexDump.toByteArray(data), bZakByLMK);
    }

    @Override
    public String genMac(byte[] data, String bZakByLMK) {
        return genMacEcb(data, bZakByLMK);
    }

    @Override
    public String genMac919(byte[] data, String bZakByLMK) {
        byte[] k = decodeKeyByLMK(bZakByLMK);
        // The recovered key, 8 or 16 bytes, is passed directly to the ANSIx919 routine.
        return HexDump.toHexString(ANSIx919.mac(k, data));
    }

    @Override
    public String genMac99(byte[] data, String bZakByLMK) {
        byte[] k = decodeKeyByLMK(bZakByLMK);
        return HexDump.toHexString(ANSIx99.mac(k, data));
    }

    @Override
    public String genMacEcb(byte[] data, String bZakByLMK) {
        byte[] k = decodeKeyByLMK(bZakByLMK);
        return HexDump.toHexString(EcbMac.mac(data, k));
    }

    @Override
    public String genMacEncryptXor(byte[] data, String bZakByLMK) {
        byte[] k = decodeKeyByLMK(bZakByLMK);
        // The data is first reduced by ArrayUtil.xorPer8Bytes. That result is then encrypted, with
        // the algorithm chosen by key length as in getCheckValue.
        data = ArrayUtil.xorPer8Bytes(data);
        if (k.length >= 16) {
            return HexDump.toHexString(TripleDES.encode(data, k));
        } else {
            return HexDump.toHexString(DES.encode(data, k));
        }
    }

    @Override
    public String getCheckValue(String k) {
        // Here k is read as encrypted under the ZMK, not the LMK, and is decrypted in full.
        return getCheckValue(decodeKeyByZMK(k));
    }

    @Override
    public byte[] decryptData(String bZakByLMK, byte[] ciphertext, String vector) {
        byte[] k = decodeKeyByLMK(bZakByLMK);
        // Keys of 16 bytes or more use TripleDES, so a single-length key trimmed by decodeKeyByLMK
        // falls to DES.
        if (k.length >= 16) {
            return TripleDES.decode(ciphertext, k);
        } else {
            return DES.decode(ciphertext, k);
        }
    }

    @Override
    public byte[] encryptData(String bZakByLMK, byte[] plaintext, String vector) {
        byte[] k = decodeKeyByLMK(bZakByLMK);
        // Same key-length rule as decryptData, so the two round-trip for any key.
        if (k.length >= 16) {
            return TripleDES.encode(plaintext, k);
        } else {
            return DES.encode(plaintext, k);
        }
    }

    @Override
    public String decryptTrack(String zdkByLmk, String bType, String ciphertext) {
        return super.decryptTrack(zdkByLmk, bType, ciphertext);
    }
    
    @Override
    public String encryptTrack(String zdkByLmk, String bType, String plaintext) {
        return super.encryptTrack(zdkByLmk, bType, plaintext);
    }    
    
    @Override
    public KeyPair generateKeyPair() {
        // Defaults to a 1024-bit modulus.
        return generateKeyPair(1024);
    }

    @Override
    public KeyPair generateKeyPair(int bits) {
        try {
            KeyPairGenerator rsaKeyGen = KeyPairGenerator.getInstance("RSA");
            // Each call seeds a new SecureRandom.
            rsaKeyGen.initialize(bits, new SecureRandom());

            java.security.KeyPair keyPair = rsaKeyGen.genKeyPair();

            // 私钥加密
            byte[] d1 = keyPair.getPrivate().getEncoded();
            // The public key stays in clear, in the JCA default encoding (X.509
            // SubjectPublicKeyInfo). The private key is in PKCS#8.
            byte[] d2 = keyPair.getPublic().getEncoded();
            // TripleDES works on 8-byte blocks, so the PKCS#8 bytes are padded first. Readers
            // decrypt under the LMK and pass the padded bytes to KeyReader.toRSAPrivateKey.
            d1 = TripleDES.encode(ArrayUtil.rightPadToMultiOf8Bytes(d1), getLMK());

            KeyPair kp = new KeyPair();
            kp.setPrivateKey(HexDump.toHexString(d1));
            kp.setPublicKey(HexDump.toHexString(d2));
            return kp;
        } catch (NoSuchAlgorithmException ex) {
            // Unreachable
            throw new HsmException(ex.getMessage());
        }
    }

    @Override
    public byte[] getSelfCertificate(KeyPair keyPair, CertificateSubject subject, String notBefore, String notAfter) {
        X500Name name = new X500Name(subject.getSubject());
        // Self-signed: the same key pair is both signer and subject, and the issuer name equals
        // the subject. A serial of 0 makes buildCertificate derive the serial from the start date.
        return buildCertificate(keyPair, name, 0, keyPair, name, notBefore, notAfter, "SHA1WithRSA", false);
    }

    @Override
    public byte[] issuingCertificate(KeyPair caKeyPair, byte[] caCert, KeyPair keyPair, CertificateSubject subject, String notBefore, String notAfter, int serialNumber) {
        try {
            // 以 CA 证书的主题作为签发者
            X500Name caName = new X509CertificateHolder(caCert).getSubject();
            // The caller's serialNumber is passed through, so a value of 0 or less also falls back
            // to the start-date serial.
            return buildCertificate(caKeyPair, caName, serialNumber, keyPair, new X500Name(subject.getSubject()), notBefore, notAfter, "SHA1WithRSA", false);
        } catch (java.io.IOException ex) {
            throw new HsmException(ex.getMessage());
        }
    }

    /**
     * Builds a certificate for keyPair's public key, signed with signerKeyPair's LMK-encrypted
     * private key, valid from notBefore to the end of notAfter (yyyyMMdd). A serial number of 0 or
     * less becomes the start date in seconds. Shared by SoftHsmManagerBC.
     */
    protected byte[] buildCertificate(KeyPair signerKeyPair, X500Name issuer, long serialNumber, KeyPair keyPair,
            X500Name subject, String notBefore, String notAfter, String sigAlg, boolean v1) {
        try {
            // 私钥解密
            RSAPrivateKey privateKey = KeyReader.toRSAPrivateKey(TripleDES.decode(signerKeyPair.getPrivateKeyBytes(), getLMK()));
            // The certified public key is read in clear. Only the signer's private key needs the
            // LMK.
            RSAPublicKey publicKey = KeyReader.toRSAPublicKey(keyPair.getPublicKeyBytes());

            Date beginDate = DateTimeUtil.toDate(notBefore);
            Date endDate = DateTimeUtil.toDate(notAfter);
            // Adds 86,400,000 − 1,000 = 86,399,000 ms, so a notAfter parsed to midnight becomes
            // the last second of that same day.
            endDate.setTime(endDate.getTime() + 24 * 60 * 60 * 1000L - 1000L); // +最后一天
            // 将起始日期的整秒数（1970年1月1日）作为 serialNumber
            BigInteger serial = BigInteger.valueOf(serialNumber > 0 ? serialNumber : beginDate.getTime() / 1000L);

            // sigAlg is a JCA name such as SHA1WithRSA, resolved by the BouncyCastle provider
            // instance.
            ContentSigner signer = new JcaContentSignerBuilder(sigAlg).setProvider(BC_PROVIDER).build(privateKey);
            // The v1 flag selects an X.509 v1 or v3 builder. Neither branch adds extensions.
            X509CertificateHolder holder = v1
                    ? new JcaX509v1CertificateBuilder(issuer, serial, beginDate, endDate, subject, publicKey).build(signer)
                    : new JcaX509v3CertificateBuilder(issuer, serial, beginDate, endDate, subject, publicKey).build(signer);
            return holder.getEncoded();
        } catch (Exception ex) {
            throw new HsmException(ex.getMessage());
        }
    }

    @Override    
    public byte[] sign(KeyPair keyPair, byte[] data, String encoding) {
        try {
            // 私钥解密
            RSAPrivateKey privateKey = KeyReader.toRSAPrivateKey(TripleDES.decode(keyPair.getPrivateKeyBytes(), getLMK()));

            // encoding is the JCA signature algorithm name; the two-argument sign passes
            // SHA1WithRSA.
            Signature sign = Signature.getInstance(encoding);
            sign.initSign(privateKey);
            sign.update(data);
            return sign.sign();
        } catch (Exception ex) {
            throw new HsmException(ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] sign(KeyPair keyPair, byte[] data) {
        return sign(keyPair, data, "SHA1WithRSA");
    }

    @Override    
    public boolean verifySign(KeyPair keyPair, byte[] data, byte[] signature, String encoding) {
        try {
            // Verification uses only the clear public key, so the LMK plays no part here.
            RSAPublicKey publicKey = KeyReader.toRSAPublicKey(keyPair.getPublicKeyBytes());

            Signature sign = Signature.getInstance(encoding);
            sign.initVerify(publicKey);
            sign.update(data);
            // A signature that does not match returns false. Malformed keys or unknown algorithm
            // names throw HsmException instead.
            return sign.verify(signature);
        } catch (Exception ex) {
            throw new HsmException(ex.getMessage(), ex);
        }
    }

    @Override
    public boolean verifySign(KeyPair keyPair, byte[] data, byte[] signature) {
        return verifySign(keyPair, data, signature, "SHA1WithRSA");
    }
    
    @Override
    public KeyPair decryptPrivateKey(KeyPair encKeyPair) {
        try {
            KeyPair keyPair = new KeyPair();
            // Encoding and public key are copied unchanged; only the private key is transformed.
            keyPair.setEncoding(encKeyPair.getEncoding());
            keyPair.setPublicKey(encKeyPair.getPublicKey());

            // 私钥解密
            RSAPrivateKey privateKey = KeyReader.toRSAPrivateKey(TripleDES.decode(encKeyPair.getPrivateKeyBytes(), getLMK()));
            // Re-encoding the parsed key yields clean PKCS#8 bytes, without the padding added at
            // generation.
            keyPair.setPrivateKey(privateKey.getEncoded());
            return keyPair;
        } catch (Exception ex) {
            throw new HsmException(ex.getMessage(), ex);
        }
    }
}
