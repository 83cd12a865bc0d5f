/*
 * Keeps the reader and writer indexes of a buffer whose storage and capacity() come from the
 * subclass, under the rule 0 <= readerIndex <= writerIndex <= capacity(). Readable bytes lie
 * between the two indexes and writable bytes lie after the writer index. Each index setter goes
 * through setIndex, so a move that breaks the rule throws IndexOutOfBoundsException and changes
 * neither index.
 */
package com.lornelix.commons.buffer;

/**
 * Index and mark handling shared by the array-backed buffers.
 */
public abstract class AbstractBuffer implements Buffer {

    protected int readerIndex;
    protected int writerIndex;
    /**
     * Both marks start at 0 until markReaderIndex or markWriterIndex records the current index.
     */
    private int markedReaderIndex;
    private int markedWriterIndex;

    public int readerIndex() {
        return readerIndex;
    }

    /**
     * Keeps the current writer index, so the reader cannot pass it: with reader 0 and writer 4,
     * readerIndex(5) throws.
     */
    public void readerIndex(int index) {
        setIndex(index, writerIndex);
    }

    public int writerIndex() {
        return writerIndex;
    }

    public void writerIndex(int index) {
        setIndex(readerIndex, index);
    }

    public void setIndex(int readerIndex, int writerIndex) {
        if (readerIndex < 0 || readerIndex > writerIndex || writerIndex > capacity()) {
            throw new IndexOutOfBoundsException("readerIndex: " + readerIndex + ", writerIndex: "
                    + writerIndex + ", capacity: " + capacity());
        }
        this.readerIndex = readerIndex;
        this.writerIndex = writerIndex;
    }

    public boolean readable() {
        return readableBytes() > 0;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    public boolean writable() {
        return writableBytes() > 0;
    }

    public int writableBytes() {
        return capacity() - writerIndex;
    }

    public int markReaderIndex() {
        markedReaderIndex = readerIndex;
        return markedReaderIndex;
    }

    public int resetReaderIndex() {
        // Goes through the checked setter, so if the writer index has since moved below the mark,
        // the reset throws.
        readerIndex(markedReaderIndex);
        return readerIndex;
    }

    public int markWriterIndex() {
        markedWriterIndex = writerIndex;
        return markedWriterIndex;
    }

    public int resetWriterIndex() {
        writerIndex(markedWriterIndex);
        return writerIndex;
    }

    /**
     * Guard for subclass reads: with reader 2 and writer 5, asking for 4 bytes throws because only
     * 3 are readable.
     */
    protected void checkReadableBytes(int length) {
        if (readableBytes() < length) {
            throw new IndexOutOfBoundsException("Not enough readable bytes - Need " + length
                    + ", maximum is " + readableBytes());
        }
    }

    /**
     * The array is fixed, so this only checks that the bytes fit.
     */
    public void ensureWritableBytes(int length) {
        if (writableBytes() < length) {
            throw new IndexOutOfBoundsException("Not enough writable bytes - Need " + length
                    + ", maximum is " + writableBytes());
        }
    }
}
