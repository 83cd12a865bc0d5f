/*
 * Checks the crypto helpers against JDK Cipher and Signature results or known values. The helpers
 * covered are DES, double- and triple-length TripleDES, the X9.9, X9.19 and ECB MACs, the format-0
 * PIN block, CVN, RSA signing, and CBC DES with padding. jce builds each reference value, and
 * HexDump converts between the hex string and byte array forms of keys and results.
 */
package com.lornelix.commons.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lornelix.commons.util.HexDump;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class CryptoTest {

    /**
     * K1 and K2 form double-length keys as K1+K2 and triple-length keys as K1+K2+K1.
     */
    private static final String K1 = "0123456789ABCDEF";
    private static final String K2 = "FEDCBA9876543210";
    /**
     * 28 bytes, which is not a multiple of 8, so each MAC has to pad it to 32.
     */
    private static final byte[] DATA = "7654321 Now is the time for ".getBytes();

    /** The JDK's own cipher, as an independent reference. */
    private static byte[] jce(String transformation, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance(transformation);
        // The algorithm is the part before the first slash; for example, DESede from
        // DESede/CBC/NoPadding.
        String alg = transformation.substring(0, transformation.indexOf('/'));
        if (transformation.contains("CBC")) {
            // CBC uses an 8-byte IV of zeros, the IV the MAC checks below expect.
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg), new IvParameterSpec(new byte[8]));
        } else {
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg));
        }
        return c.doFinal(data);
    }

    private static byte[] lastBlock(byte[] b) {
        // The last 8-byte block, which for CBC is the MAC.
        return Arrays.copyOfRange(b, b.length - 8, b.length);
    }

    @Test
    public void desAndTripleDesEncodeDecode() {
        // FIPS 81 / FIPS 46 vector: "Now is t" under 0123456789ABCDEF.
        assertEquals("3FA40E8A984D4815", DES.encode("4E6F772069732074", K1));
        assertEquals("4E6F772069732074", DES.decode("3FA40E8A984D4815", K1));

        // Double-length key: E(K1) D(K2) E(K1).
        String ede = DES.encode(DES.decode(DES.encode("4E6F772069732074", K1), K2), K1);
        assertEquals(ede, TripleDES.encode("4E6F772069732074", K1 + K2));
        assertEquals("4E6F772069732074", TripleDES.decode(ede, K1 + K2));
        // A 48-hex-character key whose third part repeats K1 must give the same result as the
        // 32-character key.
        assertEquals(ede, TripleDES.encode("4E6F772069732074", K1 + K2 + K1));
    }

    @Test
    public void macs() throws Exception {
        byte[] k1 = HexDump.toByteArray(K1);
        byte[] k12 = HexDump.toByteArray(K1 + K2);
        // DATA padded with zero bytes from 28 to 32.
        byte[] padded = Arrays.copyOf(DATA, 32);

        // X9.9: CBC-MAC with a zero IV over zero-padded data, single or double length key.
        assertArrayEquals(lastBlock(jce("DES/CBC/NoPadding", k1, padded)), ANSIx99.mac(k1, DATA));
        byte[] k121 = HexDump.toByteArray(K1 + K2 + K1);
        // The double-length X9.9 key is checked against DESede with K1 repeated as its third part.
        // This overload returns a hex string, not bytes.
        assertEquals(HexDump.toHexString(lastBlock(jce("DESede/CBC/NoPadding", k121, padded))),
                ANSIx99.mac(K1 + K2, DATA));

        // X9.19: single DES CBC under K1, then decrypt with K2 and encrypt with K1.
        byte[] x919 = lastBlock(jce("DES/CBC/NoPadding", k1, padded));
        // Decryption under K2 needs its own cipher, because jce only encrypts.
        Cipher d = Cipher.getInstance("DES/ECB/NoPadding");
        d.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexDump.toByteArray(K2), "DES"));
        x919 = jce("DES/ECB/NoPadding", k1, d.doFinal(x919));
        assertEquals(HexDump.toHexString(x919), ANSIx919.mac(K1 + K2, DATA));

        // ECB (UnionPay) MAC: XOR of the blocks as 16 hex chars, DES of the left 8, XOR the right
        // 8, DES again; the first 4 bytes as 8 hex chars.
        byte[] xor = new byte[8];
        for (int i = 0; i < padded.length; i++) {
            // XORs the four 8-byte blocks together, byte by byte, at positions modulo 8.
            xor[i % 8] ^= padded[i];
        }
        // The XOR result becomes 16 ASCII hex characters, and those character bytes, not the raw
        // XOR, are what gets encrypted.
        byte[] hex = HexDump.toHexString(xor).getBytes();
        byte[] left = jce("DES/ECB/NoPadding", k1, Arrays.copyOf(hex, 8));
        byte[] right = Arrays.copyOfRange(hex, 8, 16);
        for (int i = 0; i < 8; i++) {
            right[i] ^= left[i];
        }
        String expected = HexDump.toHexString(jce("DES/ECB/NoPadding", k1, right), 0, 4);
        // EcbMac returns the 8 hex characters as bytes.
        assertEquals(expected, new String(EcbMac.mac(DATA, k1)));
    }

    @Test
    public void pinBlockRoundTrip() {
        String pan = "6222021234567890123";
        byte[] key = HexDump.toByteArray(K1 + K2);
        // Uses the byte-array key overload; the last check uses the hex-string overload with a
        // single-length key.
        byte[] block = ANSIx98.encode("123456", pan, key);
        // Format 0: 06 123456 FF.. XOR 0000 + the 12 PAN digits before the check digit.
        assertEquals("06122662A9876FED", TripleDES.decode(HexDump.toHexString(block), K1 + K2));
        assertEquals("123456", ANSIx98.decode(block, pan, key));
        // A 4-digit PIN under a single-length key round-trips too.
        assertEquals("1234", ANSIx98.decode(ANSIx98.encode("1234", pan, K1), pan, K1));
    }

    @Test
    public void cvn() {
        // The published CVV example: PAN 4123456789012345, expiry 8701, service code 101.
        assertEquals("561", CVN.genCVN("4123456789012345", "8701", "101", K1, K2));
    }

    @Test
    public void rsaSignAndVerify() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair kp = gen.generateKeyPair();
        byte[] data = "pay 100".getBytes();
        byte[] pub = kp.getPublic().getEncoded();

        // The signer takes the PKCS#8 bytes of the private key, and the verifier takes the X.509
        // bytes of the public key.
        byte[] sig = SignUtils.signSHA256WithRSA(kp.getPrivate().getEncoded(), data);
        assertTrue(SignUtils.verifySHA256WithRSA(pub, data, sig));
        // A changed message must fail verification.
        assertFalse(SignUtils.verifySHA256WithRSA(pub, "pay 900".getBytes(), sig));

        File keyFile = File.createTempFile("key", ".pk8");
        keyFile.deleteOnExit();
        Files.write(keyFile.toPath(), kp.getPrivate().getEncoded());
        // The SHA1 signer reads the private key from a file path, which holds the same PKCS#8
        // bytes.
        sig = SignUtils.signSHA1WithRSA(keyFile.getPath(), data);
        assertTrue(SignUtils.verifySHA1WithRSA(pub, data, sig));
        // A SHA1 signature must not verify as SHA256, which shows the two digests really differ.
        assertFalse(SignUtils.verifySHA256WithRSA(pub, data, sig));
    }

    @Test
    public void cbcDesRoundTrip() throws Exception {
        byte[] key = HexDump.toByteArray(K1);
        byte[] enc = CBCDES.encode(DATA, key);
        // Encrypting twice gives the same bytes, so no random IV is involved.
        assertArrayEquals(enc, CBCDES.encode(DATA, key));
        // Matches JDK DES/CBC/PKCS5Padding with jce's zero IV; the 28 bytes pad to 32.
        assertArrayEquals(jce("DES/CBC/PKCS5Padding", key, DATA), enc);
        assertArrayEquals(DATA, CBCDES.decode(enc, key));
    }

    @Test(expected = IllegalArgumentException.class)
    public void desRefusesKeyOfWrongLength() {
        // A 4-character key is expected to be refused.
        DES.encode("4E6F772069732074", "0123");
    }
}
