package com.lornelix.commons.hsm.keyou;

import static org.junit.Assert.*;

import com.lornelix.commons.crypto.SM4;
import com.lornelix.commons.crypto.SM4Utils;
import com.lornelix.commons.hsm.HsmException;
import com.lornelix.commons.hsm.HsmInfo;
import com.lornelix.commons.hsm.KeyInfo;
import com.lornelix.commons.util.HexDump;

import hsmstub.HsmStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Sjj1214HsmManagerTest {

    private static final byte[] LMK = HexDump.toByteArray(HsmStandIn.TEST_LMK);
    private static final String KEK = "00112233445566778899AABBCCDDEEFF"; // clear
    private static final String KEY = "0123456789ABCDEF1032547698BADCFE"; // clear
    private static final String PAN = "6222020200112233445";

    private HsmStandIn device;
    private Sjj1214HsmManager hsm;

    private static String underLmk(String clear) {
        return HexDump.toHexString(SM4.encode(HexDump.toByteArray(clear), LMK));
    }

    private static String clear(String underLmk) {
        return HexDump.toHexString(SM4.decode(HexDump.toByteArray(underLmk), LMK));
    }

    @Before
    public void start() throws Exception {
        device = new HsmStandIn(0, "SJJ1214:");
        device.start();
        hsm = new Sjj1214HsmManager(new HsmInfo("127.0.0.1", device.port(), 3000));
    }

    @After
    public void stop() throws Exception {
        device.stop();
    }

    @Test
    public void createSm4ZpkUnderLmkAndKek() {
        KeyInfo zpk = hsm.createZPK(underLmk(KEK), "SM4");
        String key = clear(zpk.getCipherByLMK().substring(0, 32));
        assertArrayEquals(HexDump.toByteArray(key),
                SM4.decode(HexDump.toByteArray(zpk.getCipherByZMK().substring(0, 32)), HexDump.toByteArray(KEK)));
        assertEquals(HexDump.toHexString(SM4.encode(new byte[16], HexDump.toByteArray(key))).substring(0, 16),
                zpk.getCipherByLMK().substring(32));
    }

    @Test
    public void sm4PinEncryptsUnderZpkAndDecryptsBack() {
        String block = hsm.encryptPin(underLmk(KEY), "123456", PAN, "SM4");
        assertEquals("123456", SM4Utils.decodePin(HexDump.toByteArray(block), PAN, HexDump.toByteArray(KEY)));
        assertEquals("123456", hsm.decryptPin(underLmk(KEY), block, PAN, "SM4"));
    }

    @Test
    public void sm4MacOfOneBlockIsItsSm4() {
        byte[] block = "sixteen bytes...".getBytes();
        assertEquals(HexDump.toHexString(SM4.encode(block, HexDump.toByteArray(KEY))), hsm.genMac99(block, underLmk(KEY), "SM4"));
    }

    @Test
    public void errorCodeBecomesBundleText() {
        try {
            hsm.createZPK("ZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZ", "SM4"); // not hex
            fail();
        } catch (HsmException e) {
            assertEquals("[15]输入数据无效", e.getMessage());
        }
    }
}
