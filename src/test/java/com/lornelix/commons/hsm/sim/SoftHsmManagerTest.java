/*
 * Exercises the software manager with no device behind it. Keys are created under a TMK and
 * translated between their LMK and ZMK forms, PIN blocks are moved between ZPKs and PANs, MACs and
 * data and track encryption are checked, and RSA signing and X.509 certificates are tested.
 * Several tests recover clear keys by decrypting with LMK_DEFAULT through the JCE, so they rely on
 * the static SoftHsmManager.LMK holding that default. initializerSetsLmkOnce changes the static
 * LMK and puts the default back in a finally block.
 */
package com.lornelix.commons.hsm.sim;

import static org.junit.Assert.*;

import com.lornelix.commons.crypto.ANSIx919;
import com.lornelix.commons.crypto.CertificateSubject;
import com.lornelix.commons.crypto.KeyPair;
import com.lornelix.commons.crypto.TripleDES;
import com.lornelix.commons.hsm.KeyInfo;
import com.lornelix.commons.util.HexDump;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.Test;

public class SoftHsmManagerTest {

    private static final String PAN = "6222020200112233445";
    /**
     * JUnit 4 creates a new test instance for each test method, so every test gets its own
     * manager.
     */
    private final SoftHsmManager hsm = new SoftHsmManager();

    @Test
    public void keysTranslateAndPinBlocksMoveBetweenZpks() {
        String tmk = hsm.createTMK().getCipherByLMK();
        KeyInfo zpk1 = hsm.createZPK(tmk);
        KeyInfo zpk2 = hsm.createZPK(tmk);
        // The first 32 hex digits are the double-length key cryptogram, and whatever follows them
        // is dropped. Each conversion must still rebuild exactly the full form that createZPK
        // returned.
        assertEquals(zpk1.getCipherByLMK(), hsm.convertKeyToLMK(tmk, zpk1.getCipherByZMK().substring(0, 32), "001"));
        assertEquals(zpk1.getCipherByZMK(), hsm.convertKeyToZMK(tmk, zpk1.getCipherByLMK().substring(0, 32), "001"));

        String block = hsm.encryptPin(zpk1.getCipherByLMK(), "123456", PAN);
        String moved = hsm.convertPin(zpk1.getCipherByLMK(), zpk2.getCipherByLMK(), block, PAN);
        // The same PIN under a different ZPK must give a different block, and only zpk2 can
        // recover it.
        assertNotEquals(block, moved);
        assertEquals("123456", hsm.decryptPin(zpk2.getCipherByLMK(), moved, PAN));
        String other = "6222020200998877665";
        // The five-argument form also rebinds the block from PAN to other, so it decrypts only
        // with the new PAN.
        String toOtherPan = hsm.convertPin(zpk1.getCipherByLMK(), zpk2.getCipherByLMK(), block, PAN, other);
        assertEquals("123456", hsm.decryptPin(zpk2.getCipherByLMK(), toOtherPan, other));
    }

    @Test
    public void fixedKeysGiveIsoFormat0BlockAndX919Mac() {
        // The clear keys used below are what the fixed manager's TPK, TAK and TMK must be for
        // these assertions to hold.
        FixedKeyHsmManager fixed = new FixedKeyHsmManager();
        byte[] pik = HexDump.toByteArray("22222222222222223333333333333333");
        String block = fixed.encryptPin(fixed.createTPK(null).getCipherByLMK(), "123456789012", PAN);
        byte[] clear = TripleDES.decode(HexDump.toByteArray(block), pik);
        // This is the format 0 PAN field. Drop the check digit 5 from 6222020200112233445 to get
        // 622202020011223344, keep the rightmost 12 digits 020011223344, and put 0000 in front.
        byte[] pan = HexDump.toByteArray("0000020011223344");
        // XOR the PAN field out of the decrypted block to get back the clear PIN field.
        for (int i = 0; i < 8; i++) {
            clear[i] ^= pan[i];
        }
        // a 12-digit PIN has length nibble C (ISO 9564 format 0)
        assertEquals("0C123456789012FF", HexDump.toHexString(clear));

        byte[] data = "0200 message".getBytes();
        byte[] mak = HexDump.toByteArray("4444444444444444"); // single length: takLen 16
        // An empty key string still gives the fixed TAK's X9.19 MAC. The last assertion below
        // shows that passing the TAK's LMK form gives the same result.
        assertEquals(HexDump.toHexString(ANSIx919.mac(mak, data)), fixed.genMac919(data, ""));
        byte[] tmk = HexDump.toByteArray("11111111111111112222222222222222");
        // The first 16 hex digits of the ZMK form are the single-length TAK under the TMK.
        // Decrypting them with the clear TMK must give the MAC key used above.
        String takByTmk = fixed.createTAK(null).getCipherByZMK().substring(0, 16);
        assertEquals("4444444444444444", HexDump.toHexString(TripleDES.decode(HexDump.toByteArray(takByTmk), tmk)));
        assertEquals(fixed.genMac919(data, ""), fixed.genMac919(data, fixed.createTAK(null).getCipherByLMK()));
    }

