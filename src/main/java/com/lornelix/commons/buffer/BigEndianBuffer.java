/*
 * Reads and writes 16-, 32- and 64-bit integers most significant byte first, on top of
 * HeapBuffer's readBytes and writeBytes. Each call therefore moves the reader or writer index by
 * the width of the value.
 */
package com.lornelix.commons.buffer;

public class BigEndianBuffer extends HeapBuffer{

    public BigEndianBuffer() {
    }

    public BigEndianBuffer(byte[] array, int readerIndex, int writerIndex) {
        super(array, readerIndex, writerIndex);
    }

    public BigEndianBuffer(byte[] array) {
        super(array);
    }

    public BigEndianBuffer(int arraySize) {
        super(arraySize);
    }

    public int readInt() {
        byte[] bytes = readBytes(4);
        // Most significant byte first: bytes 01 02 03 04 give 0x01020304.
        return (bytes[0] & 255) << 24
                | (bytes[1] & 255) << 16
                | (bytes[2] & 255) << 8
                | (bytes[3] & 255) << 0;
    }

    public long readLong() {
        byte[] bytes = readBytes(8);

        // Each byte is cast to long before it is shifted, because an int shift distance is taken
        // mod 32, so a shift by 56 would act as a shift by 24.
        return (long) (bytes[0] & 255) << 56
                | (long) (bytes[1] & 255) << 48
                | (long) (bytes[2] & 255) << 40
                | (long) (bytes[3] & 255) << 32
                | (long) (bytes[4] & 255) << 24
                | (long) (bytes[5] & 255) << 16
                | (long) (bytes[6] & 255) << 8
                | (long) (bytes[7] & 255) << 0;
    }

    public short readShort() {
        byte[] bytes = readBytes(2);
        // Only the low byte is masked, and the sign of the high byte carries through the short
        // cast: bytes FF 80 give -128.
        return (short) ((bytes[0] << 8) | (bytes[1] & 255));
    }

    public void writeInt(int value) {
        writeBytes(new byte[]{
                (byte) (value >>> 24),
                (byte) (value >>> 16),
                (byte) (value >>> 8),
                (byte) (value >>> 0),
        });
    }

    public void writeLong(long value) {
        writeBytes(new byte[]{
                (byte) (value >>> 56),
                (byte) (value >>> 48),
                (byte) (value >>> 40),
                (byte) (value >>> 32),
                (byte) (value >>> 24),
                (byte) (value >>> 16),
                (byte) (value >>> 8),
                (byte) (value >>> 0),
        });
    }

    /**
     * Writes only the low 16 bits of value: 0x12345 is written as the bytes 23 45.
     */
    public void writeShort(int value) {
        writeBytes(new byte[]{
                (byte) (value >>> 8),
                (byte) (value >>> 0),
        });
    }
}
