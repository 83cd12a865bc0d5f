package com.lornelix.commons.hsm.tass;

import static org.junit.Assert.*;

import com.lornelix.commons.crypto.ANSIx919;
import com.lornelix.commons.crypto.ANSIx98;
import com.lornelix.commons.hsm.HsmException;
import com.lornelix.commons.hsm.DeviceTestSupport;

import org.junit.Before;
import org.junit.Test;

public class Sjj1310HsmManagerTest extends DeviceTestSupport {

    private static final String KEY2 = "FEDCBA98765432100123456789ABCDEF"; // clear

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
