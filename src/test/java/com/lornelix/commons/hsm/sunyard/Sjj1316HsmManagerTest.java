package com.lornelix.commons.hsm.sunyard;

import static org.junit.Assert.*;

import com.lornelix.commons.crypto.ANSIx919;
import com.lornelix.commons.crypto.TripleDES;
import com.lornelix.commons.hsm.HsmException;
import com.lornelix.commons.hsm.DeviceTestSupport;

import org.junit.Before;
import org.junit.Test;

// The SJJ1316 speaks EBCDIC and has no PIN commands; its check-value command stands in for them.
public class Sjj1316HsmManagerTest extends DeviceTestSupport {

    private Sjj1316HsmManager hsm;

    @Before
    public void start() throws Exception {
        hsm = new Sjj1316HsmManager();
        hsm.setHsmInfo(startDevice(""));
    }

    @Test
    public void createZpkUnderLmkAndZmk() {
        assertSameKeyUnderLmkAndZmk(hsm.createZPK(underLmk(ZMK)));
    }

    @Test
    public void checkValue() {
        assertEquals(TripleDES.encode("0000000000000000", KEY), hsm.getCheckValue(underLmk(KEY)));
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
