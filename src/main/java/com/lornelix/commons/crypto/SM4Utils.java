package com.lornelix.commons.crypto;

import com.lornelix.commons.util.ArrayUtil;
import com.lornelix.commons.util.HexDump;
import com.lornelix.commons.util.StringUtil;

/**
 * The SM4 twins of ANSIx98 (PIN block), EcbMac (UnionPay ECB MAC) and the track encryption of
 * HsmManagerAdapter, on 16-byte blocks.
 */
public class SM4Utils {

    // PAN field: the 12 digits left of the check digit, left-padded with zeros to 16 bytes
    private static byte[] panBlock(String pan) {
        if (pan == null) {
            pan = "0000000000000";
        } else if (pan.length() < 13) {
            pan = StringUtil.addLeftZero(pan, 13);
        }
        return HexDump.toByteArray(StringUtil.addLeftZero(pan.substring(pan.length() - 13, pan.length() - 1), 32));
    }

    // PIN block: (PIN length as one byte + PIN, padded with F to 16 bytes) XOR PAN field
    public static byte[] encodePin(String pin, String pan, byte[] key) {
        if (pin == null) {
            pin = "";
        } else if (pin.length() > ANSIx98.MAX_PIN_LEN) {
            pin = pin.substring(0, ANSIx98.MAX_PIN_LEN);
        }
        byte[] m = HexDump.toByteArray(HexDump.toHexString((byte) pin.length()) + StringUtil.addChar(pin, 30, 'F', "left"));
        byte[] p = panBlock(pan);
        for (int i = 0; i < 16; i++) {
            m[i] ^= p[i];
        }
        return SM4.encode(m, key);
    }

    public static String decodePin(byte[] block, String pan, byte[] key) {
        byte[] m = SM4.decode(block, key);
        byte[] p = panBlock(pan);
        for (int i = 0; i < 16; i++) {
            m[i] ^= p[i];
        }
        String s = HexDump.toHexString(m);
        int len = Math.min(Integer.parseInt(s.substring(0, 2), 16), ANSIx98.MAX_PIN_LEN);
        return s.substring(2, 2 + len);
    }

    /**
     * UnionPay ECB MAC on 16-byte blocks: XOR of the blocks as 32 hex chars, SM4 of the first 16,
     * XOR with the last 16, SM4 again.
     *
     * @return the first 8 hex chars of the result as ASCII bytes
     */
    public static byte[] mac(byte[] data, byte[] key) {
        byte[] ascii = HexDump.toHexString(ArrayUtil.xorPer16Bytes(data)).getBytes();
        byte[] left = new byte[16];
        byte[] right = new byte[16];
        System.arraycopy(ascii, 0, left, 0, 16);
        System.arraycopy(ascii, 16, right, 0, 16);
        byte[] tmp = SM4.encode(left, key);
        for (int i = 0; i < 16; i++) {
            right[i] ^= tmp[i];
        }
        return HexDump.toHexString(SM4.encode(right, key), 0, 4).getBytes();
    }

    // hex track with '=' written as 'D'; the 16 bytes before the last byte are SM4-encrypted
    public static String encodeTrack(String track, byte[] key) {
        return cryptTrack(true, track.replace('=', 'D'), key);
    }

    public static String decodeTrack(String track, byte[] key) {
        return cryptTrack(false, track, key).replace('D', '=');
    }

    private static String cryptTrack(boolean encrypt, String trackHex, byte[] key) {
        int odd = trackHex.length() % 2;
        byte[] track = HexDump.toByteArray(odd != 0 ? trackHex + "0" : trackHex);
        int pos = track.length - 16 - 1;
        byte[] block = new byte[16];
        System.arraycopy(track, pos, block, 0, 16);
        block = encrypt ? SM4.encode(block, key) : SM4.decode(block, key);
        System.arraycopy(block, 0, track, pos, 16);
        String out = HexDump.toHexString(track);
        return odd != 0 ? out.substring(0, trackHex.length()) : out;
    }
}
