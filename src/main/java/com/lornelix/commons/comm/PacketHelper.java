/*
 * Detects and cuts out a 33-byte block, starting with "LRI" in any letter case, that follows a
 * leading section of given length. getTelHead copies that block out. removeTelHead returns the
 * bytes without it, keeping the leading section and everything after the block. The one-argument
 * forms take TpduUtil.TPDU_LEN as that length.
 */
package com.lornelix.commons.comm;

import com.lornelix.commons.buffer.Buffer;
import com.lornelix.commons.buffer.BufferUtils;
import com.lornelix.commons.util.HexDump;
import com.lornelix.commons.util.TpduUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class PacketHelper {

    private static final Log logger = LogFactory.getLog(PacketHelper.class);

    /**
     * Needs a non-negative offset and at least 33 bytes from it. The three marker bytes are turned
     * into text with the platform default charset. Null data throws NullPointerException once the
     * offset test passes.
     */
    private static boolean hasTelHead(byte[] data, int offset) {
        return offset >= 0 && data.length - offset >= 33
                && "LRI".equalsIgnoreCase(new String(data, offset, 3));
    }

    /**
     * Returns a new 33-byte copy, or null when hasTelHead fails.
     */
    public static byte[] getTelHead(byte[] data, int offset) {
        if (hasTelHead(data, offset)) {
            byte[] telHead = new byte[33];
            System.arraycopy(data, offset, telHead, 0, 33);
            return telHead;
        } else {
            return null;
        }
    }

    public static byte[] getTelHead(byte[] data) {
        return getTelHead(data, TpduUtil.TPDU_LEN); // use tpdu

    }

    /**
     * Example: offset 5 and 50 input bytes keep the 5 leading bytes, skip 33 and keep the last 12,
     * which gives a 17-byte result.
     */
    public static byte[] removeTelHead(byte[] data, int offset) {
        if (hasTelHead(data, offset)) {
            logger.debug("报文包含电话号码信息");

            Buffer buf = BufferUtils.wrappedBuffer(data);

            byte[] tpdu = buf.readBytes(offset);
            byte[] tel = buf.readBytes(33);
            if (logger.isDebugEnabled()) {
                logger.debug("TEL:" + HexDump.toHexString(tel));
            }
            byte[] rest = buf.readBytes(buf.readableBytes());

            Buffer stripped = BufferUtils.buffer(tpdu.length + rest.length);
            stripped.writeBytes(tpdu);
            stripped.writeBytes(rest);

            data = stripped.data();
        } else {
            logger.info("报文不包含电话号码信息");
        }
        // Without the block, the caller's own array comes back, not a copy.
        return data;
    }

    /**
     * Gives the same cut as removeTelHead(data, TpduUtil.TPDU_LEN), but joins the parts with
     * System.arraycopy and also logs the leading bytes at debug level.
     */
    public static byte[] removeTelHead(byte[] data) {
        if (hasTelHead(data, TpduUtil.TPDU_LEN)) { // use tpdu
            logger.debug("报文包含电话号码信息");

            Buffer buf = BufferUtils.wrappedBuffer(data);

            byte[] tpdu = buf.readBytes(TpduUtil.TPDU_LEN);// use tpdu
            byte[] tel = buf.readBytes(33);
            if (logger.isDebugEnabled()) {
                logger.debug("TPDU:" + HexDump.toHexString(tpdu));
                logger.debug("TEL:" + HexDump.toHexString(tel));
            }
            byte[] rest = buf.readBytes(buf.readableBytes());

            byte[] stripped = new byte[tpdu.length + rest.length];
            System.arraycopy(tpdu, 0, stripped, 0, tpdu.length);
            System.arraycopy(rest, 0, stripped, tpdu.length, rest.length);
            data = stripped;
        } else {
            logger.info("报文不包含电话号码信息");
        }
        return data;
    }

}
