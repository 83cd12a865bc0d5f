/*
 * Passes each bulk write to the wrapped stream as one call and flushes right after, so the bytes
 * are not held in a buffer.
 */
package com.lornelix.commons.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

public class BlockingOutputStream extends FilterOutputStream {
  public BlockingOutputStream(OutputStream os) {
    super(os);
  }
  public void write(byte[] buf, int off, int len) throws IOException, SocketTimeoutException {
    out.write(buf, off, len);
    out.flush();
  }
}
