package com.lornelix.commons.hsm.wst;

import static org.junit.Assert.*;

import com.lornelix.commons.hsm.FakeHsm;
import com.lornelix.commons.hsm.HsmException;
import com.lornelix.commons.hsm.KeyInfo;
import com.lornelix.commons.util.HexDump;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Sjl05HsmManagerTest {

    private static final String ZMK = "0123456789ABCDEF0123456789ABCDEF";
    private static final String PAN = "6222020200112233445";

    private FakeHsm device;
    private Sjl05HsmManager hsm;

    // binary replies: 'A' + result, or another byte + the error code byte
    private static byte[] answer(byte[] req) {
        String hex = HexDump.toHexString(req);
        if (hex.contains("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")) return new byte[] {'E', 0x15};
        switch (hex.substring(0, 4)) {
            case "D106": return HexDump.toByteArray("41" + "08" + "1111111111111111" + "CCCCCCCCCCCCCCCC");
            case "D104": return HexDump.toByteArray("41" + "10" + "22222222222222222222222222222222" + "CCCCCCCCCCCCCCCC");
            case "D122": return HexDump.toByteArray("41" + "0123456789ABCDEF");
            case "D132": return HexDump.toByteArray("41" + "1122334455667788");
            default: return new byte[] {'E', 0x68};
        }
    }

    @Before
    public void start() throws Exception {
        device = new FakeHsm(Sjl05HsmManagerTest::answer);
        hsm = new Sjl05HsmManager();
        hsm.setHsmInfo(device.info());
        hsm.setZmk(ZMK);
    }

    @After
    public void stop() throws Exception {
        device.close();
    }

    @Test
    public void createSingleLengthTak() {
        KeyInfo tak = hsm.createTAK(ZMK);
        assertEquals("D1060812", HexDump.toHexString(device.requests.get(0)));
        // D104: single-length flag 08 with an 8-byte key, then 08 and the check value
        assertEquals("D104" + "08" + "10" + "FFFF" + "12" + ZMK + "1111111111111111" + "08" + "CCCCCCCCCCCCCCCC",
                HexDump.toHexString(device.requests.get(1)));
        assertEquals("1111111111111111" + "0000000000000000" + "CCCCCCCCCCCCCCCC", tak.getCipherByLMK());
        assertEquals("2222222222222222" + "0000000000000000" + "CCCCCCCCCCCCCCCC", tak.getCipherByZMK());
    }

    @Test
    public void encryptPin() {
        assertEquals("0123456789ABCDEF", hsm.encryptPin(ZMK, "123456", PAN));
        assertEquals("D122" + "10" + ZMK + "01" + "06" + HexDump.toHexString(("123456" + PAN).getBytes()),
                HexDump.toHexString(device.requests.get(0)));
    }

    @Test
    public void macX919() {
        assertEquals("1122334455667788", hsm.genMac919("abc".getBytes(), ZMK));
        assertEquals("D132" + "03" + "10" + ZMK + "0000000000000000" + "0003" + "616263",
                HexDump.toHexString(device.requests.get(0)));
    }

    @Test
    public void errorCodeBecomesBundleText() {
        try {
            hsm.encryptPin("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF", "123456", PAN);
            fail();
        } catch (HsmException e) {
            assertEquals("[15]输入数据无效", e.getMessage());
        }
    }
}
