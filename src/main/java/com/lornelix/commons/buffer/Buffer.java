/*
 * Declares a byte buffer in which reads take bytes from the reader index and writes add them at
 * the writer index. It also offers marks to save and restore either index, typed integer and
 * string accessors, and hex dump conversion in both directions.
 */
package com.lornelix.commons.buffer;

import java.io.UnsupportedEncodingException;

/**
 * A byte buffer with separate reader and writer indexes.
 */
public interface Buffer {

    byte[] array();

    int capacity();

    byte[] data();

    int markReaderIndex();

    int markWriterIndex();

    byte readByte();

    byte[] readBytes(int length);

    String readHexDump(int length);

    int readInt();

    long readLong();

    short readShort();

    String readString(int length);

    String readString(int length, String encoding) throws UnsupportedEncodingException;

    int readUnsignedByte();

    long readUnsignedInt();

    int readUnsignedShort();

    boolean readable();

    int readableBytes();

    int readerIndex();

    void readerIndex(int index);

    int resetReaderIndex();

    int resetWriterIndex();

    boolean writable();

    int writableBytes();

    /**
     * In AbstractBuffer this only checks that the bytes fit and throws otherwise; it never grows
     * the storage.
     */
    void ensureWritableBytes(int writableBytes);

    void writeByte(int value);

    void writeBytes(byte[] bytes);

    void writeBytes(byte[] bytes, int offset, int length);

    void writeHexDump(String hexDump);

    void writeHexDump(String hexDump, int byteLength);

    void writeInt(int value);

    void writeLong(long value);

    void writeShort(int value);

    void writeString(String value);

    int writerIndex();

    void writerIndex(int index);

    String dumpHexString();

    String toHexString();
}
