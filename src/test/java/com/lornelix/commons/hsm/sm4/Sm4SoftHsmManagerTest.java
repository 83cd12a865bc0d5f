/*
 * Repeats the software manager checks for the SM4 variant, where blocks are 16 bytes. PIN blocks
 * are therefore 32 hex digits, and ZMK forms carry a check value after their 32-hex cryptogram.
 * The fixed manager's known keys allow exact comparison with an SM4 test vector and with a widened
 * format 0 PIN block. As in the DES tests, the static LMK changed by the initializer is restored
 * in a finally block.
 */
package com.lornelix.commons.hsm.sm4;

import static org.junit.Assert.*;

import com.lornelix.commons.crypto.SM4;
import com.lornelix.commons.hsm.KeyInfo;
import com.lornelix.commons.util.HexDump;

import org.junit.Test;

public class Sm4SoftHsmManagerTest {

    private static final String PAN = "6222020200112233445";
    private static final String VECTOR = "0123456789ABCDEFFEDCBA9876543210";
    private final SoftHsmManager hsm = new SoftHsmManager();

    @Test
    public void dataEncryptionIsSm4() {
        // GB/T 32907 example: key = plaintext = 0123..3210
        FixedKeyHsmManager fixed = new FixedKeyHsmManager();
        // The TDK is set to the vector itself, so encrypting the vector under it must give the
        // published ciphertext.
        fixed.setTdk(VECTOR);
        String tdk = fixed.createTDK(null).getCipherByLMK();
        byte[] cipher = fixed.encryptData(tdk, HexDump.toByteArray(VECTOR), null);
        assertEquals("681EDF34D206965E86B3E94F536E4246", HexDump.toHexString(cipher));
        assertEquals(VECTOR, HexDump.toHexString(fixed.decryptData(tdk, cipher, null)));
    }

    @Test
    public void keysTranslateAndPinBlocksMoveBetweenZpks() {
        String tmk = hsm.createTMK().getCipherByLMK();
        KeyInfo zpk1 = hsm.createZPK(tmk);
        KeyInfo zpk2 = hsm.createZPK(tmk);
        // Everything after the first 32 hex digits of the ZMK form is the check value. The LMK
        // form here has no check value, so convertKeyToLMK must return the LMK form with the check
        // value appended.
        String kcv = zpk1.getCipherByZMK().substring(32);
        assertEquals(zpk1.getCipherByLMK() + kcv, hsm.convertKeyToLMK(tmk, zpk1.getCipherByZMK().substring(0, 32), kcv));
        assertEquals(zpk1.getCipherByZMK(), hsm.convertKeyToZMK(tmk, zpk1.getCipherByLMK(), kcv));

        String block = hsm.encryptPin(zpk1.getCipherByLMK(), "123456", PAN);
        // 32 hex digits is one 16-byte SM4 block.
        assertEquals(32, block.length());
        String moved = hsm.convertPin(zpk1.getCipherByLMK(), zpk2.getCipherByLMK(), block, PAN);
        assertEquals("123456", hsm.decryptPin(zpk2.getCipherByLMK(), moved, PAN));
        String other = "6222020200998877665";
        String toOther = hsm.convertPin(zpk1.getCipherByLMK(), zpk2.getCipherByLMK(), block, PAN, other);
        assertEquals("123456", hsm.decryptPin(zpk2.getCipherByLMK(), toOther, other));
    }

    @Test
    public void pinBlockIsFormat0On16Bytes() {
        FixedKeyHsmManager fixed = new FixedKeyHsmManager();
        byte[] pik = HexDump.toByteArray("22222222222222223333333333333333");
        String block = fixed.encryptPin(fixed.createTPK(null).getCipherByLMK(), "123456789012", PAN);
        byte[] clear = SM4.decode(HexDump.toByteArray(block), pik);
        // Format 0 is widened to 16 bytes. The PAN field gets 16 more leading zeros, and the PIN
        // field is padded with F to 32 hex digits, so a 12-digit PIN gives 0C, the digits, then 18
        // Fs.
        byte[] pan = HexDump.toByteArray("00000000000000000000020011223344");
        for (int i = 0; i < 16; i++) {
            clear[i] ^= pan[i];
        }
        assertEquals("0C123456789012FFFFFFFFFFFFFFFFFF", HexDump.toHexString(clear));
    }

    @Test
    public void macsAndTrack() {
        String tmk = hsm.createTMK().getCipherByLMK();
        String zak = hsm.createZAK(tmk).getCipherByLMK();
        // The 17-byte input spans two SM4 blocks, yet the MAC is still 16 hex digits, and the ECB
        // call must agree with it.
        String mac = hsm.genMac("0102030405060708090A0B0C0D0E0F1011", zak);
        assertEquals(16, mac.length());
        assertEquals(mac, hsm.genMacEcb(HexDump.toByteArray("0102030405060708090A0B0C0D0E0F1011"), zak));
        assertNotEquals(mac, hsm.genMac("0102030405060708090A0B0C0D0E0F1012", zak));
        assertEquals(16, hsm.genMacEncryptXor("some data".getBytes(), zak).length());

        String zek = hsm.createZEK(tmk).getCipherByLMK();
        String track = "6222020200112233445=25121010000012345";
        String enc = hsm.encryptTrack(zek, track, null);
        // The output has the same 37-character length as the track, and the decrypted result must
        // match the original exactly.
        assertEquals(track.length(), enc.length());
        assertNotEquals(track.replace('=', 'D'), enc);
        assertEquals(track, hsm.decryptTrack(zek, enc, null));
    }

    @Test
    public void initializerSetsLmkOnce() {
        // Same as the DES initializer test, but the expected LMK is encrypted with SM4 under the
        // fixed key.
        String kmk = HexDump.toHexString(SM4.encode(HexDump.toByteArray(VECTOR), HexDump.toByteArray("B73E2DAF460AAA804AD2291596D2FC02")));
        try {
            new SoftHsmManagerInitializer(kmk);
            assertEquals(VECTOR, SoftHsmManager.LMK);
            try {
                new SoftHsmManagerInitializer(kmk);
                fail();
            } catch (IllegalStateException expected) {
            }
        } finally {
            SoftHsmManager.LMK = SoftHsmManager.LMK_DEFAULT;
        }
    }
}
