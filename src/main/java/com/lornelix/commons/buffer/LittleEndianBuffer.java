/*
 * Heap buffer whose multi-byte integers are read and written least significant byte first.
 */
package com.lornelix.commons.buffer;

public class LittleEndianBuffer extends HeapBuffer{

    /**
     * Uses HeapBuffer's 512-byte default.
     */
    public LittleEndianBuffer() {
    }

    public LittleEndianBuffer(byte[] array, int readerIndex, int writerIndex) {
        super(array, readerIndex, writerIndex);
    }

    public LittleEndianBuffer(byte[] array) {
        super(array);
    }

    public LittleEndianBuffer(int arraySize) {
        super(arraySize);
    }

    public int readInt() {
        byte[] bytes = readBytes(4);
        return (bytes[0] & 255) << 0
                | (bytes[1] & 255) << 8
                | (bytes[2] & 255) << 16
                | (bytes[3] & 255) << 24;

    }

    public long readLong() {
        byte[] bytes = readBytes(8);

        // Each byte is widened to long before shifting, since an int shift by 32 or more would
        // take its distance modulo 32 and put the byte in the wrong place.
        return (long) (bytes[0] & 255) << 0
                | (long) (bytes[1] & 255) << 8
                | (long) (bytes[2] & 255) << 16
                | (long) (bytes[3] & 255) << 24
                | (long) (bytes[4] & 255) << 32
                | (long) (bytes[5] & 255) << 40
                | (long) (bytes[6] & 255) << 48
                | (long) (bytes[7] & 255) << 56;
    }

    public short readShort() {
        byte[] bytes = readBytes(2);
        // bytes[1] is not masked; any sign bits it carries fall above bit 15 and are cut by the
        // short cast, so bytes 0x34, 0x12 read as 0x1234.
        return (short) ((bytes[0] & 255) | (bytes[1] << 8));
    }

    public void writeInt(int value) {
        // Emits the low byte first: 0x12345678 is written as 78 56 34 12.
        writeBytes(new byte[]{
                (byte) (value >>> 0),
                (byte) (value >>> 8),
                (byte) (value >>> 16),
                (byte) (value >>> 24),
        });
    }

    public void writeLong(long value) {
        writeBytes(new byte[]{
                (byte) (value >>> 0),
                (byte) (value >>> 8),
                (byte) (value >>> 16),
                (byte) (value >>> 24),
                (byte) (value >>> 32),
                (byte) (value >>> 40),
                (byte) (value >>> 48),
                (byte) (value >>> 56),
        });
    }

    public void writeShort(int value) {
        // Only the low 16 bits of value are kept.
        writeBytes(new byte[]{
                (byte) (value >>> 0),
                (byte) (value >>> 8),
        });
    }


}
