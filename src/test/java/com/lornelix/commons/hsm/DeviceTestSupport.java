package com.lornelix.commons.hsm;

import static org.junit.Assert.assertEquals;

import com.lornelix.commons.crypto.TripleDES;

import hsmstub.HsmStandIn;

import org.junit.After;

/**
 * What the device managers' tests share: the HSM stand-in on a free port, clear test keys and
 * their forms under the stand-in's LMK.
 */
public abstract class DeviceTestSupport {

    protected static final String ZMK = "00112233445566778899AABBCCDDEEFF"; // clear
    protected static final String KEY = "0123456789ABCDEF1032547698BADCFE"; // clear
    protected static final String PAN = "6222020200112233445";

    protected HsmStandIn device;

    protected HsmInfo startDevice(String header) throws Exception {
        device = new HsmStandIn(0, header);
        device.start();
        return new HsmInfo("127.0.0.1", device.port(), 3000);
    }

    @After
    public void stopDevice() throws Exception {
        device.stop();
    }

    protected static String underLmk(String clear) {
        return TripleDES.encode(clear, HsmStandIn.TEST_LMK);
    }

    /** A double-length key: the same key under the LMK and under the ZMK, and its check value. */
    protected static void assertSameKeyUnderLmkAndZmk(KeyInfo key) {
        String clear = TripleDES.decode(key.getCipherByLMK().substring(0, 32), HsmStandIn.TEST_LMK);
        assertEquals(clear, TripleDES.decode(key.getCipherByZMK().substring(0, 32), ZMK));
        assertEquals(TripleDES.encode("0000000000000000", clear), key.getCipherByLMK().substring(32));
    }
}
