/*
 * Exercises the Buffer types made by BufferUtils: fixed buffers in both byte orders, a wrapped
 * array, a dynamic buffer that grows, and the bounds errors on short reads and overflowing writes.
 * writeAll and readAll are a matched pair, so a change to one must be mirrored in the other.
 */
package com.lornelix.commons.buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteOrder;
import org.junit.Test;

public class BufferTest {

    /**
     * Writes 18 bytes in total: 4 for the int, 2 for the short, 8 for the long, 2 for the hex dump
     * and 2 for the string. All of them fit the 32-byte buffers.
     */
    private static void writeAll(Buffer b) {
        b.writeInt(0x01020304);
        b.writeShort(0xA0B0);
        b.writeLong(-2L);
        b.writeHexDump("CAFE");
        b.writeString("ok");
    }

    private static void readAll(Buffer b) {
        assertEquals(0x01020304, b.readInt());
        // 0xA0B0 is 41136, above Short.MAX_VALUE, so only the unsigned read gives it back
        // unchanged.
        assertEquals(0xA0B0, b.readUnsignedShort());
        assertEquals(-2L, b.readLong());
        assertEquals("CAFE", b.readHexDump(2));
        assertEquals("ok", b.readString(2));
        assertEquals(0, b.readableBytes());
    }

    @Test
    public void bothByteOrdersWriteThenReadBack() {
        Buffer big = BufferUtils.buffer(ByteOrder.BIG_ENDIAN, 32);
        writeAll(big);
        // Big-endian puts the most significant byte first, so -2L is seven FF bytes then FE. The
        // hex dump and string bytes, 6F6B for "ok", keep their order in both byte orders.
        assertEquals("01020304A0B0FFFFFFFFFFFFFFFECAFE6F6B", big.toHexString());
        readAll(big);

        Buffer little = BufferUtils.buffer(ByteOrder.LITTLE_ENDIAN, 32);
        writeAll(little);
        // Only the multi-byte numbers reverse: 01020304 becomes 04030201, A0B0 becomes B0A0, and
        // -2L becomes FE followed by seven FF.
        assertEquals("04030201B0A0FEFFFFFFFFFFFFFFCAFE6F6B", little.toHexString());
        readAll(little);

        // Wraps the little buffer's array, relying on data() starting with the written bytes.
        Buffer wrapped = BufferUtils.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, little.data());
        wrapped.markReaderIndex();
        // The unsigned read returns a long. Resetting to the mark at index 0 then lets readAll
        // start over.
        assertEquals(0x01020304L, wrapped.readUnsignedInt());
        wrapped.resetReaderIndex();
        readAll(wrapped);
    }

    @Test
    public void dynamicBufferGrowsBetweenReads() {
        for (ByteOrder order : new ByteOrder[]{ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN}) {
            // Starts with room for only 4 bytes, so the 8 bytes written after the int force
            // growth.
            Buffer b = BufferUtils.dynamicBuffer(order, 4);
            b.writeInt(7);
            assertEquals(7, b.readInt());
            b.markReaderIndex();
            b.markWriterIndex();
            b.writeString("abcdef");
            b.writeShort(513);
            // The reader index is 4 after the int read, which is where both marks were set.
            assertEquals(4, b.readerIndex());
            assertEquals("abcdef", b.readString(6));
            assertEquals(513, b.readShort());
            // The string sits from offset 4 of the grown array, showing that growth kept the
            // written bytes in place.
            assertArrayEquals(new byte[]{'a', 'b'}, java.util.Arrays.copyOfRange(b.data(), 4, 6));
            assertEquals(4, b.resetReaderIndex()); // the marks outlive growth
            assertEquals(4, b.resetWriterIndex());
        }
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void shortReadIsRefused() {
        // Three bytes cannot supply a 4-byte int.
        BufferUtils.wrappedBuffer(new byte[]{1, 2, 3}).readInt();
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void fixedBufferRefusesOverflow() {
        BufferUtils.buffer(3).writeInt(1);
    }
}
