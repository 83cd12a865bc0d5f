package com.lornelix.commons.hsm.tass;

import static org.junit.Assert.*;

import com.lornelix.commons.crypto.KeyPair;
import com.lornelix.commons.hsm.FakeHsm;
import com.lornelix.commons.hsm.HsmException;
import com.lornelix.commons.hsm.KeyInfo;
import com.lornelix.commons.util.HexDump;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Sjj1310HsmManagerTest {

    private static final String H = "TASS";
    private static final String KEY = "0123456789ABCDEF0123456789ABCDEF";
    private static final String K1 = "11111111111111111111111111111111";
    private static final String K2 = "22222222222222222222222222222222";
    private static final String KCV = "ABCDEF0123456789";
    private static java.security.interfaces.RSAPublicKey rsa;

    private FakeHsm device;
    private Sjj1310HsmManager hsm;

    private static byte[] answer(byte[] b) {
        String req = new String(b, StandardCharsets.ISO_8859_1);
        String cmd = req.substring(4, 6);
        String rsp = H + cmd.charAt(0) + (char) (cmd.charAt(1) + 1);
        if (!req.startsWith(H)) return "ZZZZZZ68".getBytes();
        if (req.contains("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")) return (rsp + "15").getBytes();
        switch (cmd) {
            case "A0": return (rsp + "00X" + K1 + "X" + K2 + KCV).getBytes();
            case "TI": return (rsp + "00" + "0123456789ABCDEF").getBytes();
            case "MS": return (rsp + "00" + "1122334455667788").getBytes();
            case "EI":
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    out.write((rsp + "00").getBytes());
                    out.write(new RSAPublicKey(rsa.getModulus(), rsa.getPublicExponent()).getEncoded());
                    out.write("0004PRIV".getBytes());
                    return out.toByteArray();
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            default: return (H + "ZZ68").getBytes();
        }
    }

    @Before
    public void start() throws Exception {
        device = new FakeHsm(Sjj1310HsmManagerTest::answer);
        hsm = new Sjj1310HsmManager();
        hsm.setHsmInfo(device.info());
        hsm.setHeader(H);
    }

    @After
    public void stop() throws Exception {
        device.close();
    }

    @Test
    public void createKey() {
        KeyInfo zpk = hsm.createZPK(KEY + KCV);
        assertEquals(H + "A0" + "1001XX" + KEY + "X", device.request(0));
        assertEquals(K1 + KCV, zpk.getCipherByLMK());
        assertEquals(K2 + KCV, zpk.getCipherByZMK());
    }

    @Test
    public void translatePinBlock() {
        assertEquals("0123456789ABCDEF", hsm.convertPin("FEDCBA9876543210", K1 + KCV, K2 + KCV, "6222020200112233445", "6222020200998877665"));
        assertEquals(H + "TI" + "2X" + K1 + "2X" + K2 + "12FEDCBA9876543210" + "01020011223344" + "01020099887766", device.request(0));
    }

    @Test
    public void macX919() {
        assertEquals("1122334455667788", hsm.genMac919("abc".getBytes(), KEY));
        assertEquals(H + "MS" + "0111" + KEY + "0003616263", device.request(0));
    }

    @Test
    public void keyPairCarriesTheHeader() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        rsa = (java.security.interfaces.RSAPublicKey) g.generateKeyPair().getPublic();
        KeyPair kp = hsm.generateKeyPair(1024);
        assertEquals(H + "EI" + "2102401", device.request(0));
        assertEquals(HexDump.toHexString(rsa.getEncoded()), kp.getPublicKey());
        assertEquals(HexDump.toHexString("PRIV".getBytes()), kp.getPrivateKey());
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
