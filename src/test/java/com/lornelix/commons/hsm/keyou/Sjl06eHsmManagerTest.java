/*
 * Runs the manager against the device returned by startDevice and checks its results against the
 * software crypto classes. The checks cover ZPK creation under the ZMK, PIN blocks in ANSI X9.8
 * form, key translation between ZMK and LMK, X9.19 MACs, and the mapping of a device error code to
 * message text. The ZMK under the LMK is given to the constructor, and keys are passed to each
 * call as LMK cryptograms built by underLmk. start builds a new manager before every test, so no
 * manager state carries from one test to the next.
 */
package com.lornelix.commons.hsm.keyou;

import static org.junit.Assert.*;

import com.lornelix.commons.crypto.ANSIx919;
import com.lornelix.commons.crypto.ANSIx98;
import com.lornelix.commons.crypto.TripleDES;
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
        // The PINs are 4, 6 and 12 digits long, so the PIN length field in the block takes several
        // values. Each block is first decoded in software with the clear KEY and then decrypted by
        // the device.
        for (String pin : new String[] {"4096", "123456", "271828182845"}) {
            String block = hsm.encryptPin(underLmk(KEY), pin, PAN);
            assertEquals(pin, ANSIx98.decode(block, PAN, KEY));
            assertEquals(pin, hsm.decryptPin(underLmk(KEY), block, PAN));
        }
    }

    @Test
    public void zpkWithItsCheckValueAsCreateZpkGivesIt() {
        String zpk = hsm.createZPK(underLmk(ZMK)).getCipherByLMK();
        String block = hsm.encryptPin(zpk, "2718", PAN);
        assertEquals("2718", hsm.decryptPin(zpk, block, PAN));
        // The argument order is source key, destination key, block, PAN. A block built in software
        // under KEY is moved under the new ZPK and must still hold the same PIN.
        String moved = hsm.convertPin(underLmk(KEY), zpk, ANSIx98.encode("2718", PAN, KEY), PAN);
        assertEquals("2718", hsm.decryptPin(zpk, moved, PAN));
    }

    @Test
    public void convertKeyBetweenZmkAndLmk() {
        // The check value is the full TripleDES encryption of sixteen zero hex digits under the
        // clear KEY. Both conversions must return the key cryptogram with this value appended.
        String kcv = TripleDES.encode("0000000000000000", KEY);
        assertEquals(underLmk(KEY) + kcv, hsm.convertKeyToLMK(underLmk(ZMK), TripleDES.encode(KEY, ZMK), "001"));
        assertEquals(TripleDES.encode(KEY, ZMK) + kcv, hsm.convertKeyToZMK(underLmk(ZMK), underLmk(KEY), "001"));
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
            // The device code appears in brackets before the bundle text looked up for it, so the
            // message carries both the code and its meaning.
            assertEquals("[15]输入数据无效", e.getMessage());
        }
    }
}
