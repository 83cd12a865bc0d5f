package com.lornelix.commons.hsm.keyou;

import static org.junit.Assert.*;

import com.lornelix.commons.hsm.FakeHsm;
import com.lornelix.commons.hsm.HsmException;
import com.lornelix.commons.hsm.KeyInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Sjj1214HsmManagerTest {

    private static final String H = "SJJ1214:";
    private static final String KEY = "0123456789ABCDEF0123456789ABCDEF";
    private static final String K1 = "11111111111111111111111111111111";
    private static final String K2 = "22222222222222222222222222222222";
    private static final String KCV = "ABCDEF0123456789";

    private FakeHsm device;
    private Sjj1214HsmManager hsm;

    private static String answer(String req) {
        String cmd = req.substring(8, 10);
        String rsp = H + cmd.charAt(0) + (char) (cmd.charAt(1) + 1);
        if (req.contains("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")) return rsp + "15";
        switch (cmd) {
            case "WI": return rsp + "00S" + K1 + "S" + K2 + KCV;
            case "WW": return rsp + "00S" + "SM4PINUNDERLMK01";
            case "WX": return rsp + "00S" + K2;
            case "W9": return rsp + "00" + K1;
            default: return H + "ZZ" + "68";
        }
    }

    @Before
    public void start() throws Exception {
        device = new FakeHsm(b -> answer(new String(b)).getBytes());
        hsm = new Sjj1214HsmManager(device.info());
    }

    @After
    public void stop() throws Exception {
        device.close();
    }

    @Test
    public void createSm4KeyWithWI() {
        KeyInfo zpk = hsm.createZPK(KEY, "SM4");
        assertEquals(H + "WI" + "1001S" + KEY, device.request(0));
        assertEquals(K1 + KCV, zpk.getCipherByLMK());
        assertEquals(K2 + KCV, zpk.getCipherByZMK());
    }

    @Test
    public void sm4PinGoesThroughWWThenWX() {
        assertEquals(K2, hsm.encryptPin(K1, "123456", "6222020200112233445", "SM4"));
        assertEquals(H + "WW" + "S0" + "123456F;" + "020011223344", device.request(0));
        assertEquals(H + "WX" + "S0S" + K1 + "SM4PINUNDERLMK01;01020011223344", device.request(1));
    }

    @Test
    public void sm4MacWithW9() {
        assertEquals(K1, hsm.genMac99("abc".getBytes(), KEY, "SM4"));
        assertEquals(H + "W9" + "1" + KEY + "11" + "0003616263", device.request(0));
    }

    @Test
    public void errorCodeBecomesBundleText() {
        try {
            hsm.createZPK("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF", "SM4");
            fail();
        } catch (HsmException e) {
            assertEquals("[15]输入数据无效", e.getMessage());
        }
    }
}
