/*
 * Checks the manager against the device from startDevice. It covers single-length TAK creation,
 * PIN encryption, X9.19 and ECB MACs, and refusal of a key whose check value does not match. Clear
 * values are recovered with the shared test LMK or the clear KEY and ZMK.
 */
package com.lornelix.commons.hsm.wst;

import static org.junit.Assert.*;

import com.lornelix.commons.crypto.ANSIx919;
import com.lornelix.commons.crypto.ANSIx98;
import com.lornelix.commons.crypto.DES;
import com.lornelix.commons.crypto.EcbMac;
import com.lornelix.commons.crypto.TripleDES;
import com.lornelix.commons.hsm.HsmException;
import com.lornelix.commons.hsm.DeviceTestSupport;
import com.lornelix.commons.hsm.KeyInfo;

import hsmstub.HsmStandIn;

import org.junit.Before;
import org.junit.Test;

public class Sjl05HsmManagerTest extends DeviceTestSupport {

    private Sjl05HsmManager hsm;

    @Before
    public void start() throws Exception {
        hsm = new Sjl05HsmManager();
        hsm.setHsmInfo(startDevice(""));
    }

    @Test
    public void singleLengthTakUnderLmkAndZmk() {
        // The TAK is single length. Its LMK form keeps the 16-hex cryptogram first and the check
        // value from position 32.
        KeyInfo tak = hsm.createTAK(underLmk(ZMK));
        String clear = TripleDES.decode(tak.getCipherByLMK().substring(0, 16), HsmStandIn.TEST_LMK);
        // In the ZMK form, the 16-hex cryptogram is followed by 16 zero digits.
        assertEquals("0000000000000000", tak.getCipherByZMK().substring(16, 32));
        assertEquals(clear, TripleDES.decode(tak.getCipherByZMK().substring(0, 16), ZMK));
        // The check value is single DES of a zero block under the clear TAK.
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
    public void ecbMacIsTheHexOfItsCharacters() {
        byte[] data = "a message to authenticate".getBytes();
        // The ECB MAC uses only the left half of KEY, its first 16 hex digits.
        assertEquals(EcbMac.mac(data, KEY.substring(0, 16)), hsm.genMacEcb(data, underLmk(KEY)));
    }

    @Test
    public void wrongCheckValueIsRefused() {
        try {
            // The appended check value does not match the key, so the device refuses it with code
            // 01.
            hsm.convertKeyToZMK(underLmk(ZMK), underLmk(KEY) + "FFFFFFFFFFFFFFFF", "11");
            fail();
        } catch (HsmException e) {
            assertEquals("[01]校验失败", e.getMessage());
        }
    }
}
