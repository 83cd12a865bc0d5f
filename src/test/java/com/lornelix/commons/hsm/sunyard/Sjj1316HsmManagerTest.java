package com.lornelix.commons.hsm.sunyard;

import static org.junit.Assert.*;

import com.lornelix.commons.crypto.ANSIx919;
import com.lornelix.commons.crypto.TripleDES;
import com.lornelix.commons.hsm.HsmException;
import com.lornelix.commons.hsm.HsmInfo;
import com.lornelix.commons.hsm.KeyInfo;

import hsmstub.HsmStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The SJJ1316 speaks EBCDIC and has no PIN commands; its check-value command stands in for them.
public class Sjj1316HsmManagerTest {

    private static final String ZMK = "00112233445566778899AABBCCDDEEFF"; // clear
    private static final String KEY = "0123456789ABCDEF1032547698BADCFE"; // clear

    private HsmStandIn device;
    private Sjj1316HsmManager hsm;

    private static String underLmk(String clear) {
        return TripleDES.encode(clear, HsmStandIn.TEST_LMK);
    }

    @Before
    public void start() throws Exception {
        device = new HsmStandIn(0, "");
        device.start();
        hsm = new Sjj1316HsmManager();
        hsm.setHsmInfo(new HsmInfo("127.0.0.1", device.port(), 3000));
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
