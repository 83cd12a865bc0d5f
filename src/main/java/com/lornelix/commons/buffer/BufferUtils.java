/*
 * Factory methods that build Buffer instances for a chosen byte order: fixed-size heap buffers,
 * growable DynamicHeapBuffer instances, and buffers over a caller's byte array. Big-endian is used
 * when no order is given, and each zero-size request for a fixed or wrapped buffer yields the
 * single shared EMPTY_BUFFER.
 */
package com.lornelix.commons.buffer;

import java.nio.ByteOrder;

public class BufferUtils {

    public static final ByteOrder BIG_ENDIAN = ByteOrder.BIG_ENDIAN;
    public static final ByteOrder LITTLE_ENDIAN = ByteOrder.LITTLE_ENDIAN;

    /**
     * Shared zero-capacity buffer returned for empty requests whatever order was asked for, so a
     * caller asking for little-endian still receives this big-endian instance.
     */
    public static final Buffer EMPTY_BUFFER = new BigEndianBuffer(0);

    public static Buffer dynamicBuffer(int arraySize) {
        return dynamicBuffer(BIG_ENDIAN, arraySize);
    }

    public static Buffer dynamicBuffer(ByteOrder order, int arraySize) {
        return new DynamicHeapBuffer(order, arraySize);
    }

    public static Buffer buffer(int arraySize) {
        return buffer(BIG_ENDIAN, arraySize);
    }

    /**
     * ByteOrder has exactly two constants, so identity comparison covers every non-null value and
     * only null reaches the exception.
     */
    public static Buffer buffer(ByteOrder order, int arraySize) {
        if (order == BIG_ENDIAN) {
            if (arraySize == 0) return  EMPTY_BUFFER;
            return new BigEndianBuffer(arraySize);
        }
        if (order == LITTLE_ENDIAN) {
            if (arraySize == 0) return EMPTY_BUFFER;
            return new LittleEndianBuffer(arraySize);
        }

        throw new NullPointerException("endianness");
    }

    public static Buffer wrappedBuffer(byte array[]) {
        return wrappedBuffer(BIG_ENDIAN, array);
    }

    public static Buffer wrappedBuffer(byte array[], int offset, int length) {
        return wrappedBuffer(BIG_ENDIAN, array, offset, length);
    }

    public static Buffer wrappedBuffer(ByteOrder order, byte array[]) {
        if (order == BIG_ENDIAN) {
            if (array.length == 0) return EMPTY_BUFFER;
            return new BigEndianBuffer(array);
        }
        if (order == LITTLE_ENDIAN) {
            if (array.length == 0) return EMPTY_BUFFER;
            return new LittleEndianBuffer(array);
        }
        throw new NullPointerException("endianness");
    }

    /**
     * A whole-array range (offset 0, length equal to the array length) is handed on as is; any
     * other non-empty range is first copied into a new array of exactly length bytes. For example,
     * offset 4 and length 3 on a 10-byte array copy bytes 4 to 6.
     */
    public static Buffer wrappedBuffer(ByteOrder order, byte array[], int offset, int length) {
        if (order == null) {
            throw new NullPointerException("endianness");
        }
        if (offset == 0) {
            if (length == array.length) {
                return wrappedBuffer(order, array);
            }
            else if(length == 0){
                return EMPTY_BUFFER;
            }
            else {
                byte[] copy = new byte[length];
                System.arraycopy(array, offset, copy, 0, length);
                return wrappedBuffer(order, copy);
            }
        } else {
            if (length == 0) {
                return EMPTY_BUFFER;
            } else {
                byte[] copy = new byte[length];
                System.arraycopy(array, offset, copy, 0, length);
                return wrappedBuffer(order, copy);
            }
        }
    }
}
