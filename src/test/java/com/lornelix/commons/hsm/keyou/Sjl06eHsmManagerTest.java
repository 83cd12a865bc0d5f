package com.lornelix.commons.hsm.keyou;

import static org.junit.Assert.*;

import com.lornelix.commons.hsm.FakeHsm;
import com.lornelix.commons.hsm.HsmException;
import com.lornelix.commons.hsm.KeyInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Sjl06eHsmManagerTest {

    private static final String H = "JWSJL06E";
    private static final String ZMK = "0123456789ABCDEF0123456789ABCDEF";
    private static final String K1 = "11111111111111111111111111111111";
    private static final String K2 = "22222222222222222222222222222222";
    private static final String KCV = "ABCDEF0123456789";
    private static final String PAN = "6222020200112233445"; // 12 digits used: 020011223344

    private FakeHsm device;
    private Sjl06eHsmManager hsm;

    // answers like an SJL06E: header + (cmd+1) + "00" + payload; "15" for a ZMK of all F
    private static String answer(String req) {
        String cmd = req.substring(8, 10);
        String data = req.substring(10);
        String rsp = H + cmd.charAt(0) + (char) (cmd.charAt(1) + 1);
        if (data.contains("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")) return rsp + "15";
        if (data.contains("EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE")) return rsp + "99";
        switch (cmd) {
            case "A0": return rsp + "00X" + K1 + "X" + K2 + KCV;
            case "BA": return rsp + "00" + "L123456";
            case "JG": return rsp + "00" + "0123456789ABCDEF";
            case "JE": return rsp + "00" + "L123456";
            case "NG": return rsp + "00" + "123456";
            case "MS": return rsp + "00" + "1122334455667788";
            default: return H + "ZZ" + "68";
        }
    }

    @Before
    public void start() throws Exception {
        device = new FakeHsm(b -> answer(new String(b)).getBytes());
        hsm = new Sjl06eHsmManager(ZMK, device.info());
    }

    @After
    public void stop() throws Exception {
        device.close();
    }

    @Test
    public void createKeyParsesA1() {
        KeyInfo zpk = hsm.createZPK(ZMK + KCV);
        assertEquals(H + "A0" + "1001XX" + ZMK + "X", device.request(0));
        assertEquals(K1 + KCV, zpk.getCipherByLMK());
        assertEquals(K2 + KCV, zpk.getCipherByZMK());
    }

    @Test
    public void pinEncryptAndDecrypt() {
        assertEquals("0123456789ABCDEF", hsm.encryptPin(K1, "123456", PAN));
        assertEquals(H + "BA" + "123456FFF" + "020011223344", device.request(0));
        assertEquals(H + "JG" + "X" + K1 + "01" + "020011223344" + "L123456", device.request(1));

        assertEquals("123456", hsm.decryptPin(K1, "0123456789ABCDEF", PAN));
        assertEquals(H + "JE" + "X" + K1 + "0123456789ABCDEF01020011223344", device.request(2));
        assertEquals(H + "NG" + "020011223344L123456", device.request(3));
    }

    @Test
    public void macX919() {
        assertEquals("1122334455667788", hsm.genMac919("abc".getBytes(), K1));
        assertEquals(H + "MS" + "0111X" + K1 + "0003616263", device.request(0));
    }

    @Test
    public void errorCodesBecomeBundleTexts() {
        try {
            hsm.createZPK("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
            fail();
        } catch (HsmException e) {
            assertEquals("[15]输入数据无效", e.getMessage());
        }
        try {
            hsm.createZPK("EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
            fail();
        } catch (HsmException e) {
            assertEquals("[99]未知错误", e.getMessage());
        }
    }
}
