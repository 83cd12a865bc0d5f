/*
 * File exception for badly formatted content that can carry the offending line number; getLine
 * gives -1 when none was supplied.
 */
package com.lornelix.commons.io;

public class FileFormatException extends FileException {
  private static final long serialVersionUID = -7379764140808361646L;

  /**
   * 格式错误所在行
   */
  protected int line = -1;

  public FileFormatException() {}
  public FileFormatException(String s) {
    super(s);
  }
  public FileFormatException(String s, int line) {
    super(s);
    this.line = line;
  }

  public int getLine() {
    return line;
  }
}
