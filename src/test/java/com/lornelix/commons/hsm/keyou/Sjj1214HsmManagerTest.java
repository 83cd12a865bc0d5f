/*
 * Tests Sjj1214HsmManager against the device started by DeviceTestSupport with the SJJ1214:
 * header. It covers SM4 keys, PINs and MACs, key conversions between DES, SM4 and RSA-wrapped
 * forms, RSA signing, and error text. Expected values are built locally with SM4, DES and
 * TripleDES under the test LMK, so each check shows that what the device returned decrypts to the
 * known clear key.
 */
package com.lornelix.commons.hsm.keyou;

import static org.junit.Assert.*;

import com.lornelix.commons.crypto.ANSIx98;
import com.lornelix.commons.crypto.DES;
import com.lornelix.commons.crypto.KeyPair;
import com.lornelix.commons.crypto.SM4;
import com.lornelix.commons.crypto.SM4Utils;
import com.lornelix.commons.crypto.TripleDES;
import com.lornelix.commons.hsm.HsmException;
import com.lornelix.commons.hsm.DeviceTestSupport;
import com.lornelix.commons.hsm.KeyInfo;
import com.lornelix.commons.util.HexDump;

import hsmstub.HsmStandIn;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;

public class Sjj1214HsmManagerTest extends DeviceTestSupport {

    /**
     * The test LMK as bytes for SM4; DES keys use its hex form through underLmk.
     */
    private static final byte[] LMK = HexDump.toByteArray(HsmStandIn.TEST_LMK);
    private static final String KEK = "00112233445566778899AABBCCDDEEFF"; // clear

    private Sjj1214HsmManager hsm;

    /**
     * Gives the SM4 form under the LMK, with no check value appended.
     */
    private static String sm4UnderLmk(String clear) {
        return HexDump.toHexString(SM4.encode(HexDump.toByteArray(clear), LMK));
    }

    private static String clear(String underLmk) {
        return HexDump.toHexString(SM4.decode(HexDump.toByteArray(underLmk), LMK));
    }

    @Before
    public void start() throws Exception {
        // Each test gets a fresh device, and DeviceTestSupport's @After stops it.
        hsm = new Sjj1214HsmManager(startDevice("SJJ1214:"));
    }

    @Test
    public void createSm4ZpkUnderLmkAndKek() {
        KeyInfo zpk = hsm.createZPK(sm4UnderLmk(KEK), "SM4");
        // The first 32 hex characters are the key under the LMK, and the rest is its check value.
        String key = clear(zpk.getCipherByLMK().substring(0, 32));
        assertArrayEquals(HexDump.toByteArray(key),
                SM4.decode(HexDump.toByteArray(zpk.getCipherByZMK().substring(0, 32)), HexDump.toByteArray(KEK)));
        // The check value is the first 16 hex characters of SM4 over a zero block under the clear
        // key.
        assertEquals(HexDump.toHexString(SM4.encode(new byte[16], HexDump.toByteArray(key))).substring(0, 16),
                zpk.getCipherByLMK().substring(32));
    }

    @Test
    public void sm4PinEncryptsUnderZpkAndDecryptsBack() {
        String block = hsm.encryptPin(sm4UnderLmk(KEY), "123456", PAN, "SM4");
        // The block is checked twice: locally with SM4Utils.decodePin under the clear KEY, and
        // through the device's decryptPin.
        assertEquals("123456", SM4Utils.decodePin(HexDump.toByteArray(block), PAN, HexDump.toByteArray(KEY)));
        assertEquals("123456", hsm.decryptPin(sm4UnderLmk(KEY), block, PAN, "SM4"));
    }

    @Test
    public void sm4MacOfOneBlockIsItsSm4() {
        byte[] block = "sixteen bytes...".getBytes();
        // A 16-byte message is a single SM4 block, so the MAC is just its SM4 encryption under
        // KEY.
        assertEquals(HexDump.toHexString(SM4.encode(block, HexDump.toByteArray(KEY))), hsm.genMac99(block, sm4UnderLmk(KEY), "SM4"));
    }

    @Test
    public void convertsKeysAndSignsWithItsKeyPair() throws Exception {
        byte[] key = HexDump.toByteArray(KEY);
        // The SM4 form of KEY under the LMK followed by its 16-hex-character check value, which is
        // the result each SM4 conversion below must give.
        String sm4Key = sm4UnderLmk(KEY) + HexDump.toHexString(SM4.encode(new byte[16], key)).substring(0, 16);
        String underKek = HexDump.toHexString(SM4.encode(key, HexDump.toByteArray(KEK)));
        String single = "0123456789ABCDEF";
        // A single-length key under the ZMK becomes a DES key under the LMK, followed by its DES
        // check value.
        assertEquals(underLmk(single) + DES.encode("0000000000000000", single),
                hsm.convertKeyToLMK(underLmk(ZMK), TripleDES.encode(single, ZMK), "001", "DES"));
        assertEquals(sm4Key, hsm.convertKeyToLMK(underKek, sm4UnderLmk(KEK), "000", "SM4"));
        // KEY converted from its 3DES LMK form must give the same SM4 result.
        assertEquals(sm4Key, hsm.convertKeyFrom3DESToSM4(underLmk(KEY), "000"));
        // Converting to the KEK gives the key under the KEK, followed by the same check value.
        assertEquals(underKek + sm4Key.substring(32), hsm.convertKeyToZMK(sm4UnderLmk(KEK), sm4UnderLmk(KEY), "000", "R"));
        // A PIN block built by ANSIx98 under the 3DES KEY comes back as an SM4 block under the
        // KEK.
        String block = hsm.convertPin(underLmk(KEY), sm4UnderLmk(KEK), ANSIx98.encode("2718", PAN, KEY), PAN, PAN, "DESede", "SM4");
        assertEquals("2718", SM4Utils.decodePin(HexDump.toByteArray(block), PAN, HexDump.toByteArray(KEK)));

        KeyPair pair = hsm.generateKeyPair();
        PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pair.getPublicKeyBytes()));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, pub);
        String wrapped = HexDump.toHexString(rsa.doFinal(key)); // the key under the public key
        // BigInteger.toByteArray can add a leading zero sign byte when the top bit of the modulus
        // is set.
        String modulus = HexDump.toHexString(((RSAPublicKey) pub).getModulus().toByteArray());
        // With mode X the unwrapped key comes back in 3DES form under the LMK; with R, in the SM4
        // form.
        assertEquals(underLmk(KEY) + TripleDES.encode("0000000000000000", KEY), hsm.convertKeyToLMK(wrapped, modulus, "000", "RSA", "X"));
        assertEquals(sm4Key, hsm.convertKeyToLMK(wrapped, modulus, "000", "RSA", "R"));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(pub);
        byte[] data = "a message to sign".getBytes();
        verifier.update(data);
        assertTrue(verifier.verify(hsm.sign(pair, data, "SHA256WithRSA")));
    }

    @Test
    public void errorCodeBecomesBundleText() {
        try {
            hsm.createZPK("ZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZ", "SM4"); // not hex
            fail();
        } catch (HsmException e) {
            // The device's error code appears in brackets before the text looked up for it.
            assertEquals("[15]输入数据无效", e.getMessage());
        }
    }
}
