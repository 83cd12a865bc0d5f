/*
 * Growable buffer that wraps a fixed-size buffer from BufferUtils and swaps it for a bigger one
 * whenever a write would overflow. Every write method first calls ensureWritableBytes with the
 * number of bytes it is about to add and only then delegates, so the inner buffer has room when
 * its own write runs. Reads, index changes and dumps go straight to whichever inner buffer is
 * current. The endianness field lets each replacement keep the order chosen at construction.
 */
package com.lornelix.commons.buffer;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

/**
 * Replaces its inner buffer with a larger one when a write needs more room, and delegates every
 * call to the current inner buffer but the marks, which it keeps itself so that they outlive growth.
 * An array obtained from array() before growth no longer receives later writes.
 */
public class DynamicHeapBuffer implements Buffer {

    private final ByteOrder endianness;
    private Buffer buffer;
    /**
     * Saved positions used by the reset methods; both start at 0 until a mark call stores the
     * inner buffer's result.
     */
    private int markedReaderIndex;
    private int markedWriterIndex;

    public DynamicHeapBuffer() {
        this (ByteOrder.BIG_ENDIAN);
    }

    public DynamicHeapBuffer(int arraySize) {
        this (ByteOrder.BIG_ENDIAN, arraySize);
    }

    public DynamicHeapBuffer(ByteOrder endianness) {
        // Default starting capacity is 2048 bytes.
        this(endianness, 2048);
    }

    public DynamicHeapBuffer(ByteOrder endianness, int arraySize) {
        this.endianness = endianness;
        // A zero arraySize makes the inner buffer the shared big-endian EMPTY_BUFFER; because
        // growth allocates with the stored endianness, the requested order applies from the first
        // replacement on.
        buffer = BufferUtils.buffer(endianness, arraySize);
    }

    /**
     * Grows to exactly writerIndex + writableBytes with no spare room, so each growing write
     * reallocates. For example, writerIndex 10 and a 4-byte request give capacity 14. Only bytes 0
     * to writerIndex are copied across; the reader index carries over.
     */
    public void ensureWritableBytes(int writableBytes) {
        if (writableBytes < writableBytes()) {
            return;
        }

        int newCapacity = writerIndex() + writableBytes;
        Buffer newBuffer = BufferUtils.buffer(endianness, newCapacity);

        // data() copies bytes 0 to writerIndex, and writing them sets the new buffer's writer
        // index to the old one; bytes past writerIndex are not carried over.
        newBuffer.writeBytes(buffer.data());
        // Restoring the reader index after the copy keeps bytes already read from being read
        // again.
        newBuffer.readerIndex(buffer.readerIndex());
        buffer = newBuffer;
    }

    public byte[] array() {
        return buffer.array();
    }

    public int capacity() {
        return buffer.capacity();
    }

    public byte[] data() {
        return buffer.data();
    }

    public int markReaderIndex() {
        return markedReaderIndex = buffer.markReaderIndex();
    }

    public int markWriterIndex() {
        return markedWriterIndex = buffer.markWriterIndex();
    }

    public byte readByte() {
        return buffer.readByte();
    }

    public byte[] readBytes(int length) {
        return buffer.readBytes(length);
    }

    public String readHexDump(int length) {
        return buffer.readHexDump(length);
    }

    public int readInt() {
        return buffer.readInt();
    }

    public long readLong() {
        return buffer.readLong();
    }

    public short readShort() {
        return buffer.readShort();
    }

    public String readString(int length) {
        return buffer.readString(length);
    }

    public String readString(int length, String encoding) throws UnsupportedEncodingException {
        return buffer.readString(length, encoding);
    }

    public int readUnsignedByte() {
        return buffer.readUnsignedByte();
    }

    public long readUnsignedInt() {
        return buffer.readUnsignedInt();
    }

    public int readUnsignedShort() {
        return buffer.readUnsignedShort();
    }

    public boolean readable() {
        return buffer.readable();
    }

    public int readableBytes() {
        return buffer.readableBytes();
    }

    public int readerIndex() {
        return buffer.readerIndex();
    }

    public void readerIndex(int index) {
        buffer.readerIndex(index);
    }

    public int resetReaderIndex() {
        // Uses the mark held here rather than the inner buffer's reset, because an inner buffer
        // created by growth does not have the earlier mark.
        buffer.readerIndex(markedReaderIndex);
        return buffer.readerIndex();
    }

    public int resetWriterIndex() {
        buffer.writerIndex(markedWriterIndex);
        return buffer.writerIndex();
    }

    public boolean writable() {
        return buffer.writable();
    }

    public int writableBytes() {
        return buffer.writableBytes();
    }

    public void writeByte(int value) {
        ensureWritableBytes(1);
        buffer.writeByte(value);
    }

    public void writeBytes(byte[] bytes) {
        // A null array passes 0 bytes to the size check.
        ensureWritableBytes(bytes == null ? 0 : bytes.length);
        buffer.writeBytes(bytes);
    }

    public void writeBytes(byte[] bytes, int offset, int length) {
        ensureWritableBytes(length);
        buffer.writeBytes(bytes, offset, length);
    }

    public void writeHexDump(String hexDump) {
        // Two hex digits make one byte, rounded up: a 5-character string reserves 3 bytes.
        ensureWritableBytes((byteLength(hexDump) + 1) / 2);
        buffer.writeHexDump(hexDump);
    }

    public void writeHexDump(String hexDump, int byteLength) {
        int charLength = length(hexDump);
        // Caps the request at the whole digit pairs present: "abcd" with byteLength 5 gives 2.
        if (charLength < (byteLength * 2)) {
            byteLength = charLength / 2;
        }

        ensureWritableBytes(byteLength);
        buffer.writeHexDump(hexDump, byteLength);
    }

    public void writeInt(int value) {
        ensureWritableBytes(4);
        buffer.writeInt(value);
    }

    public void writeLong(long value) {
        ensureWritableBytes(8);
        buffer.writeLong(value);
    }

    public void writeShort(int value) {
        ensureWritableBytes(2);
        buffer.writeShort(value);
    }

    public void writeString(String value) {
        // Sizes the growth with String.getBytes in the platform default charset, the same call
        // HeapBuffer.writeString uses, so the reserved count matches the bytes it writes.
        ensureWritableBytes(byteLength(value));
        buffer.writeString(value);
    }

    public int writerIndex() {
        return buffer.writerIndex();
    }

    public void writerIndex(int index) {
        buffer.writerIndex(index);
    }

    public String dumpHexString() {
        return buffer.dumpHexString();
    }

    public String toHexString() {
        return buffer.toHexString();
    }

    private int length(String value) {
        return value == null ? 0 : value.length();
    }

    /**
     * Returns the encoded byte count, which for non-ASCII text exceeds the character count; null
     * and empty strings count as 0.
     */
    private int byteLength(String value) {
        if (value == null || value.length() == 0) {
            return 0;
        }
        else {
            return value.getBytes().length;
        }
    }
}
