/*
 * Checks the manager against the device from startDevice. It covers ZPK creation under a ZMK, key
 * check values, X9.19 MACs, RSA key generation, signing and verification, and importing an
 * RSA-encrypted key under the LMK. Results are compared with the software crypto classes and the
 * JCE. A device error code must come back as bracketed bundle text.
 */
package com.lornelix.commons.hsm.sunyard;

import static org.junit.Assert.*;

import com.lornelix.commons.crypto.ANSIx919;
import com.lornelix.commons.crypto.KeyPair;
import com.lornelix.commons.crypto.TripleDES;
import com.lornelix.commons.hsm.HsmException;
import com.lornelix.commons.hsm.DeviceTestSupport;
import com.lornelix.commons.util.HexDump;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;

// The SJJ1316 speaks EBCDIC and has no PIN commands; its check-value command stands in for them.
public class Sjj1316HsmManagerTest extends DeviceTestSupport {

    private Sjj1316HsmManager hsm;

    @Before
    public void start() throws Exception {
        hsm = new Sjj1316HsmManager();
        // The manager is built with no arguments, and its device connection is set afterwards
        // through setHsmInfo.
        hsm.setHsmInfo(startDevice(""));
    }

    @Test
    public void createZpkUnderLmkAndZmk() {
        assertSameKeyUnderLmkAndZmk(hsm.createZPK(underLmk(ZMK)));
    }

    @Test
    public void checkValue() {
        // The check value is the TripleDES encryption of a zero block under the clear KEY.
        assertEquals(TripleDES.encode("0000000000000000", KEY), hsm.getCheckValue(underLmk(KEY)));
    }

    @Test
    public void macX919() {
        byte[] data = "a message to authenticate".getBytes();
        assertEquals(ANSIx919.mac(KEY, data), hsm.genMac919(data, underLmk(KEY)));
    }

    @Test
    public void rsaKeyPairSignsVerifiesAndImportsAKey() throws Exception {
        // The public key comes back as X.509 SubjectPublicKeyInfo bytes, so the JCE can load it
        // and verify the device's signature on its own.
        KeyPair pair = hsm.generateKeyPair();
        PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pair.getPublicKeyBytes()));
        byte[] data = "a message to sign".getBytes();
        byte[] sign = hsm.sign(pair, data, "SHA256WithRSA");
        Signature jce = Signature.getInstance("SHA256withRSA");
        jce.initVerify(pub);
        jce.update(data);
        assertTrue(jce.verify(sign));
        assertTrue(hsm.verifySign(pair, data, sign, "SHA256WithRSA"));
        // Flipping the low bit of the last signature byte must make verification fail.
        sign[sign.length - 1] ^= 1;
        assertFalse(hsm.verifySign(pair, data, sign, "SHA256WithRSA"));

        // KEY is encrypted with the public key using PKCS#1 v1.5 padding. The private key imports
        // it as the LMK cryptogram followed by its check value.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, pub);
        String keyByPub = HexDump.toHexString(rsa.doFinal(HexDump.toByteArray(KEY)));
        assertEquals(underLmk(KEY) + TripleDES.encode("0000000000000000", KEY),
                hsm.convertKeyToLMK(pair.getPrivateKey(), keyByPub, "000", "RSA"));
    }

    @Test
    public void errorCodeBecomesBundleText() {
        try {
            hsm.createZPK("ZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZ"); // not hex
            fail();
        } catch (HsmException e) {
            assertEquals("[15]输入数据无效", e.getMessage());
        }
    }
}
