/*
 * Checks BlockingInputStream against a source that returns at most two bytes per read. The stream
 * must keep reading until the caller's buffer is full or the source ends, and must count the bytes
 * it delivers. Also checks that BlockingOutputStream flushes an array write straight through a
 * buffering stream.
 */
package com.lornelix.commons.io;

import static org.junit.Assert.*;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

public class BlockingStreamsTest {

    // hands out at most two bytes a read, like a socket
    private static BlockingInputStream trickle(String s) {
        return new BlockingInputStream(new FilterInputStream(new ByteArrayInputStream(s.getBytes())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 2));
            }
        });
    }

    @Test
    public void readFillsTheBufferAcrossShortReadsUntilEnd() throws IOException {
        BlockingInputStream in = trickle("abcdefg");
        byte[] b = new byte[5];
        assertEquals(5, in.read(b));
        assertEquals("abcde", new String(b));
        assertEquals(2, in.read(b)); // the stream ends early: what arrived
        assertEquals(-1, in.read(b));
        // The count covers every byte delivered across all reads: 5 plus 2 makes 7.
        assertEquals(7, in.getCount());
    }

    @Test
    public void arrayWritesAreFlushedAtOnce() throws IOException {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        // A 1024-byte buffer would hold "frame" unflushed, so seeing it in the sink shows that the
        // write flushed it.
        BlockingOutputStream out = new BlockingOutputStream(new BufferedOutputStream(sink, 1024));
        out.write("frame".getBytes());
        assertEquals("frame", sink.toString());
    }
}
