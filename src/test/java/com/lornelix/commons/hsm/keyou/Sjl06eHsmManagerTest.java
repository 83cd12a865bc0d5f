package com.lornelix.commons.hsm.keyou;

import static org.junit.Assert.*;

import com.lornelix.commons.crypto.ANSIx919;
import com.lornelix.commons.crypto.ANSIx98;
import com.lornelix.commons.hsm.HsmException;
import com.lornelix.commons.hsm.DeviceTestSupport;

import org.junit.Before;
import org.junit.Test;

public class Sjl06eHsmManagerTest extends DeviceTestSupport {

    private Sjl06eHsmManager hsm;

    @Before
    public void start() throws Exception {
        hsm = new Sjl06eHsmManager(underLmk(ZMK), startDevice("JWSJL06E"));
    }

    @Test
    public void createZpkUnderLmkAndZmk() {
        assertSameKeyUnderLmkAndZmk(hsm.createZPK(underLmk(ZMK)));
    }

    @Test
    public void pinEncryptsUnderZpkAndDecryptsBack() {
        String block = hsm.encryptPin(underLmk(KEY), "123456", PAN);
        assertEquals("123456", ANSIx98.decode(block, PAN, KEY));
        assertEquals("123456", hsm.decryptPin(underLmk(KEY), block, PAN));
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
