/*
 * Checks the manager against the device from startDevice. It covers ZPK creation, moving a PIN
 * block between two ZPKs and two PANs, X9.19 MACs, importing RSA-encrypted keys as TripleDES or
 * SM4 LMK cryptograms, and creating an SM4 ZMK. SM4 results are decrypted directly with the LMK
 * bytes to recover the clear key. A header is set on the manager after the device connection.
 */
package com.lornelix.commons.hsm.tass;

import static org.junit.Assert.*;

import com.lornelix.commons.crypto.ANSIx919;
import com.lornelix.commons.crypto.ANSIx98;
import com.lornelix.commons.crypto.KeyPair;
import com.lornelix.commons.crypto.SM4;
import com.lornelix.commons.crypto.TripleDES;
import com.lornelix.commons.hsm.HsmException;
import com.lornelix.commons.hsm.DeviceTestSupport;
import com.lornelix.commons.hsm.KeyInfo;
import com.lornelix.commons.util.HexDump;

import hsmstub.HsmStandIn;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;

public class Sjj1310HsmManagerTest extends DeviceTestSupport {

    /**
     * Second clear key, used as the destination ZPK.
     */
    private static final String KEY2 = "FEDCBA98765432100123456789ABCDEF"; // clear
    private static final byte[] LMK = HexDump.toByteArray(HsmStandIn.TEST_LMK);

    private Sjj1310HsmManager hsm;

    @Before
    public void start() throws Exception {
        hsm = new Sjj1310HsmManager();
        hsm.setHsmInfo(startDevice("TASS"));
        hsm.setHeader("TASS");
    }

    @Test
    public void createZpkUnderLmkAndZmk() {
        assertSameKeyUnderLmkAndZmk(hsm.createZPK(underLmk(ZMK)));
    }

    @Test
    public void translatePinBlockBetweenZpksAndPans() {
        String block = ANSIx98.encode("123456", "6222020200112233445", KEY);
        // For this manager the block comes first, then the source and destination keys, then the
        // source and destination PANs.
        String out = hsm.convertPin(block, underLmk(KEY), underLmk(KEY2), "6222020200112233445", "6222020200998877665");
        // The new block must decode under KEY2 bound to the second PAN.
        assertEquals("123456", ANSIx98.decode(out, "6222020200998877665", KEY2));
    }

    @Test
    public void macX919() {
        byte[] data = "a message to authenticate".getBytes();
        assertEquals(ANSIx919.mac(KEY, data), hsm.genMac919(data, underLmk(KEY)));
    }

    @Test
    public void rsaKeyPairImportsKeysAndKeyGoesUnderZmk() throws Exception {
        KeyPair pair = hsm.generateKeyPair(1024);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pair.getPublicKeyBytes())));
        String keyByPub = HexDump.toHexString(rsa.doFinal(HexDump.toByteArray(KEY)));
        String kcv = TripleDES.encode("0000000000000000", KEY);
        // Here the public key is passed, and the result is the LMK cryptogram followed by the
        // TripleDES check value.
        assertEquals(underLmk(KEY) + kcv, hsm.convertKeyToLMK(pair.getPublicKey(), keyByPub, "000", "RSA"));
        // The extra R argument returns the key as an SM4 cryptogram under the LMK. Its first 32
        // hex digits decrypt with SM4 to KEY.
        String sm4 = hsm.convertKeyToLMK(pair.getPublicKey(), keyByPub, "000", "RSA", "R");
        assertEquals(KEY, HexDump.toHexString(SM4.decode(HexDump.toByteArray(sm4.substring(0, 32)), LMK)));

        assertEquals(TripleDES.encode(KEY, ZMK) + kcv, hsm.convertKeyToZMK(underLmk(ZMK), underLmk(KEY), "000"));
    }

    @Test
    public void sm4ZmkUnderLmkAndZmk() {
        byte[] zmk = HexDump.toByteArray(ZMK);
        // The ZMK is given SM4-encrypted under the LMK. The new key's LMK and ZMK forms must
        // decrypt to the same clear key.
        KeyInfo key = hsm.createZMK(HexDump.toHexString(SM4.encode(zmk, LMK)), "SM4");
        byte[] clear = SM4.decode(HexDump.toByteArray(key.getCipherByLMK().substring(0, 32)), LMK);
        assertArrayEquals(clear, SM4.decode(HexDump.toByteArray(key.getCipherByZMK().substring(0, 32)), zmk));
        // The SM4 check value is the first 16 hex digits of the SM4 encryption of a zero block
        // under the clear key.
        assertEquals(HexDump.toHexString(SM4.encode(new byte[16], clear)).substring(0, 16), key.getCipherByLMK().substring(32));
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
