package com.lornelix.commons.hsm.tass;

import static org.junit.Assert.*;

import com.lornelix.commons.crypto.ANSIx919;
import com.lornelix.commons.crypto.ANSIx98;
import com.lornelix.commons.crypto.TripleDES;
import com.lornelix.commons.hsm.HsmException;
import com.lornelix.commons.hsm.HsmInfo;
import com.lornelix.commons.hsm.KeyInfo;

import hsmstub.HsmStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Sjj1310HsmManagerTest {

    private static final String ZMK = "00112233445566778899AABBCCDDEEFF"; // clear
    private static final String KEY = "0123456789ABCDEF1032547698BADCFE"; // clear
    private static final String KEY2 = "FEDCBA98765432100123456789ABCDEF"; // clear

    private HsmStandIn device;
    private Sjj1310HsmManager hsm;

    private static String underLmk(String clear) {
        return TripleDES.encode(clear, HsmStandIn.TEST_LMK);
    }

    @Before
    public void start() throws Exception {
        device = new HsmStandIn(0, "TASS");
        device.start();
        hsm = new Sjj1310HsmManager();
        hsm.setHsmInfo(new HsmInfo("127.0.0.1", device.port(), 3000));
        hsm.setHeader("TASS");
    }

    @After
    public void stop() throws Exception {
        device.stop();
    }

    @Test
    public void createZpkUnderLmkAndZmk() {
        KeyInfo zpk = hsm.createZPK(underLmk(ZMK));
        String clear = TripleDES.decode(zpk.getCipherByLMK().substring(0, 32), HsmStandIn.TEST_LMK);
        assertEquals(clear, TripleDES.decode(zpk.getCipherByZMK().substring(0, 32), ZMK));
        assertEquals(TripleDES.encode("0000000000000000", clear), zpk.getCipherByLMK().substring(32));
    }

    @Test
    public void translatePinBlockBetweenZpksAndPans() {
        String block = ANSIx98.encode("123456", "6222020200112233445", KEY);
        String out = hsm.convertPin(block, underLmk(KEY), underLmk(KEY2), "6222020200112233445", "6222020200998877665");
        assertEquals("123456", ANSIx98.decode(out, "6222020200998877665", KEY2));
    }

    @Test
    public void macX919() {
        byte[] data = "a message to authenticate".getBytes();
        assertEquals(ANSIx919.mac(KEY, data), hsm.genMac919(data, underLmk(KEY)));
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
