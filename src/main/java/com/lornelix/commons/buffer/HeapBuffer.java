/*
 * Base buffer that stores bytes in a fixed Java array and implements the byte-level reads and
 * writes, leaving multi-byte integer order to subclasses. Reads consume from readerIndex and
 * writes append at writerIndex, both inherited from AbstractBuffer along with the
 * checkReadableBytes and ensureWritableBytes calls made before the array is touched. The array
 * never grows, so capacity is its length.
 */
package com.lornelix.commons.buffer;

import com.lornelix.commons.util.HexDump;

import java.io.UnsupportedEncodingException;

public abstract class HeapBuffer
        extends AbstractBuffer
{

    protected final byte[] array;

    public HeapBuffer()
    {
        // Default capacity is 512 bytes.
        this(512);
    }

    public HeapBuffer(int arraySize)
    {
        this.array = new byte[arraySize];
    }

    /**
     * Passes the caller's array on without copying, with indexes 0 and array.length.
     */
    public HeapBuffer(byte array[])
    {
        this(array, 0, array.length);
    }

    public HeapBuffer(byte array[], int readerIndex, int writerIndex)
    {
        if (array == null) {
            throw new NullPointerException("array");
        }

        this.array = array;
        setIndex(readerIndex, writerIndex);
    }

    public int capacity()
    {
        return array.length;
    }

    public byte readByte()
    {
        checkReadableBytes(1);
        return array[readerIndex++];
    }

    public byte[] readBytes(int length)
    {
        checkReadableBytes(length);
        byte[] bytes = new byte[length];
        System.arraycopy(array, readerIndex, bytes, 0, length);
        readerIndex += length;
        return bytes;
    }

    public String readHexDump(int length)
    {
        return HexDump.toHexString(readBytes(length));
    }

    public String readString(int length)
    {
        return new String(readBytes(length));
    }

    public String readString(int length, String encoding)
            throws UnsupportedEncodingException
    {
        return new String(readBytes(length), encoding);
    }

    public int readUnsignedByte()
    {
        return readByte() & 255;
    }

    public long readUnsignedInt()
    {
        // Widening before masking keeps the top bit as a value bit: an int of -1 becomes
        // 4294967295.
        return (long) readInt() & 0xffffffffL;
    }

    public int readUnsignedShort()
    {
        return readShort() & 0xffff;
    }

    public byte[] array()
    {
        return array;
    }

    /**
     * Returns a fresh copy of bytes 0 to writerIndex, including bytes already read; array()
     * instead returns the backing array itself.
     */
    public byte[] data()
    {
        byte[] bytes = new byte[writerIndex];
        if (writerIndex > 0) {
            System.arraycopy(array, 0, bytes, 0, writerIndex);
        }
        return bytes;
    }

    public void writeByte(int value)
    {
        ensureWritableBytes(1);
        array[writerIndex] = (byte)value;
        writerIndex++;
    }

    public void writeBytes(byte[] bytes)
    {
        if (bytes == null || bytes.length <= 0) {
            return;
        }

        writeBytes(bytes, 0, bytes.length);
    }

    public void writeBytes(byte[] bytes, int offset, int length)
    {
        // Null or empty input, a negative offset or a non-positive length is ignored rather than
        // raising an error.
        if (bytes == null || bytes.length <= 0 || offset < 0 || length <= 0) {
            return;
        }

        ensureWritableBytes(length);
        System.arraycopy(bytes, offset, array, writerIndex, length);
        writerIndex += length;
    }

    public void writeHexDump(String value)
    {
        writeBytes(HexDump.toByteArray(value));
    }

    public void writeHexDump(String value, int byteLength)
    {
        // Decodes the whole hex string, then writes only its first byteLength bytes.
        writeBytes(HexDump.toByteArray(value), 0, byteLength);
    }

    public void writeString(String value)
    {
        if (value == null) return;
        writeBytes(value.getBytes());
    }

    public String toHexString()
    {
        return HexDump.toHexString(array, 0, writerIndex);
    }

    public String dumpHexString()
    {
        return HexDump.dumpHexString(array, 0, writerIndex);
    }
}
