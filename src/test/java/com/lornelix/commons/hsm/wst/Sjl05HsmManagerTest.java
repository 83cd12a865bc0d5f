package com.lornelix.commons.hsm.wst;

import static org.junit.Assert.*;

import com.lornelix.commons.crypto.ANSIx919;
import com.lornelix.commons.crypto.ANSIx98;
import com.lornelix.commons.crypto.DES;
import com.lornelix.commons.crypto.TripleDES;
import com.lornelix.commons.hsm.HsmException;
import com.lornelix.commons.hsm.HsmInfo;
import com.lornelix.commons.hsm.KeyInfo;

import hsmstub.HsmStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Sjl05HsmManagerTest {

    private static final String ZMK = "00112233445566778899AABBCCDDEEFF"; // clear
    private static final String KEY = "0123456789ABCDEF1032547698BADCFE"; // clear
    private static final String PAN = "6222020200112233445";

    private HsmStandIn device;
    private Sjl05HsmManager hsm;

    private static String underLmk(String clear) {
        return TripleDES.encode(clear, HsmStandIn.TEST_LMK);
    }

    @Before
    public void start() throws Exception {
        device = new HsmStandIn(0, "");
        device.start();
        hsm = new Sjl05HsmManager();
        hsm.setHsmInfo(new HsmInfo("127.0.0.1", device.port(), 3000));
    }

    @After
    public void stop() throws Exception {
        device.stop();
    }

    @Test
    public void singleLengthTakUnderLmkAndZmk() {
        KeyInfo tak = hsm.createTAK(underLmk(ZMK));
        String clear = TripleDES.decode(tak.getCipherByLMK().substring(0, 16), HsmStandIn.TEST_LMK);
        assertEquals("0000000000000000", tak.getCipherByZMK().substring(16, 32));
        assertEquals(clear, TripleDES.decode(tak.getCipherByZMK().substring(0, 16), ZMK));
        assertEquals(DES.encode("0000000000000000", clear), tak.getCipherByLMK().substring(32));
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
    public void wrongCheckValueIsRefused() {
        try {
            hsm.convertKeyToZMK(underLmk(ZMK), underLmk(KEY) + "FFFFFFFFFFFFFFFF", "11");
            fail();
        } catch (HsmException e) {
            assertEquals("[01]校验失败", e.getMessage());
        }
    }
}
