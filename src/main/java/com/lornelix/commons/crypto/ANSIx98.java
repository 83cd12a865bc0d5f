/*
 * Builds and opens an 8-byte PIN block. Twelve PAN digits, prefixed with zeros, are XORed with a
 * field holding the PIN length and the 'F'-filled PIN, and the result is encrypted under single
 * DES or, for a key of 16 or more bytes, under triple DES with the key expanded to K1|K2|K1.
 * Decode reverses these steps and reads the PIN back using the length byte.
 */
package com.lornelix.commons.crypto;

import com.lornelix.commons.util.HexDump;
import com.lornelix.commons.util.StringUtil;

public class ANSIx98 {
    /**
     * Caps the PIN kept by encode and the number of digits returned by decode.
     */
    public static final int MAX_PIN_LEN = 12;

    // double length key to triple length key
    private static byte[] expandDKey2TKey(byte[] toBeExpanded) {
        byte[] expandKey = new byte[24];
        // Copies the first 16 bytes and then the first 8 again, giving K1|K2|K1; bytes past 16 are
        // ignored.
        System.arraycopy(toBeExpanded, 0, expandKey, 0, 16);
        System.arraycopy(toBeExpanded, 0, expandKey, 16, 8);
        return expandKey;
    }

    // PIN Block format: 0,0 + PAN(excluding check digit)(12位) + (04 + PIN(14位))
    public static byte[] encode(String pin, String pan, byte[] tchKey) {
        // A null PIN becomes empty and longer PINs are cut to 12 characters; a null or short PAN
        // is padded to 13 characters.
        boolean isTripleDESKey = false;
        if (pin == null) {
            pin = "";
        } else {
            if (pin.length() > MAX_PIN_LEN) {
                pin = pin.substring(0, MAX_PIN_LEN);
            }
        }
        if (pan == null) {
            pan = "0000000000000";
        } else {
            if (pan.length() < 13) {
                pan = StringUtil.addLeftZero(pan, 13);
            }
        }

        // step 1
        int begin = pan.length() - 13;
        // Takes the 12 digits before the last PAN digit. For "4000001234567899", begin is 3 and p
        // becomes "0000000123456789".
        String p = pan.substring(begin, begin + 12);
        p = "0000" + p;

        // step 2
        String m = HexDump.toHexString((byte) pin.length()) + StringUtil.addChar(pin, 14, 'F', "left");

        // Both strings are 16 hex characters, so each converts to 8 bytes. For PIN "1234", m
        // starts with "04" followed by the PIN filled to 14 characters with 'F'.
        byte[] encryptData1 = HexDump.toByteArray(p);
        byte[] encryptData2 = HexDump.toByteArray(m);

        // step 3
        byte[] dataToDES = new byte[8];
        for (int i = 0; i < dataToDES.length; i++) {
            dataToDES[i] = (byte) (encryptData1[i] ^ encryptData2[i]);
        }

        // step 4
        byte[] c = dataToDES;
        if (tchKey.length >= 16) { // triple des
            isTripleDESKey = true;
        }
        if (isTripleDESKey) {
            c = TripleDES.encode(c, expandDKey2TKey(tchKey));
        } else {
            c = DES.encode(c, tchKey);
        }
        return c;
    }

    public static String encode(String pinData, String pan, String tchKey) {
        byte[] keyArray = HexDump.toByteArray(tchKey);
        byte[] result = encode(pinData, pan, keyArray);
        return HexDump.toHexString(result);
    }

    public static String decode(byte[] pinBlock, String pan, byte[] tchKey) {

        if (pan == null) {
            pan = "0000000000000";
        } else if (pan.length() < 13) {
            pan = StringUtil.addLeftZero(pan, 13);
        }
        // Rebuilds the same PAN field that encode uses, so the XOR below removes it.
        byte[] tPAN = HexDump.toByteArray("0000" + pan.substring(pan.length() - 12 - 1, pan.length() - 1));

        byte[] unenData = null;
        boolean isTripleDESKey = (tchKey.length >= 16);
        if (isTripleDESKey) {
            unenData = TripleDES.decode(pinBlock, expandDKey2TKey(tchKey));
        } else {
            unenData = DES.decode(pinBlock, tchKey);
        }

        byte[] tpinData = new byte[8];
        for (int i = 0; i < 8; i++) {
            tpinData[i] = (byte) (tPAN[i] ^ unenData[i]);
        }

        String tpinDataStr = HexDump.toHexString(tpinData);
        int len = 0;
        try {
            // The first byte gives the PIN length; if parsing fails the length is 0 and an empty
            // PIN is returned.
            len = Integer.parseInt(tpinDataStr.substring(0, 2), 16);
        } catch (Exception e) {
            len = 0;
        }
        // For "041234FFFFFFFFFF", len is 4 and "1234" is returned; a larger length still reads at
        // most 12 digits.
        return tpinDataStr.substring(2, 2 + Math.min(len, MAX_PIN_LEN));
    }

    public static String decode(String pinBlock, String pan, String tchKey) {
        byte[] tchKeyArray = HexDump.toByteArray(tchKey);
        byte[] pinBlockArray = HexDump.toByteArray(pinBlock);
        return decode(pinBlockArray, pan, tchKeyArray);
    }
}
