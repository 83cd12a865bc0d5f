package com.lornelix.commons.hsm.sunyard;

import static org.junit.Assert.*;

import com.lornelix.commons.hsm.FakeHsm;
import com.lornelix.commons.hsm.HsmException;
import com.lornelix.commons.hsm.KeyInfo;
import com.lornelix.commons.util.EBCDICUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Sjj1316HsmManagerTest {

    private static final String KEY = "0123456789ABCDEF0123456789ABCDEF";
    private static final String K1 = "11111111111111111111111111111111";
    private static final String K2 = "22222222222222222222222222222222";
    private static final String KCV = "ABCDEF0123456789";

    private FakeHsm device;
    private Sjj1316HsmManager hsm;

    // the device speaks EBCDIC; answers (cmd+1) + error code + payload
    private static String answer(String req) {
        String cmd = req.substring(0, 2);
        String rsp = "" + cmd.charAt(0) + (char) (cmd.charAt(1) + 1);
        if (req.contains("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")) return rsp + "15";
        switch (cmd) {
            case "A0": return rsp + "00X" + K1 + "X" + K2 + KCV;
            case "MS": return rsp + "00" + "1122334455667788";
            default: return "ZZ68";
        }
    }

    @Before
    public void start() throws Exception {
        device = new FakeHsm(b -> EBCDICUtil.ASCIIToEBCDIC(answer(new String(EBCDICUtil.EBCDICToASCII(b))).getBytes()));
        hsm = new Sjj1316HsmManager();
        hsm.setHsmInfo(device.info());
    }

    @After
    public void stop() throws Exception {
        device.close();
    }

    private String request(int i) {
        return new String(EBCDICUtil.EBCDICToASCII(device.requests.get(i)));
    }

    @Test
    public void createKeyInEbcdic() {
        KeyInfo zpk = hsm.createZPK(KEY);
        assertEquals("A0" + "1001XX" + KEY + "X", request(0));
        assertEquals(K1 + KCV, zpk.getCipherByLMK());
        assertEquals(K2 + KCV, zpk.getCipherByZMK());
    }

    @Test
    public void macX919() {
        assertEquals("1122334455667788", hsm.genMac919("abc".getBytes(), KEY + KCV));
        // the length field counts hex characters
        assertEquals("MS" + "0111X" + KEY + "0006" + "616263", request(0));
    }

    @Test
    public void errorCodeBecomesBundleText() {
        try {
            hsm.createZPK("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
            fail();
        } catch (HsmException e) {
            assertEquals("[15]输入数据无效", e.getMessage());
        }
    }
}
