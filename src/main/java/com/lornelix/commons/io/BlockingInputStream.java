/*
 * Wraps an input stream so each bulk read keeps reading until the requested length is filled or
 * the stream ends, and adds the bytes those reads deliver to count.
 */
package com.lornelix.commons.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

public class BlockingInputStream extends FilterInputStream {
  protected int count = 0;

  public int getCount() {
    return count;
  }

  public BlockingInputStream(InputStream inputStream) {
    super(inputStream);
  }
  public int read(byte[] buf, int off, int len) throws IOException, SocketTimeoutException {
    int orginalLen = len;
    while (len > 0) {
      // The local count shadows the field, and the offset off + orginalLen - len places each chunk
      // right after the bytes already read.
      int count = this.in.read(buf, off + orginalLen - len, len);
      if (count < 0) {
        this.count += (orginalLen - len);
        if (orginalLen == len) {
          return count;
        } else {
          return (orginalLen - len);
        }
      }
      len -= count;
    }
    this.count += orginalLen;
    return orginalLen;
  }
  public long skip(long count) throws IOException, SocketTimeoutException {
    return in.skip(count);
  }
}
