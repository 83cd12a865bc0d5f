package com.lornelix.commons.util;

/**
 * Upper-case hex text to and from bytes.
 */
public class HexDump {

    public static String toHexString(byte b) {
        return StringUtil.hexDump(b);
    }

    public static String toHexString(byte[] bytes) {
        return StringUtil.hexDump(bytes);
    }

    public static String toHexString(byte[] bytes, int offset, int length) {
        return StringUtil.hexDump(bytes, offset, length);
    }

    /**
     * An odd length is padded with '0' at the end; a character that is not hex throws
     * NumberFormatException.
     */
    public static byte[] toByteArray(String hex) {
        return StringUtil.ascStringToBCD(hex);
    }

    /**
     * Sixteen bytes a line: the offset, the bytes in hex, and the printable characters.
     */
    public static String dumpHexString(byte[] bytes, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int line = offset; line < offset + length; line += 16) {
            int end = Math.min(line + 16, offset + length);
            sb.append(String.format("%08X  ", line - offset));
            for (int i = line; i < line + 16; i++) {
                sb.append(i < end ? toHexString(bytes[i]) + " " : "   ");
            }
            sb.append(' ');
            for (int i = line; i < end; i++) {
                sb.append(bytes[i] >= 0x20 && bytes[i] < 0x7f ? (char) bytes[i] : '.');
            }
            sb.append(SystemUtil.LINE_SEPARATOR);
        }
        return sb.toString();
    }
}