    @Test
    public void keysWithCheckValuesMatchJce() throws Exception {
        String lmk = SoftHsmManager.LMK_DEFAULT;
        String tmk = hsm.createTMK().getCipherByLMK();
        KeyInfo zpk = hsm.createZPK(tmk);
        // The clear TMK is recovered by decrypting its first 32 hex digits under the default LMK.
        String clearTmk = jce("DESede/ECB/NoPadding", Cipher.DECRYPT_MODE, lmk, tmk.substring(0, 32));
        // The ZPK is decrypted two ways: under the LMK, and under the clear TMK from its ZMK form.
        // Both must give the same clear key.
        assertEquals(jce("DESede/ECB/NoPadding", Cipher.DECRYPT_MODE, lmk, zpk.getCipherByLMK().substring(0, 32)),
                jce("DESede/ECB/NoPadding", Cipher.DECRYPT_MODE, clearTmk, zpk.getCipherByZMK().substring(0, 32)));

        String tak = hsm.createTAK(tmk).getCipherByLMK(); // single length: takLen 16
        // The TAK cryptogram is 16 hex digits. It is decrypted in ECB mode under the 24-byte form
        // of the LMK and gives an 8-byte clear DES key.
        String clearTak = jce("DESede/ECB/NoPadding", Cipher.DECRYPT_MODE, lmk, tak.substring(0, 16));
        byte[] data = "16 bytes of data".getBytes();
        // The data is exactly 16 bytes, so DES-CBC with a zero IV produces two blocks. The second
        // block, from hex position 16 on, is the CBC-MAC, and both genMac919 and genMac99 must
        // equal it for this TAK.
        String mac = jce("DES/CBC/NoPadding", Cipher.ENCRYPT_MODE, clearTak, HexDump.toHexString(data)).substring(16);
        assertEquals(mac, hsm.genMac919(data, tak));
        assertEquals(mac, hsm.genMac99(data, tak));
    }

    /**
     * A 32-hex key is extended to K1K2K1 by appending its first 16 hex digits, giving 24 bytes for
     * DESede. A 16-hex key gives 8 bytes and plain DES. CBC modes get an all-zero IV and ECB modes
     * get no parameters.
     */
    private static String jce(String transformation, int mode, String key, String data) throws Exception {
        byte[] k = HexDump.toByteArray(key.length() == 32 ? key + key.substring(0, 16) : key);
        Cipher c = Cipher.getInstance(transformation);
        c.init(mode, new SecretKeySpec(k, k.length == 8 ? "DES" : "DESede"), transformation.contains("CBC") ? new IvParameterSpec(new byte[8]) : null);
        return HexDump.toHexString(c.doFinal(HexDump.toByteArray(data)));
    }

    @Test
    public void macsDependOnKeyAndData() {
        String tmk = hsm.createTMK().getCipherByLMK();
        String zak = hsm.createZAK(tmk).getCipherByLMK();
        // The input is 10 bytes, which is not a multiple of 8. genMac takes hex text and genMacEcb
        // takes the same bytes, and both must give the same 16-hex MAC.
        String mac = hsm.genMac("0102030405060708090A", zak);
        assertEquals(16, mac.length());
        assertEquals(mac, hsm.genMacEcb(HexDump.toByteArray("0102030405060708090A"), zak));
        assertNotEquals(mac, hsm.genMac("0102030405060708090B", zak));
        // For this ZAK and a 9-byte message, genMac99 and genMac919 must give different MACs.
        assertNotEquals(hsm.genMac99("abcdefgh1".getBytes(), zak), hsm.genMac919("abcdefgh1".getBytes(), zak));
        // On 16 bytes of input, genMacEncryptXor and genMacXor must agree.
        assertEquals(hsm.genMacEncryptXor("abcdefgh12345678".getBytes(), zak), hsm.genMacXor("abcdefgh12345678".getBytes(), zak));
    }

