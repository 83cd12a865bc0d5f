/*
 * Static byte-array helpers for length-prefixed fields, padding, block XOR and chunking. The four
 * prefix methods share one pattern. They reject data over 99 or 999 bytes and return a fixed
 * empty-length prefix for null or empty input. Otherwise they copy a prefix built from the decimal
 * length, followed by the data. The null-tolerant length method feeds the size checks and the
 * padding, so null counts as zero bytes.
 */
package com.lornelix.commons.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ArrayUtil {

    public static byte[] toLLLVAR(byte[] data) {

        // length() runs first, so null input passes this check; data.length in the message is only
        // reached for non-null data.
        if (length(data) > 999) {
            throw new IllegalArgumentException("len=" + data.length + ">999");
        }

        if (data == null || data.length == 0) {
            // Null or empty input yields two zero bytes as the length prefix, with no data after
            // it.
            return new byte[2];
        }

        // The length is zero-filled to four decimal digits and converted by HexDump, whereas
        // toXXXVAR and toXXVAR send the digits as characters.
        byte[] lens = HexDump.toByteArray(StringUtil.addLeftZero("" + data.length, 4));

        byte[] res = new byte[lens.length + data.length];

        System.arraycopy(lens, 0, res, 0, lens.length);
        System.arraycopy(data, 0, res, lens.length, data.length);

        return res;
    }

    public static byte[] toLLVAR(byte[] data) {

        if (length(data) > 99) {
            throw new IllegalArgumentException("len=" + data.length + ">99");
        }

        if (data == null || data.length == 0) {
            return new byte[1];
        }

        byte[] lens = HexDump.toByteArray(StringUtil.addLeftZero("" + data.length, 2));

        byte[] res = new byte[lens.length + data.length];

        System.arraycopy(lens, 0, res, 0, lens.length);
        System.arraycopy(data, 0, res, lens.length, data.length);

        return res;
    }

    public static byte[] toXXXVAR(byte[] data) {

        if (length(data) > 999) {
            throw new IllegalArgumentException("len=" + data.length + ">999");
        }

        if (data == null || data.length == 0) {
            // Null or empty input gives the three characters 000 with no data; getBytes here and
            // below uses the platform default charset.
            return "000".getBytes();
        }

        byte[] lens = StringUtil.addLeftZero("" + data.length, 3).getBytes();

        byte[] res = new byte[lens.length + data.length];

        System.arraycopy(lens, 0, res, 0, lens.length);
        System.arraycopy(data, 0, res, lens.length, data.length);

        return res;
    }

    public static byte[] toXXVAR(byte[] data) {

        if (length(data) > 99) {
            throw new IllegalArgumentException("len=" + data.length + ">99");
        }

        if (data == null || data.length == 0) {
            return "00".getBytes();
        }

        byte[] lens = StringUtil.addLeftZero("" + data.length, 2).getBytes();

        byte[] res = new byte[lens.length + data.length];

        System.arraycopy(lens, 0, res, 0, lens.length);
        System.arraycopy(data, 0, res, lens.length, data.length);

        return res;
    }

    public static boolean isEmpty(byte[] data) {

        return data == null || data.length == 0;
    }

    public static int length(byte[] data) {

        if (data == null) {
            return 0;
        }

        return data.length;
    }

    public static byte[] rightPad(byte[] val, int length) {
        return rightPad(val, length, (byte) 0);
    }

    public static byte[] rightPad(byte[] val, int length, byte padByte) {
        int len = length(val);

        // When the array already has at least length bytes, the same array is returned, not a
        // copy, and it is never truncated.
        if (len < length) {
            byte[] padArr = new byte[length];

            Arrays.fill(padArr, padByte);

            System.arraycopy(val, 0, padArr, 0, len);

            return padArr;
        }

        return val;
    }

    public static byte[] leftPad(byte[] val, int length) {
        return leftPad(val, length, (byte) 0);
    }

    public static byte[] leftPad(byte[] val, int length, byte padByte) {
        int len = length(val);

        if (len < length) {
            byte[] padArr = new byte[length];

            Arrays.fill(padArr, padByte);

            // The data goes to the tail, so the pad bytes fill the front; for example, 3 bytes
            // padded to 5 land at indexes 2 to 4.
            System.arraycopy(val, 0, padArr, length - len, len);

            return padArr;
        }

        return val;
    }

    public static byte[] rightPadToMultiOf8Bytes(byte[] val) {
        return rightPadToMultiOf8Bytes(val, (byte) 0);
    }

    public static byte[] rightPadToMultiOf8Bytes(byte[] val, byte padByte) {
        int len = length(val);

        // Zero length, including null, counts as a multiple of 8 and is returned as is.
        if (len % 8 == 0) {
            return val;
        }

        // Rounds up to the next multiple of 8; for example, 13 bytes become 16.
        byte[] padArr = new byte[((len / 8) + 1) * 8];

        Arrays.fill(padArr, padByte);

        System.arraycopy(val, 0, padArr, 0, len);

        return padArr;
    }

    /**
     * XORs the chosen range together in 8-byte blocks into one 8-byte result.
     */
    public static byte[] xorPer8Bytes(byte[] data, int offset, int blocksize) {
        if (offset < 0) {
            offset = 0;
        }

        // Null data, an offset at or past the end, or a non-positive size yields eight zero bytes
        // rather than an exception.
        if (data == null || data.length <= offset || blocksize <= 0) {
            return new byte[8];
        }

        // Clips the range at the end of the data; for example, 20 bytes with offset 4 and size 100
        // give size 16.
        if (data.length < offset + blocksize) {
            blocksize = data.length - offset;
        }

        // The work buffer is rounded up to whole blocks and its tail stays zero, so a short last
        // block is XORed as if zero-padded; size 10 gives a 16-byte buffer.
        byte[] tmp = new byte[((blocksize - 1) / 8 + 1) * 8];

        System.arraycopy(data, offset, tmp, 0, blocksize);

        byte[] ret = new byte[8];

        for (int i = 0; i < (tmp.length / 8); i++) {
            for (int j = 0; j < 8; j++) {
                ret[j] ^= tmp[i * 8 + j];
            }
        }

        return ret;
    }

    public static byte[] xorPer8Bytes(byte[] data) {
        // Unlike the ranged overload, null input returns null here, not zero bytes.
        if (data == null) {
            return null;
        }

        return xorPer8Bytes(data, 0, data.length);
    }

    /**
     * Same steps as xorPer8Bytes, but with 16-byte blocks and a 16-byte result.
     */
    public static byte[] xorPer16Bytes(byte[] data, int offset, int blocksize) {
        if (offset < 0) {
            offset = 0;
        }

        if (data == null || data.length <= offset || blocksize <= 0) {
            return new byte[16];
        }

        if (data.length < offset + blocksize) {
            blocksize = data.length - offset;
        }

        byte[] tmp = new byte[((blocksize - 1) / 16 + 1) * 16];

        System.arraycopy(data, offset, tmp, 0, blocksize);

        byte[] ret = new byte[16];

        for (int i = 0; i < (tmp.length / 16); i++) {
            for (int j = 0; j < 16; j++) {
                ret[j] ^= tmp[i * 16 + j];
            }
        }

        return ret;
    }

    public static byte[] xorPer16Bytes(byte[] data) {
        if (data == null) {
            return null;
        }

        return xorPer16Bytes(data, 0, data.length);
    }

    /**
     * Returns a raw list of byte[] chunks of the given length, with the last chunk holding the
     * remainder.
     */
    public static List splitByLength(byte[] bytes, int length) {
        List byteList = null;

        // Null bytes or a negative length give an empty list.
        if (bytes == null || length < 0) {
            byteList = new ArrayList(0);
        } else {
            // A length of 0, or data no longer than one chunk, puts the input array itself in the
            // list, uncopied.
            if (length == 0 || bytes.length <= length) {
                byteList = new ArrayList(1);
                byteList.add(bytes);
            } else if (bytes.length % length == 0) {
                byteList = new ArrayList(bytes.length / length);

                for (int i = 0; i < bytes.length / length; i++) {
                    byte[] chunk = new byte[length];
                    System.arraycopy(bytes, i * length, chunk, 0, length);
                    byteList.add(chunk);
                }
            } else {
                // For an uneven split there is one extra chunk; for example, 10 bytes with length
                // 4 give chunks of 4, 4 and 2.
                byteList = new ArrayList(bytes.length / length + 1);

                for (int i = 0; i < bytes.length / length + 1; i++) {
                    byte[] chunk = null;

                    // True for every index but the last, which is sized to the remainder.
                    if (i < bytes.length / length + 1 - 1) {
                        chunk = new byte[length];
                    } else {
                        chunk = new byte[bytes.length % length];
                    }

                    System.arraycopy(bytes, i * length, chunk, 0, chunk.length);
                    byteList.add(chunk);
                }
            }
        }

        return byteList;
    }

}