    @Test
    public void dataAndTrackRoundTrip() {
        String zek = hsm.createZEK(hsm.createTMK().getCipherByLMK()).getCipherByLMK();
        byte[] plain = "16 bytes of data".getBytes();
        byte[] cipher = hsm.encryptData(zek, plain, null);
        assertArrayEquals(plain, hsm.decryptData(zek, cipher, null));

        String track = "6222020200112233445=25121010000012345";
        String enc = hsm.encryptTrack(zek, track, null);
        // The track keeps its length: 19 PAN digits, the separator and 17 more digits make 37
        // characters in and 37 out. The output also must not be the plain track with '=' replaced
        // by 'D'.
        assertEquals(track.length(), enc.length());
        assertNotEquals(track.replace('=', 'D'), enc);
        assertEquals(track, hsm.decryptTrack(zek, enc, null));
    }

    @Test
    public void rsaSignatureVerifies() {
        // The key pair is 1024-bit RSA. Signing without an algorithm name uses the manager's
        // default, and SHA256WithRSA is then checked by name.
        KeyPair kp = hsm.generateKeyPair(1024);
        byte[] data = "to be signed".getBytes();
        byte[] sig = hsm.sign(kp, data);
        assertTrue(hsm.verifySign(kp, data, sig));
        assertFalse(hsm.verifySign(kp, "other".getBytes(), sig));
        assertTrue(hsm.verifySign(kp, data, hsm.sign(kp, data, "SHA256WithRSA"), "SHA256WithRSA"));
    }

    @Test
    public void certificatesSelfSignedAndIssued() throws Exception {
        // SoftHsmManager must produce a version 3 CA certificate and SHA1withRSA issued
        // certificates. SoftHsmManagerBC must produce version 1 and SHA256withRSA.
        checkCertificates(hsm, 3, "SHA1withRSA");
    }

    @Test
    public void bcCertificatesSelfSignedAndIssued() throws Exception {
        checkCertificates(new SoftHsmManagerBC(), 1, "SHA256withRSA");
    }

    /**
     * Builds a self-signed CA certificate and a certificate issued to user under it, then parses
     * both with the JDK X.509 factory. The CA certificate is checked with its own public key, and
     * the issued one with the CA's public key.
     */
    private static void checkCertificates(SoftHsmManager m, int caVersion, String issuedAlg) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        KeyPair ca = m.generateKeyPair(1024);
        KeyPair user = m.generateKeyPair(1024);
        byte[] caDer = m.getSelfCertificate(ca, new CertificateSubject("Root", "IT", "Bank", "Shanghai", "SH", "CN"), "20240101", "20341231");
        X509Certificate caCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(caDer));
        caCert.verify(caCert.getPublicKey());
        assertEquals(caVersion, caCert.getVersion());
        assertEquals(caCert.getSubjectX500Principal(), caCert.getIssuerX500Principal());
        // The CA certificate must still be valid two seconds before the end of the last day passed
        // as its not-after date.
        caCert.checkValidity(new java.text.SimpleDateFormat("yyyyMMddHHmmss").parse("20341231235958"));

        CertificateSubject subject = new CertificateSubject();
        subject.setCommonName("POS 0001");
        subject.setCountry("CN");
        byte[] der = m.issuingCertificate(ca, caDer, user, subject, "20240101", "20260101", 77);
        X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
        cert.verify(caCert.getPublicKey());
        assertEquals(caCert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        // Both sides are built as Bouncy Castle X500Name objects, one from the subject string and
        // one from the encoded principal, before they are compared.
        assertEquals(new X500Name(subject.getSubject()), X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()));
        assertEquals(77, cert.getSerialNumber().intValue());
        assertEquals(issuedAlg, cert.getSigAlgName());
        // The certificate must carry exactly the encoded public key of user.
        assertArrayEquals(user.getPublicKeyBytes(), cert.getPublicKey().getEncoded());
    }

    @Test
    public void initializerSetsLmkOnce() {
        // The argument is the expected LMK encrypted with TripleDES under a fixed key. The
        // initializer must decrypt it and store the clear value in the static LMK.
        String kmk = HexDump.toHexString(TripleDES.encode(HexDump.toByteArray("0123456789ABCDEFFEDCBA9876543210"),
                HexDump.toByteArray("B73E2DAF460AAA804AD2291596D2FC02")));
        try {
            new SoftHsmManagerInitializer(kmk);
            assertEquals("0123456789ABCDEFFEDCBA9876543210", SoftHsmManager.LMK);
            try {
                // A second initialization must fail with IllegalStateException once the LMK is
                // set.
                new SoftHsmManagerInitializer(kmk);
                fail();
            } catch (IllegalStateException expected) {
            }
        } finally {
            // Puts the default LMK back so that later tests, which decrypt with LMK_DEFAULT, still
            // hold.
            SoftHsmManager.LMK = SoftHsmManager.LMK_DEFAULT;
        }
    }
}
